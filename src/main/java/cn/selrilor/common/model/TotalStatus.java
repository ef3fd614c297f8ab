/*
 * Stores the int from the "status" key; with no getter, the value is not readable from outside the
 * class.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

/**
 * Status part of a gift card claim reply. Nothing reads it yet.
 */
public class TotalStatus implements JsonResponse {

	private int status;

	@Override
	public void parse(JSONObject object) {
		status = JsonUtil.getInt(object, "status");
	}

}
