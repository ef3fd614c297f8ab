/*
 * Holds the parameters of one order, filled through setters only; nothing in the class reads a
 * field back.
 */
package cn.selrilor.common.model;

/**
 * Parameters of a recharge order. cardNum, cardKey, extraInfo and notifyUrl are set only when
 * known; left null, they are not sent.
 */
public class RechargeForm {

	/**
	 * A double, so fractional amounts such as 0.5 can be given; binary floating point cannot hold
	 * some decimals exactly, for example 0.1.
	 */
	private double amount;
	private String cardNum;
	private String cardKey;
	/**
	 * false until setPrepay(true) is called.
	 */
	private boolean prepay;
	private int serverId;
	private int gameId;
	private String extraInfo;
	private String notifyUrl;
	private String account;
	/**
	 * One of the SDK_PayApi ids, for example ALIPAY_APP, which is 1; 0 until set.
	 */
	private long payApiId;

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setCardNum(String cardNum) {
		this.cardNum = cardNum;
	}

	public void setCardKey(String cardKey) {
		this.cardKey = cardKey;
	}

	public void setPrepay(boolean prepay) {
		this.prepay = prepay;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setPayApiId(long payApiId) {
		this.payApiId = payApiId;
	}

}
