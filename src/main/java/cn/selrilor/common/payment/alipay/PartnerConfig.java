/*
 * Holds the merchant settings for Alipay payments as constants: partner id, seller account, RSA
 * private key and Alipay public key, plugin name and the server callback address.
 */
package cn.selrilor.common.payment.alipay;

public class PartnerConfig {
	/**
	 * 合作身份者ID
	 */
	public static final String PARTNER = "YOUR_PARTNER_ID";

	/**
	 * 卖家支付宝账号或卖家支付宝帐户对应的email
	 * 
	 */
	public static final String SELLER = "seller@shop.example";

	/**
	 * RSA 签名私钥
	 */
	public static final String RSA_PRIVATE = "1111";

	/**
	 * RSA 支付宝公钥
	 */
	public static final String RSA_ALIPAY_PUBLIC = "2222";

	public static final String ALIPAY_PLUGIN_NAME = "alipayplugin2230309";
	/**
	 * 支付宝回调地址
	 */
	public static final String server_url = "https://msp.alipay.com/x.htm";
}
