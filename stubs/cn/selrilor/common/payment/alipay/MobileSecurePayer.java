/*
 * Stand-in for Alipay's secure-pay client: the link to Alipay's secure-pay service, which is not
 * part of this SDK. It takes no payment: each order is answered with resultStatus 6001 (cancelled,
 * unpaid) unless a test's own call to setResult has set another status (9000 = paid).
 */
package cn.selrilor.common.payment.alipay;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {
	private static volatile String resultStatus = "6001";
	private static volatile String memo = "用户中途取消";

	/** Test hook: the status and memo of later answers; ("6001", "用户中途取消") is the default. */
	public static void setResult(String resultStatus, String memo) {
		MobileSecurePayer.resultStatus = resultStatus;
		MobileSecurePayer.memo = memo;
	}

	/**
	 * Sends the order to the service. The answer is posted to handler as message what with the
	 * result string "resultStatus={..};memo={..};result={..}" as obj; result carries the order
	 * only when it was paid (9000).
	 */
	public boolean pay(String orderInfo, Handler handler, int what, Activity activity) {
		String status = resultStatus;
		String result = "resultStatus={" + status + "};memo={" + memo + "};result={"
				+ ("9000".equals(status) ? orderInfo : "") + "}";
		handler.sendMessage(handler.obtainMessage(what, result));
		return true;
	}
}
