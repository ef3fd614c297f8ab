/*
 * Shows the UnionPay recharge screen: after checkMoney accepts the amount, a CHINAPAY_APP form is
 * posted. The message in the returned PayResult is then passed to UPPayAssistEx.startPayByJAR to
 * start the UnionPay payment activity. If the bundle's "once" flag is set, the screen finishes
 * when the activity result comes back.
 */
package cn.selrilor.common.ui.recharge;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import cn.selrilor.common.model.PayResult;
import cn.selrilor.common.model.domain.SDK_PayApi;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.ui.base.BaseRecharge;
import cn.selrilor.common.utils.L;

import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

public class RechargeUPPay extends BaseRecharge {

	public static final String TAG = RechargeUPPay.class.getName();

	@Override
	protected View initView() {
		setTitle();
		initLayout();
		// The button label is the literal "提交", not a resource string.
		initPayForClientBtn("提交", new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkMoney(moneyText.getText().toString())) {
					recharge();
				}
			}
		});
		initViewAndValue();
		return containerView;
	}

	private void recharge() {
		initRechargeForm(moneyText.getText().toString(),
				SDK_PayApi.CHINAPAY_APP, null, null, new AjaxCallBack() {
					@Override
					public <T> void updateView(T t) {
						super.updateView(t);
						if (t instanceof PayResult) {
							PayResult result = (PayResult) t;
							L.i("message=" + result.getMessage());
							// The server's message is passed as the payment data, with "00" as the
							// final argument, and PayActivity is started from this fragment's
							// context.
							UPPayAssistEx.startPayByJAR(RechargeUPPay.this.context,
									PayActivity.class, null, null,
									result.getMessage(), "00");
						}

					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// "once" defaults to false when missing; only when it is true does any activity result end
		// the screen through onFinish.
		if (mBundle != null && mBundle.getBoolean("once")) {
			onFinish();
		}
	}
}
