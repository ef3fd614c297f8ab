/*
 * MyCard recharge screen in TWD. It pre-fills the amount from the bundle's "amount", "rateTwd" and
 * "feeTwd", shows a hint with the rate, and checks limits against the bundle's "min" and "max".
 * Submitting sends a MY_CARD form to web payment, and a matching activity result shows a success
 * or failure toast.
 */
package cn.selrilor.common.ui.recharge;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.model.RechargeForm;
import cn.selrilor.common.model.domain.SDK_PayApi;
import cn.selrilor.common.ui.base.BaseRecharge;
import cn.selrilor.common.utils.HucnValidate;
import cn.selrilor.common.utils.L;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ToastUtil;

import java.util.Locale;

/**
 * mycard充值（台币）
 */
@SuppressLint("DefaultLocale")
public class RechargeMyCard extends BaseRecharge {
	public static final String TAG = RechargeMyCard.class.getName();
	
	@Override
	protected View initView() {
		setTitle();
		initLayout();
		initViewAndValue();
		initValue();
		initPayForClientBtn("提交", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String money = moneyText.getText().toString();
				if (checkMoney(money)&&isLessThanMax(money, 0.0, "")) {
					recharge();
				}
			}
		});
		initTipView();
		return containerView;

	}
	private void initValue() {
		TextView tv=(TextView)containerView.findViewById(RP.id(context, "hucn_pay_yuan"));
		tv.setText(getString(RP.string(context, "hucn_recharge_amount_twd_ution")));
		// An empty or zero "amount" starts the field at 5.
		if(TextUtils.isEmpty(mBundle.getString("amount")) ||"0".equals(mBundle.getString("amount"))){
			moneyText.setText("5");
		}else{
			double rate=mBundle.getDouble("rateTwd");
			// A missing or zero "rateTwd" falls back to a fixed rate, so the division below never
			// uses 0 from this value.
			if(rate==0)
				rate=0.2007;
			// The TWD amount is amount divided by rate, then divided by feeTwd. For example,
			// amount "100", rate 0.2 and fee 1 give 500.0, shown as "500.00".
			double pay=(Double.valueOf(mBundle
							.getString("amount"))/rate)/mBundle.getDouble("feeTwd");
			if(pay>0){
				String temp=String.format(Locale.US, "%.2f", pay);
				if((""+pay).contains(".")){
					// The length filter caps input at the pre-filled text's length, so the user
					// cannot type a longer amount.
					moneyText.setFilters(new InputFilter[] { 
			                new InputFilter.LengthFilter(temp.length()) });
				}
				moneyText.setText(temp);
				L.i("rmb= "+pay+"  money="+temp);
			}
		}
		// Puts the cursor after the pre-filled text.
		moneyText.setSelection(moneyText.getText().toString().length());
	}
	
	private void initTipView() {
		double unit=1*mBundle.getDouble("rateTwd");
		containerView.findViewById(RP.id(context,"hucn_recharge_tip_layout")).setVisibility(View.VISIBLE);
		String rmb=String.format(Locale.getDefault(), "%.2f", unit);
		TextView hintView=(TextView)containerView.findViewById(RP.id(context,"hucn_recharge_hint_tv"));
		String text=getString(RP.string(context, "hucn_recharg_mycard_hint"));
		// The rate, formatted to two decimals, is inserted into the localized hint template, and
		// the result is rendered as HTML.
		text=HucnString.Lang(text, rmb);
		hintView.setText(Html.fromHtml(text));
	}
	
	@Override
	protected boolean isMoreThanMin(String amount, double min, String unit) {
		// Ignores the min argument and always uses the bundle's "min".
		double count=mBundle.getDouble("min");
		return super.isMoreThanMin(amount, count, unit);
	}
	@Override
	protected boolean isLessThanMax(String amount,  double max, String unit) {
		double count=mBundle.getDouble("max");
		unit=getString(RP.string(context, "hucn_recharge_amount_twd_ution"));
			if(!HucnValidate.isEmpty(amount)){
				if(mBundle.getBoolean("debug")){
					return true;
				}
				double temp=Double.valueOf(amount);
				L.i("max="+count+"  "+amount+"  "+temp);
				if(temp<=count){
					return true;
				}else{
					ToastUtil.showMessage(context, HucnString.Lang("仅支持{0}{1}以下金额", count+"",unit));
				}
			}
			return false;
	}
	
	
	private void recharge() {
		RechargeForm form = initRechargeForm(moneyText.getText().toString(), SDK_PayApi.MY_CARD, null, null, null);
		go2PayByWeb(form, TAG);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only this one pair of request and result codes, and only when the result asks to
		// be shown; a missing failure message falls back to the generic failure text.
		if (requestCode == 987 && resultCode == 989 && data.getBooleanExtra("show", false)) {
			if (data.getBooleanExtra("success", false)) {
				ToastUtil.showMessage(context, getString(RP.string(context, "hucn_pay_success")));
			} else {
				String message = data.getStringExtra("message");
				if (TextUtils.isEmpty(message)) {
					message = getString(RP.string(context, "hucn_pay_fail"));
				}
				ToastUtil.showMessage(context, message);
			}
		}
	}

}
