/*
 * Stand-in for UnionPay's pay screen: part of a payment control that is not part of this SDK. It
 * takes no payment: it closes at once, answering the result extra "pay_result" = "cancel" (unpaid)
 * unless a test's own call to setPayResult has set another answer ("success", "fail").
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {
	private static volatile String payResult = "cancel";

	/** Test hook: the answer of later pay screens; "cancel" is the default. */
	public static void setPayResult(String result) {
		payResult = result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("pay_result", payResult);
		setResult(RESULT_OK, data);
		finish();
	}
}
