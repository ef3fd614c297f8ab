/*
 * Carries the purchase limits, rates and fee for one game and server. The object is filled from a
 * JSON response through parse and read back through plain accessors. The initial limits (99999
 * max, and 0.01 or 1 min) only hold for an object that is never parsed, since parse assigns every
 * numeric field from its own JSON key. The nested PaySetting is built and parsed only when the
 * response carries a setting object.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

/**
 * 
 * @ClassName: RechargeInfo
 * @Description: 查询充值信息对象
 */
public class RechargeInfo implements JsonResponse {
	/**
	 * Stays null until setSetting is called or parse finds a setting object, so callers reading it
	 * must allow for null.
	 */
	private PaySetting setting;
	/**
	 * 游戏名
	 */
	private String gameName;
	/**
	 * 服务器名
	 */
	private String serverName;

	/**
	 * 美元最高支付金额
	 */
	private double maxDollor = 99999d;

	/**
	 * 美元最小支付金额
	 */
	private double minDollor = 0.01d;
	/**
	 * 人民币最高支付金额
	 */
	private double maxRmb = 99999d;
	/**
	 * 人民币最小支付金额
	 */
	private double minRmb = 1d;

	/**
	 * 台币最小支付金额
	 */
	private double minTwd;

	/**
	 * 台币最高支付金额
	 */
	private double maxTwd;
	/**
	 * 台币费率
	 */
	private double rateTwd;
	/**
	 * 美元费率
	 */
	private double rateDollor;
	/**
	 * 台币手续费
	 */
	private double feeTwd;

	public double getMinTwd() {
		return minTwd;
	}

	public void setMinTwd(double minTwd) {
		this.minTwd = minTwd;
	}

	public PaySetting getSetting() {
		return setting;
	}

	public void setSetting(PaySetting setting) {
		this.setting = setting;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public double getMaxDollor() {
		return maxDollor;
	}

	public void setMaxDollor(double maxDollor) {
		this.maxDollor = maxDollor;
	}

	public double getMinDollor() {
		return minDollor;
	}

	public void setMinDollor(double minDollor) {
		this.minDollor = minDollor;
	}

	public double getMaxRmb() {
		return maxRmb;
	}

	public void setMaxRmb(double maxRmb) {
		this.maxRmb = maxRmb;
	}

	public double getMinRmb() {
		return minRmb;
	}

	public void setMinRmb(double minRmb) {
		this.minRmb = minRmb;
	}

	public double getMaxTwd() {
		return maxTwd;
	}

	public void setMaxTwd(double maxTwd) {
		this.maxTwd = maxTwd;
	}

	public double getRateTwd() {
		return rateTwd;
	}

	public void setRateTwd(double rateTwd) {
		this.rateTwd = rateTwd;
	}

	public double getRateDollor() {
		return rateDollor;
	}

	public void setRateDollor(double rateDollor) {
		this.rateDollor = rateDollor;
	}

	public double getFeeTwd() {
		return feeTwd;
	}

	public void setFeeTwd(double feeTwd) {
		this.feeTwd = feeTwd;
	}

	@Override
	public void parse(JSONObject object) {
		// Every key is read without a presence check, so whatever JsonUtil returns for an absent
		// key replaces the field, including the initial limits.
		this.gameName = JsonUtil.getString(object, "gameName");
		this.serverName = JsonUtil.getString(object, "serverName");
		this.maxDollor = JsonUtil.getDouble(object, "maxDollor");
		this.minDollor = JsonUtil.getDouble(object, "minDollor");
		this.maxRmb = JsonUtil.getDouble(object, "maxRmb");
		this.minRmb = JsonUtil.getDouble(object, "minRmb");
		this.minTwd = JsonUtil.getDouble(object, "minTwd");
		this.maxTwd = JsonUtil.getDouble(object, "maxTwd");
		this.rateTwd = JsonUtil.getDouble(object, "rateTwd");
		this.rateDollor = JsonUtil.getDouble(object, "rateDollor");
		this.feeTwd = JsonUtil.getDouble(object, "feeTwd");
		// When getJSONObject returns null the current setting is left in place, so parsing into a
		// reused object can keep the setting from an earlier response.
		JSONObject infoObj = JsonUtil.getJSONObject(object, "setting");
		if (infoObj != null) {
			setting = new PaySetting();
			setting.parse(infoObj);
			// Clearing the local reference has no effect on the parsed result.
			infoObj = null;
		}
	}
}
