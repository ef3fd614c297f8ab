/*
 * Reads the login ad from JSON: an image, an optional topic id and a nested SDK_DownInfo built by
 * passing the "downInfo" object to its parse.
 */
package cn.selrilor.common.model.domain;

import cn.selrilor.common.model.JsonResponse;
import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

/**
 * The ad shown on the login page. A tap opens forum topic topicId when it is above 0, otherwise
 * it installs or opens the app in downInfo.
 */
public class SDK_LoginAdv implements JsonResponse {

	private String image;

	/**
	 * Boxed Long: if it holds null, unboxing it for the above-0 test throws NullPointerException,
	 * so check it for null first.
	 */
	private Long topicId;

	private SDK_DownInfo downInfo;

	public String getImage() {
		return image;
	}

	public Long getTopicId() {
		return topicId;
	}

	public SDK_DownInfo getDownInfo() {
		return downInfo;
	}

	/**
	 * downInfo is replaced only when "downInfo" is a JSON object.
	 */
	@Override
	public void parse(JSONObject object) {
		this.image = JsonUtil.getString(object, "image");
		this.topicId = JsonUtil.getLong(object, "topicId");
		JSONObject infoObj = JsonUtil.getJSONObject(object, "downInfo");
		if (infoObj != null) {
			this.downInfo = new SDK_DownInfo();
			downInfo.parse(infoObj);
			infoObj = null;
		}
	}

}
