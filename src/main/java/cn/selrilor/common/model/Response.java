/*
 * Fills the claim reply by passing its nested "total" object to Total.parse; getTotal stays null
 * until such an object arrives, and a reply without one keeps the earlier total.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

/**
 * Reply of a gift card claim.
 */
public class Response implements JsonResponse {

	private Total total;

	public Total getTotal() {
		return total;
	}

	/**
	 * total is replaced only when a "total" object is present.
	 */
	@Override
	public void parse(JSONObject object) {
		JSONObject obj = JsonUtil.getJSONObject(object, "total");
		if (obj != null) {
			total = new Total();
			total.parse(obj);
			obj = null;
		}
	}

}
