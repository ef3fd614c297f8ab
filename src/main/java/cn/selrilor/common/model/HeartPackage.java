/*
 * Keeps the unread count from the last heartbeat reply; getMsgCount returns 0 before the first
 * parse.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

/**
 * Heartbeat reply: the number of unread messages.
 */
public class HeartPackage implements JsonResponse {

	private int msgCount;

	public int getMsgCount() {
		return msgCount;
	}

	@Override
	public void parse(JSONObject object) {
		msgCount = JsonUtil.getInt(object, "msgCount");
	}

}
