/*
 * Reads the currency name and exchange rate. An amount in units is yuan times rate: with rate 10,
 * 6 yuan buys 60 units.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

/**
 * The game currency: its unit name and how many units one yuan buys.
 */
public class PaySetting implements JsonResponse {

	private String unit;
	private int rate;

	public String getUnit() {
		return unit;
	}

	public int getRate() {
		return rate;
	}

	@Override
	public void parse(JSONObject object) {
		unit = JsonUtil.getString(object, "unit");
		rate = JsonUtil.getInt(object, "rate");
	}

}
