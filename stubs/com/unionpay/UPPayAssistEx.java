/*
 * Stand-in for UnionPay's client payment library: a payment control that is not part of this SDK.
 * It takes no payment itself; it opens the given pay screen (see com.unionpay.uppay.PayActivity),
 * which answers unpaid unless a test sets another answer.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
	/** Request code of the pay screen; its answer comes to the activity's onActivityResult. */
	public static final int REQUEST_CODE = 10;

	/**
	 * Opens payActivity for a result to pay the transaction number tn; mode "00" is production.
	 */
	public static void startPayByJAR(Activity activity, Class<?> payActivity, String spId, String sysProvider,
			String tn, String mode) {
		Intent intent = new Intent(activity, payActivity);
		intent.putExtra("spId", spId);
		intent.putExtra("sysProvider", sysProvider);
		intent.putExtra("tn", tn);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
