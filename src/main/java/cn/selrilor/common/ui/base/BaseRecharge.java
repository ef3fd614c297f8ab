/*
 * Base screen for recharging. It inflates the layout for the current orientation, shows the
 * payment name and an amount field, checks the amount, and builds a RechargeForm that is either
 * sent through DataCenter or posted by a web payment activity. initLayout must run before
 * initViewAndValue and the button setup methods, since these find their views in containerView.
 * Bundle keys steer the flow: a nonzero "payType" locks the amount and skips limits, "debug" skips
 * limits, and "once" closes the screen after any result. go2PayByWeb and onResult share request
 * code 0x3db.
 */
package cn.selrilor.common.ui.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.model.RechargeForm;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.ui.recharge.RechargeWeb;
import cn.selrilor.common.utils.AppHelper;
import cn.selrilor.common.utils.HucnValidate;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ReflexHelper;
import cn.selrilor.common.utils.ToastUtil;
import cn.selrilor.sdk.DataCenter;
import cn.selrilor.sdk.URLs;
import cn.selrilor.ui.HucnActivity;
import cn.selrilor.ui.HucnDialogActivity;

import org.apache.http.util.EncodingUtils;

/**
 * 这是一个单独描述充值信息的界面
 * 
 */
public abstract class BaseRecharge extends HucnFragment {
	protected EditText moneyText;

	/**
	 * 设置标题
	 */
	public void setTitle() {
		setTitle(getString(RP.string(context, "hucn_recharg_center")));
		setLeftButton(RP.drawable(context, "hucn_btn_back"), goBack);
	}

