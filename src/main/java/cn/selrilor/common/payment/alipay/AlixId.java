package cn.selrilor.common.payment.alipay;

/*
 * 支付宝接口 id
 */
public final class AlixId {
	/**
	 * 基准id
	 */
	public static final int BASE_ID = 0;
	/**
	 * 请求支付
	 */
	public static final int RQF_PAY = BASE_ID + 1;
	/**
	 * 查询安装
	 */
	public static final int RQF_INSTALL_CHECK = BASE_ID + 2;

}
