/*
 * Builds the Alipay recharge screen with two payment buttons, and each one first checks the typed
 * amount through checkMoney. The client button asks the server for an ALIPAY_APP order and passes
 * the returned message to the Alipay client. The web button builds a WAPPAY form and hands it to
 * the base class's web payment flow.
 */
package cn.selrilor.common.ui.recharge;

import android.content.Intent;
import android.view.View;

import cn.selrilor.common.model.PayResult;
import cn.selrilor.common.model.RechargeForm;
import cn.selrilor.common.model.domain.SDK_PayApi;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.payment.alipay.AliPayInterface;
import cn.selrilor.common.ui.base.BaseRecharge;
import cn.selrilor.common.utils.RP;

/**
 * 支付宝充值
 * <p>功能：可通过支付宝客户端或网页两种方式支付。
 */
public class RechargeAlipay extends BaseRecharge {
	public static final String TAG = RechargeAlipay.class.getName();

	@Override
	protected View initView() {
		setTitle();
		initLayout();
		initViewAndValue();
		// Both listeners read moneyText again on each click, so the amount used is what is typed
		// at that moment, not at setup.
		initPayForClientBtn(getString(RP.string(context, "hucn_recharge_by_client")), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkMoney(moneyText.getText().toString())) {
					rechargeByClient();
				}
			}
		});
		initPayForWebBtn(getString(RP.string(context, "hucn_recharge_by_web")), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkMoney(moneyText.getText().toString())) {
					rechargeByWeb();
				}
			}
		});
		return containerView;

	}

	/**
	 * 调用服务器接口获取支付宝订单，再调用支付宝客户端进行支付
	 */
	private void rechargeByClient() {
		initRechargeForm(moneyText.getText().toString(), SDK_PayApi.ALIPAY_APP, null, null, new AjaxCallBack() {
			@Override
			public <T> void updateView(T t) {
				super.updateView(t);
				// Only a PayResult starts the Alipay client; any other value passed to the
				// callback is ignored.
				if (t instanceof PayResult) {
					PayResult result = (PayResult) t;
					AliPayInterface alipay = AliPayInterface.getInstance(context);
					alipay.openAlipay(result.getMessage(),callBack);
				}
			}

		});
	}
	/**
	 * Closes the screen after a successful Alipay payment only when the caller's bundle sets
	 * "once"; otherwise the screen stays open.
	 */
	private AliPayInterface.ICallBack callBack = new AliPayInterface.ICallBack() {
		@Override
		public void onSuccess() {
			if(mBundle!=null && mBundle.getBoolean("once")){
				onFinish();
			}
		}
	};

	/**
	 * 调用服务器接口获取支付连接，跳转到网页进行支付
	 */
	private void rechargeByWeb() {
		RechargeForm form = initRechargeForm(moneyText.getText().toString(), SDK_PayApi.WAPPAY, null, null, null);
		go2PayByWeb(form, TAG);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every request code and result code on to onResult without filtering.
		onResult(requestCode, resultCode, data);
	}

}