	/**
	 * 初始化此Layout
	 */
	protected void initLayout() {
		int mCurrentOrientation = this.getResources().getConfiguration().orientation;
		if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			containerView = inflater.inflate(RP.layout(context, "hucn_recharge_detail_layout"), null);
		} else {
			containerView = inflater.inflate(RP.layout(context, "hucn_recharge_detail_layout_land"), null);
		}
	}

	/**
	 * 初始化此layout中的各个元素
	 */
	protected void initViewAndValue() {
		TextView tv = (TextView) containerView.findViewById(RP.id(context, "hucn_recharge_pay_tv"));
		String name = mBundle.getString("payname") == null ? "" : mBundle.getString("payname");
		// Removes every "MyCard" from the shown name, so "MyCard Points" is displayed as "
		// Points".
		name = name.replace("MyCard", "");
		tv.setText(name);
		containerView.findViewById(RP.id(context, "hucn_recharge_pay_change_btn")).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppHelper.hideSoftInput(context);
				// The host activity must be a HucnActivity. It closes without its slide animation
				// and fades instead.
				HucnActivity hucnA = (HucnActivity)context;
				hucnA.defaultFinish();
				hucnA.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		moneyText = (EditText) containerView.findViewById(RP.id(context, "hucn_recharge_money_ed"));
		// The watcher is attached before setText, so the starting amount passes through it too.
		moneyText.addTextChangedListener(textWatcher);

		// Defaults to "100" when no amount is given, and the cursor is then moved to the end of
		// the text.
		moneyText.setText(mBundle.getString("amount") == null ? "100" : mBundle.getString("amount"));
		moneyText.setSelection(moneyText.getText().toString().length());
		// Any nonzero payType makes the amount fixed and not editable.
		if (mBundle.getInt("payType") != 0) {
			moneyText.setEnabled(false);
			moneyText.setFocusable(false);
		}
	}

	@SuppressWarnings("unused")
	protected TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			int len = s.toString().length();
			
			// 金额只输入一个0时清空
			if ((len == 1) && (text.equals("0")) ){
				s.clear();
				return;
			}
	   }
	};

	/**
	 * 初始化客户端充值按钮并显示
	 */
	protected void initPayForClientBtn(String name, OnClickListener l) {
		Button btn = (Button) containerView.findViewById(RP.id(context, "hucn_recharg_by_client_btn"));
		btn.setText(name);
		btn.setOnClickListener(l);
		btn.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化网页充值按钮并显示
	 */
	protected void initPayForWebBtn(String name, OnClickListener l) {
		Button btn = (Button) containerView.findViewById(RP.id(context, "hucn_recharg_by_wap_btn"));
		btn.setText(name);
		btn.setOnClickListener(l);
		btn.setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("deprecation")
	protected RechargeForm initRechargeForm(String amount, long payApiId, String cardNum, String cardKey, AjaxCallBack callback) {
		// A null or unparsable amount throws inside the try and leaves money at 100, so "abc" is
		// sent as 100.
		double money = 100;
		try {
			money = Double.valueOf(amount);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		RechargeForm form = new RechargeForm();
		form.setAmount(money);
		if (!TextUtils.isEmpty(cardNum)) {
			form.setCardNum(cardNum);
		}
		if (!TextUtils.isEmpty(cardKey)) {
			form.setCardKey(cardKey);
		}
		form.setPrepay(mBundle.getBoolean("prepay"));
		form.setServerId(mBundle.getInt("serverId")); // 游戏服务器ID
		// The "gameId" argument is stored as a long and narrowed to int; values outside the int
		// range wrap.
		form.setGameId((int) mBundle.getLong("gameId")); // 游戏ID
		if (!HucnValidate.isEmpty(mBundle.getString("extraInfo"))) {
			form.setExtraInfo(mBundle.getString("extraInfo")); // 扩展信息
		}
		// A non-null value from the IRecharge callback replaces any "extraInfo" taken from the
		// bundle.
		if (HucnDataCenter.getInstance().getIRecharge() != null) {
			String extraInfo = HucnDataCenter.getInstance().getIRecharge().getExtraInfo(money); // 游戏方根据充值金额获取透传数据，可为空
			if (extraInfo != null) {
				form.setExtraInfo(extraInfo);
			}
		}
		if (!HucnValidate.isEmpty(mBundle.getString("notifyUrl"))) {
			form.setNotifyUrl(mBundle.getString("notifyUrl"));
		}
		form.setAccount(mBundle.getString("username") == null ? "" : mBundle.getString("username"));
		form.setPayApiId(payApiId);
		// With a null callback the form is only built and returned, for example for go2PayByWeb,
		// and no request is sent.
		if (callback != null) {
			DataCenter.getInstance().recharge(context, form, callback);
		}
		return form;
	}
	@SuppressWarnings("deprecation")
	public boolean checkMoney(String amount) {
		if (TextUtils.isEmpty(amount)) {
			ToastUtil.showMessage(context, getString(RP.string(context, "hucn_recharge_amount_isnull")));
			return false;
		}
		// The minimum is 10, with the unit text from the hucn_recharge_amount_ution string used in
		// the message.
		if (!this.isMoreThanMin(amount, 10.0, getString(RP.string(context, "hucn_recharge_amount_ution")))) {
			return false;
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	protected boolean isMoreThanMin(String money, double min, String uit) {
		if (mBundle.getInt("payType") != 0) {
			return true;
		} else {
			if (!HucnValidate.isEmpty(money)) {
				if (!mBundle.getBoolean("debug")) {
					double temp = Double.valueOf(money);
					if (temp < min) {
						ToastUtil.showMessage(context, HucnString.Lang("仅支持{0}{1}以上金额", min + "", uit));
					} else {
						return true;
					}
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Mirror of isMoreThanMin for an upper bound: a fixed payType or debug mode skips the check,
	 * an empty value returns false, and a value above max shows a toast.
	 */
	protected boolean isLessThanMax(String money, double max, String uit) {
		if (mBundle.getInt("payType") != 0) {
			return true;
		} else {
			if (!HucnValidate.isEmpty(money)) {
				if (!mBundle.getBoolean("debug")) {
					double temp = Double.valueOf(money);
					if (temp > max) {
						ToastUtil.showMessage(context, HucnString.Lang("仅支持{0}{1}以下金额", max + "", uit));
					} else {
						return true;
					}
				} else {
					return true;
				}
			}
		}
		return false;
	}

	private byte[] getPostData(RechargeForm form) {
		// The body is the form's field text from ReflexHelper with the session id added as the
		// "ss" parameter.
		String extr = ReflexHelper.getFiledsInfo(form).toString();
		extr += "&ss=" + DataCenter.getInstance().getSessionId();
		return EncodingUtils.getBytes(extr, "BASE64");
	}

	protected void go2PayByWeb(RechargeForm form, String fragmentClass) {
		Intent intent = new Intent(context, HucnDialogActivity.class);
		intent.putExtra("fragment", fragmentClass);
		intent.putExtra("module", RechargeWeb.TAG);
		intent.putExtra("data", getPostData(form));
		intent.putExtra("url", URLs.SERVER + "/pay/recharge");
		// "Landscape" is false only when an app config exists and getOrentation returns 1; in
		// every other case it is true.
		if(HucnDataCenter.getInstance().getAppConfig()!=null && HucnDataCenter.getInstance().getAppConfig().getOrentation() == 1){
			intent.putExtra("Landscape", false);
		}else{
			intent.putExtra("Landscape", true);
		}
		// This request code must match the 0x3db that onResult checks.
		context.startActivityForResult(intent, 0x3db);
		context.overridePendingTransition(RP.anim(context, "hucn_push_left_in"), RP.anim(context, "hucn_push_left_out"));
	}

	public void onFinish() {
		setResult("finish", "true");
		context.finish();
	}

	public void onResult(int requestCode, int resultCode, Intent data) {
		// A toast appears only for request 0x3db with result 0x3dd and a "show" flag. Failure uses
		// the "message" extra, or the generic failure text when that is empty.
		if (requestCode == 0x3db && resultCode == 0x3dd && data != null && data.getBooleanExtra("show", false)) {
			if (data.getBooleanExtra("success", false)) {
				ToastUtil.showMessage(context, getString(RP.string(context, "hucn_pay_success")));
			} else {
				String msg = data.getStringExtra("message");
				if (TextUtils.isEmpty(msg)) {
					msg = getString(RP.string(context, "hucn_pay_fail"));
				}
				ToastUtil.showMessage(context, msg);
			}
		}
		// "once" closes the screen after every result, whether or not the check above matched.
		// onFinish sets "finish" to "true" before closing.
		if (mBundle != null && mBundle.getBoolean("once")) {
			onFinish();
		}
	}

	@Override
	protected void changeScreen() {
		super.changeScreen();
		// After a rotation the views are rebuilt with updateView, then the bottom layout is
		// applied again.
		updateView();
		initBottom();
	}

	@Override
	public void onStart() {
		super.onStart();
		initBottom();
	}

	protected void initBottom() {
		// Both sizes are MATCH_PARENT here; subclasses can override initBottom to change them.
		initBottomLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

}
