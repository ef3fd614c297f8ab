/*
 * Shows the PayPal recharge screen: an amount field, a web-payment button that sends a PAYPAL form
 * to the web flow, and, when payType is 0, a drop-down list of preset amounts. The amount field
 * starts from the bundle's "amount" divided by "rate", or "99" when no amount is given. A
 * ScreenObserver is registered while the fragment is attached, so turning the screen off or
 * changing the screen closes an open drop-down.
 */
package cn.selrilor.common.ui.recharge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.common.model.RechargeForm;
import cn.selrilor.common.model.domain.SDK_PayApi;
import cn.selrilor.common.ui.base.BaseRecharge;
import cn.selrilor.common.utils.DisplayUtils;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ScreenObserver;
import cn.selrilor.common.utils.ScreenObserver.ScreenStateListener;
import cn.selrilor.common.view.DropView;
import cn.selrilor.common.view.adapter.HucnListAdapter;
import cn.selrilor.common.view.adapter.HucnListAdapter.IListListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RechargePaypal extends BaseRecharge {

	public static final String TAG = RechargePaypal.class.getName();

	private DropView dropView;

	@SuppressLint("DefaultLocale") @Override
	protected View initView() {
		setTitle();
		initLayout();
		initViewAndValue();
		TextView pay_yuan = (TextView) containerView
				.findViewById(RP.id(context, "hucn_pay_yuan"));
		pay_yuan.setText(getString(RP.string(context,
				"hucn_recharge_amount_dollar_ution")));

		// The button checks the typed amount with checkMoney, then builds a PAYPAL form without a
		// callback and hands it to go2PayByWeb with this class's TAG.
		initPayForClientBtn(getString(RP.string(context,
				"hucn_recharge_by_web")), new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkMoney(moneyText.getText().toString())) {
					RechargeForm form = initRechargeForm(moneyText.getText()
							.toString(), SDK_PayApi.PAYPAL, null, null, null);
					go2PayByWeb(form, TAG);
				}
			}
		});

		// Example: amount "600" with rate 6 gives "100.00". A missing or zero rate
		// (Bundle.getDouble returns 0.0 for a missing key) falls back to 6. A missing or "0"
		// amount gives "99".
		if (!TextUtils.isEmpty(mBundle.getString("amount"))
				&& !mBundle.getString("amount").equals("0")) {
			double rate = mBundle.getDouble("rate");
			if (rate == 0) {
				rate = 6d;
			}
			double temp = Double.valueOf(mBundle.getString("amount")) / rate;
			String money = String.format(Locale.US, "%.2f", temp);
			moneyText.setText(money);
		} else {
			moneyText.setText("99");
		}
		// Moves the cursor to the end of the preset text.
		moneyText.setSelection(moneyText.getText().toString().length());

		// Bundle.getInt returns 0 for a missing key, so the drop-down list also appears when
		// "payType" is absent.
		if (mBundle.getInt("payType") == 0) {
			initDropView();
		}
		return containerView;
	}

	/**
	 * The minimum is always 1, with the dollar label, whatever the caller passes.
	 */
	protected boolean isMoreThanMin(String money, double min, String lable) {
		return super.isMoreThanMin(money, 1, getString(RP.string(context,
				"hucn_recharge_amount_dollar_ution")));
	}

	private void initDropView() {
		dropView = new DropView(context);
		LinearLayout layout = (LinearLayout) containerView
				.findViewById(RP.id(context, "hucn_recharge_extend_layout"));
		layout.removeAllViews();
		layout.addView(dropView);
		final List<String> list = initList();
		HucnListAdapter<String> adapter = new HucnListAdapter<String>(context,
				list, new IListListener() {

					@Override
					public String getValue(int position) {
						return list.get(position);
					}

					@Override
					public void delete(int position) {
					}

					@Override
					public void click(int position) {
						// For an entry such as "$49=3000" plus the unit, this takes the text
						// between the first "$" and the first "=", giving "49".
						String temp = list.get(position);
						// 如 $9=500..., 取$与=之间的金额
						moneyText.setText(temp.substring(
								temp.indexOf("$") + 1, temp.indexOf("=")));
						moneyText.setSelection(moneyText.getText().toString()
								.length());
					}

					@Override
					public void loadMoreDate() {
					}
				}, false);
		adapter.setItemHeight(DisplayUtils.dp2Px(18));
		dropView.setAdapter(
				containerView.findViewById(RP.id(context,
						"hucn_recharge_money_layout")), adapter);
	}

	private List<String> initList() {
		// A missing unit becomes "", so the entries end right after the number.
		String unit = mBundle.getString("unit") == null ? "" : mBundle
				.getString("unit");
		List<String> strings = new ArrayList<String>();
		strings.add("$9=500" + unit);
		strings.add("$49=3000" + unit);
		strings.add("$83=5000" + unit);
		strings.add("$99=6000" + unit);
		strings.add("$199=12000" + unit);
		strings.add("$299=18000" + unit);
		strings.add("$499=30000" + unit);
		strings.add("$999=60000" + unit);
		return strings;
	}

	protected void updateView() {
		// An open drop-down is closed before the base class refreshes the view.
		if (dropView != null && dropView.isShowing()) {
			dropView.dismiss();
		}
		super.updateView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is handled by the base class's shared onResult.
		onResult(requestCode, resultCode, data);
	}

	/* ============屏幕改变============ */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The observer is created on attach and stopped on detach; the null check in observer()
		// stops a second attach from registering twice.
		observer();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		stopObserver();
	}

	@Override
	protected void changeScreen() {
		super.changeScreen();
		updateView();
	}

	/* ===============监听屏幕改变============== */
	private ScreenObserver mScreenObserver;

	private void observer() {
		if (mScreenObserver == null) {
			mScreenObserver = new ScreenObserver(context);
			mScreenObserver.requestScreenStateUpdate(new ObserverListener());
		}
	}

	private void stopObserver() {
		if (mScreenObserver != null) {
			mScreenObserver.stopScreenStateUpdate();
			// Cleared so the next attach creates a fresh observer.
			mScreenObserver = null;
		}
	}

	private class ObserverListener implements ScreenStateListener {

		@Override
		public void onUserPresent() {
		}

		@Override
		public void onScreenOn() {
		}

		@Override
		public void onScreenOff() {
			// Turning the screen off closes the drop-down; user-present and screen-on events are
			// ignored.
			if (dropView != null && dropView.isShowing()) {
				dropView.dismiss();
			}
		}
	}
}
