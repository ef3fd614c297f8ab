/*
 * Stores the "image" string of the start-up logo reply; with no getter, the value cannot be read
 * from outside the class.
 */
package cn.selrilor.common.model.domain;

import cn.selrilor.common.model.JsonResponse;
import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

/**
 * The start-up logo. Nothing shows it yet.
 */
public class SDK_StartLogo implements JsonResponse {

	private String image;

	@Override
	public void parse(JSONObject object) {
		this.image = JsonUtil.getString(object, "image");
	}

}
