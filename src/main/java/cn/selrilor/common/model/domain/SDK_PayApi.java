/*
 * Constant ids from 1 through 8, one for each channel. They are plain longs, so nothing limits a
 * form to these values.
 */
package cn.selrilor.common.model.domain;

/**
 * Ids of the payment channels, sent as payApiId with a recharge order.
 */
public class SDK_PayApi {

	public static final long ALIPAY_APP = 1;
	public static final long WAPPAY = 2;
	public static final long TENPAY_WAP = 3;
	public static final long PAYPAL = 4;
	public static final long CHINAPAY_APP = 5;
	public static final long YEEPAY = 6;
	public static final long MY_CARD = 7;
	public static final long MY_CARD1 = 8;

}
