/*
 * Fills the reply by passing its nested "message" object to MessageInfo.parse; getMessage stays
 * null until such an object arrives, and a later reply without one keeps the earlier message.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

/**
 * Reply of sending a message: the message as the server stored it.
 */
public class MessageSendResponse implements JsonResponse {

	private MessageInfo message;

	public MessageInfo getMessage() {
		return message;
	}

	/**
	 * message is replaced only when a "message" object is present.
	 */
	@Override
	public void parse(JSONObject object) {
		JSONObject obj = JsonUtil.getJSONObject(object, "message");
		if (obj != null) {
			message = new MessageInfo();
			message.parse(obj);
			obj = null;
		}
	}

}
