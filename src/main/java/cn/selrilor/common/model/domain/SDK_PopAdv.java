/*
 * Describes a pop-up ad sent by the server: its text, image and target links, display options such
 * as padding, size and close behaviour, and an optional download block. parse fills the scalar
 * fields from keys of the same name and builds an SDK_DownInfo only when a downInfo object is
 * present. toString renders the ad as one line of text.
 */
package cn.selrilor.common.model.domain;

import cn.selrilor.common.model.JsonResponse;
import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

/**
 * 
 * @ClassName: SDK_PopAdv
 */
public class SDK_PopAdv implements JsonResponse {

	/**
	 * id and topicId are boxed Long, so they can hold null, while the int and boolean fields start
	 * at 0 and false.
	 */
	private Long id;

	private int padding;

	private boolean allowClose;

	private int autoClose;

	private String title;

	private String content;

	private int size;

	private String imageUrl;

	private Long topicId;

	/**
	 * Null unless it is set directly or a downInfo object was present in the parsed JSON.
	 */
	private SDK_DownInfo downInfo;

	private String submitName;

	private int type;

	private String advUrl;

	private String activityUrl;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getPadding() {
		return padding;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public boolean isAllowClose() {
		return allowClose;
	}

	public void setAllowClose(boolean allowClose) {
		this.allowClose = allowClose;
	}

	public int getAutoClose() {
		return autoClose;
	}

	public void setAutoClose(int autoClose) {
		this.autoClose = autoClose;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public Long getTopicId() {
		return topicId;
	}

	public void setTopicId(Long topicId) {
		this.topicId = topicId;
	}

	public SDK_DownInfo getDownInfo() {
		return downInfo;
	}

	public void setDownInfo(SDK_DownInfo downInfo) {
		this.downInfo = downInfo;
	}

	public String getSubmitName() {
		return submitName;
	}

	public void setSubmitName(String submitName) {
		this.submitName = submitName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAdvUrl() {
		return advUrl;
	}

	public void setAdvUrl(String advUrl) {
		this.advUrl = advUrl;
	}

	public String getActivityUrl() {
		return activityUrl;
	}

	public void setActivityUrl(String activityUrl) {
		this.activityUrl = activityUrl;
	}

	@Override
	public void parse(JSONObject object) {
		// All scalar fields are assigned before the nested block, each from its own key, so a
		// reused object has every one of these fields overwritten, even when the key is absent.
		this.id = JsonUtil.getLong(object, "id");
		this.padding = JsonUtil.getInt(object, "padding");
		this.allowClose = JsonUtil.getBoolean(object, "allowClose");
		this.autoClose = JsonUtil.getInt(object, "autoClose");
		this.title = JsonUtil.getString(object, "title");
		this.content = JsonUtil.getString(object, "content");
		this.size = JsonUtil.getInt(object, "size");
		this.imageUrl = JsonUtil.getString(object, "imageUrl");
		this.topicId = JsonUtil.getLong(object, "topicId");
		this.submitName = JsonUtil.getString(object, "submitName");
		this.type = JsonUtil.getInt(object, "type");
		this.advUrl = JsonUtil.getString(object, "advUrl");
		this.activityUrl = JsonUtil.getString(object, "activityUrl");
		// When there is no downInfo object the previous downInfo is kept rather than cleared.
		JSONObject infoObj = JsonUtil.getJSONObject(object, "downInfo");
		if (infoObj != null) {
			this.downInfo = new SDK_DownInfo();
			downInfo.parse(infoObj);
			infoObj = null;
		}
	}

	/**
	 * Built from the ad's fields, so the same ad received twice gives the same text (pop ads are
	 * de-duplicated by this text).
	 */
	@Override
	public String toString() {
		// downInfo is left out of the text, so two ads that differ only in their download block
		// give equal strings. Any field added here changes the text for every ad.
		return "SDK_PopAdv[id=" + id + ", type=" + type + ", title=" + title + ", content=" + content
				+ ", imageUrl=" + imageUrl + ", advUrl=" + advUrl + ", activityUrl=" + activityUrl
				+ ", topicId=" + topicId + ", submitName=" + submitName + ", padding=" + padding
				+ ", allowClose=" + allowClose + ", autoClose=" + autoClose + ", size=" + size + "]";
	}

}
