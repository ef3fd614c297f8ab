/*
 * Holds the order reply; every parse overwrites message, orderId and subject, so a key missing
 * from the reply replaces the earlier value with whatever JsonUtil.getString gives for it.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

/**
 * Reply of a recharge order. For Alipay and UnionPay, message carries the text handed to the
 * payment client.
 */
public class PayResult implements JsonResponse {

	private String message;
	private String orderId;
	private String subject;

	public String getMessage() {
		return message;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSubject() {
		return subject;
	}

	@Override
	public void parse(JSONObject object) {
		message = JsonUtil.getString(object, "message");
		orderId = JsonUtil.getString(object, "orderId");
		subject = JsonUtil.getString(object, "subject");
	}

}
