/*
 * Stand-in for Alipay's secure-pay client helper: the check for Alipay's secure-pay service, which
 * is not part of this SDK. The stand-in's service (see MobileSecurePayer) is always there, so
 * nothing is ever installed.
 */
package cn.selrilor.common.payment.alipay;

import android.app.Activity;

public class MobileSecurePayHelper {

	public MobileSecurePayHelper(Activity activity) {
	}

	/** Whether the secure-pay service is available. */
	public boolean detectMobile_sp() {
		return true;
	}
}
