/*
 * Holds one account for both server replies and the local account list. parse overwrites the eight
 * server fields on every call, while password and recommend change only through their setters. So
 * a User loaded from the database and then parsed again keeps its saved password and auto-login
 * flag. nickName has no setter, so only parse fills it.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

/**
 * An account, as the server describes it (login reply, message sender/receiver) and as the
 * account list in the local database keeps it. password and recommend are local only: password
 * holds the encoded "cc_password" text and recommend is 1 for auto-login; parse leaves them alone.
 */
public class User implements JsonResponse {

	/**
	 * id and userId come from separate reply keys and are both 0 until parsed or set.
	 */
	private long id;
	private long userId;
	private String name;
	private String nickName;
	private String photoUrl;
	private String mobile;
	/**
	 * false until parse or the setter gives it a value.
	 */
	private boolean hasPasswordProtection;
	private String cc;
	private String password;
	private int recommend;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickName() {
		return nickName;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public boolean isHasPasswordProtection() {
		return hasPasswordProtection;
	}

	public void setHasPasswordProtection(boolean hasPasswordProtection) {
		this.hasPasswordProtection = hasPasswordProtection;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getRecommend() {
		return recommend;
	}

	public void setRecommend(int recommend) {
		this.recommend = recommend;
	}

	@Override
	public void parse(JSONObject object) {
		// Every server field is reassigned, so a key missing from a later reply replaces the
		// earlier value with whatever JsonUtil returns for a missing key.
		id = JsonUtil.getLong(object, "id");
		userId = JsonUtil.getLong(object, "userId");
		name = JsonUtil.getString(object, "name");
		nickName = JsonUtil.getString(object, "nickName");
		photoUrl = JsonUtil.getString(object, "photoUrl");
		mobile = JsonUtil.getString(object, "mobile");
		hasPasswordProtection = JsonUtil.getBoolean(object, "hasPasswordProtection");
		cc = JsonUtil.getString(object, "cc");
	}

}
