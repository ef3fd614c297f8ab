/*
 * Shows the Tenpay recharge screen, whose single web button checks the amount and sends a
 * TENPAY_WAP form to the base web-payment flow.
 */
package cn.selrilor.common.ui.recharge;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import cn.selrilor.common.model.RechargeForm;
import cn.selrilor.common.model.domain.SDK_PayApi;
import cn.selrilor.common.ui.base.BaseRecharge;
import cn.selrilor.common.utils.RP;

public class RechargeTenpay extends BaseRecharge {

	public static final String TAG = RechargeTenpay.class.getName();

	@Override
	protected View initView() {
		setTitle();
		initLayout();
		initViewAndValue();

		initPayForWebBtn(getString(RP.string(context,
				"hucn_recharge_by_web")), new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkMoney(moneyText.getText().toString())) {
					// The form is built without card fields or a callback, because go2PayByWeb
					// takes it from here.
					RechargeForm form = initRechargeForm(moneyText.getText()
							.toString(), SDK_PayApi.TENPAY_WAP, null, null,
							null);
					go2PayByWeb(form, TAG);
				}
			}
		});
		return containerView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the returned result to the base class's shared onResult.
		onResult(requestCode, resultCode, data);
	}

}
