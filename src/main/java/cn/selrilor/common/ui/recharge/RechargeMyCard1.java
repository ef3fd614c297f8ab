/*
 * Builds the card recharge screen: it puts the card layout into the details container, lets the
 * user pick an amount from a grid built from HucnString.DotArrays, and takes a card number and
 * password. The grid, the result text and the submit handler all read the shared `select` index,
 * so a tap updates the highlight and the converted-amount text together. Submit checks the fields
 * and the amount limits, then sends a MY_CARD1 form. The server reply either opens a web page
 * through HucnDialogActivity (subject "1") or shows a result dialog. When that web page returns
 * with request code 987 and result code 989, a toast reports the outcome.
 */
package cn.selrilor.common.ui.recharge;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.model.PayResult;
import cn.selrilor.common.model.domain.SDK_PayApi;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.ui.base.BaseRecharge;
import cn.selrilor.common.utils.AppHelper;
import cn.selrilor.common.utils.DisplayUtils;
import cn.selrilor.common.utils.HucnTextWatcher;
import cn.selrilor.common.utils.L;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ToastUtil;
import cn.selrilor.common.view.HucnDialog;
import cn.selrilor.ui.HucnActivity;
import cn.selrilor.ui.HucnDialogActivity;

import java.util.Locale;

public class RechargeMyCard1 extends BaseRecharge {

	public static final String TAG = RechargeMyCard1.class.getName();

	private String cardNo;
	private String cardKey;
	/**
	 * Index into HucnString.DotArrays for the chosen amount; it starts at 4 and must stay a valid
	 * index for that array. It is read by the adapter highlight, setResultTextView and the submit
	 * handler.
	 */
	private int select = 4;
	private EditText editText1;
	private EditText editText2;

	@Override
	protected View initView() {
		setTitle();
		initLayout();
		// Must run after initLayout, because the views it looks up live in the card layout that
		// initLayout inflates.
		initViewAndValue();
		return containerView;
	}

	/* ====================================================初始化view开始===================================================== */
	protected void initLayout() {
		super.initLayout();
		final LinearLayout ll_details = (LinearLayout) containerView
				.findViewById(RP.id(context, "hucn_recharge_details_layout"));
		// Clears whatever the base layout put in the details container, so only the card form is
		// shown.
		ll_details.removeAllViews();
		ScrollView scrollView = (ScrollView) inflater.inflate(
				RP.layout(context, "hucn_recharge_by_card"), null);
		ll_details.addView(scrollView);
	}

	protected void initViewAndValue() {
		editText1 = (EditText) containerView
				.findViewById(RP.id(context, "hucn_recharge_card_ed"));
		editText2 = (EditText) containerView
				.findViewById(RP.id(context, "hucn_recharge_pass_ed"));
		editText1.addTextChangedListener(new HucnTextWatcher(editText1));
		editText2.addTextChangedListener(new HucnTextWatcher(editText2));
		editText1.setInputType(InputType.TYPE_CLASS_TEXT);
		editText2.setInputType(InputType.TYPE_CLASS_TEXT);
		containerView.findViewById(
				RP.id(context, "hucn_recharg_center_submit")).setOnClickListener(
				submitListener);
		TextView tv_pay_name = (TextView) containerView
				.findViewById(RP.id(context, "hucn_recharge_pay_tv"));
		// A missing "payname" becomes "", so the replace call below never sees null.
		String payName = mBundle.getString("payname") == null ? "" : mBundle
				.getString("payname");
		payName = payName.replace("MyCard", "");
		tv_pay_name.setText(payName);
		setLable();
		containerView.findViewById(
				RP.id(context, "hucn_recharge_pay_change_btn"))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The soft keyboard is hidden before the host activity finishes, so it
						// does not stay on screen during the fade-out.
						AppHelper.hideSoftInput(context);
						HucnActivity activity = (HucnActivity) context;
						activity.defaultFinish();
						activity.overridePendingTransition(
								android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
				});

		String[] dotArrays = HucnString.DotArrays;
		final CardAdapter adapter = new CardAdapter(dotArrays);
		GridView gridView = (GridView) containerView
				.findViewById(RP.id(context, "hucn_recharg_card_gv"));
		gridView.setAdapter(adapter);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
		// Fixes the grid height at 120dp instead of letting it take its content height.
		params.height = DisplayUtils.dp2Px(120);
		gridView.setLayoutParams(params);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				select = position;
				setResultTextView();
				// Forces getView to run again, which moves the highlighted background to the new
				// position.
				adapter.notifyDataSetChanged();
			}
		});
		// 隐藏确定充值按钮
		if (containerView.findViewById(RP.id(context, "hucn_bottom_layout")) != null) {
			containerView.findViewById(RP.id(context, "hucn_bottom_layout"))
					.setVisibility(View.GONE);
		}
		// Fills the result and hint text for the default selection before the user taps anything.
		setResultTextView();
	}

	private void setLable() {
		TextView cardLable = (TextView) containerView
				.findViewById(RP.id(context, "hucn_recharge_card_label"));
		TextView passLable = (TextView) containerView
				.findViewById(RP.id(context, "hucn_recharge_pass_label"));
		cardLable.setText(getString(RP.string(context, "hucn_my_card3")));
		passLable.setText(getString(RP.string(context, "hucn_my_card4")));
	}

	private void setResultTextView() {
		String temp = HucnString.DotArrays[select];
		// Drops the last character of the entry so that the rest parses as a number.
		temp = temp.substring(0, temp.length() - 1);

		double feeTwd = mBundle.getDouble("feeTwd") * 1D;
		String lang = getString(RP.string(context, "hucn_recharg_result"));
		TextView tv_result = (TextView) containerView
				.findViewById(RP.id(context, "hucn_recharge_result_label"));
		double temD = Double.parseDouble(temp) * feeTwd;
		// Example: if the entry minus its last character is "150", feeTwd is 1.0 and rateTwd is
		// 0.033, then amountTwd is 150 and rateTwd2 is 4.95.
		int amountTwd = (int) Math.round(temD);
		double rateTwd2 = amountTwd * mBundle.getDouble("rateTwd");
		// Locale.US keeps a dot as the decimal separator, so Double.parseDouble below can read the
		// string back in any device locale.
		String result = String.format(Locale.US, "%.2f", rateTwd2);
		// A missing "rate" counts as 1; a value that is not an integer makes parseInt throw
		// NumberFormatException. Continuing the example, "4.95" times a rate of 100 rounds to 495.
		int rate = mBundle.getString("rate") != null ? Integer
				.parseInt(mBundle.getString("rate")) : 1;
		int amount = (int) Math.round(Double.parseDouble(result) * rate);
		// The placeholders in hucn_recharg_result are filled in this order: amountTwd, the
		// two-decimal result, the rounded amount, then the bundle's "unit".
		lang = HucnString
				.Lang(lang, amountTwd + "", result, amount + "", mBundle.getString("unit"));
		tv_result.setText(Html.fromHtml(lang));
		tv_result.setVisibility(View.VISIBLE);
		// Uses the default locale here because the string is only displayed, never parsed again.
		String rate2 = String.format(Locale.getDefault(), "%.2f", mBundle.getDouble("rateTwd"));
		TextView tv_hint = (TextView) containerView
				.findViewById(RP.id(context, "hucn_recharge_hint_tv"));
		String hint = getString(RP.string(context, "hucn_recharg_mycard_hint"));
		hint = HucnString.Lang(hint, rate2);
		tv_hint.setText(Html.fromHtml(hint));
	}

	/* =================================================初始化view结束======================================================== */

	private void recharge(String money) {
		// Sends the chosen amount and the card fields stored by isVerify; the callback decides
		// what to show from the PayResult.
		initRechargeForm(money, SDK_PayApi.MY_CARD1, cardNo, cardKey,
				new AjaxCallBack() {
					public <T> void updateView(T t) {
						super.updateView(t);
						if (t instanceof PayResult) {
							PayResult payResult = (PayResult) t;
							String subjecte = payResult.getSubject();
							String message = payResult.getMessage();
							String order_id = payResult.getOrderId();
							// A subject of exactly "1" means the message is treated as a URL for
							// the web flow; any other subject, including null, opens the result
							// dialog.
							if (null != subjecte && subjecte.equals("1")) {
								RechargeMyCard1.this.go2Web(message);
							} else {
								RechargeMyCard1.this.showSuccessDialog(subjecte, message, order_id);
							}
						}
					}
				});
	}

	private void showSuccessDialog(String subjecte, String message,
			String order_id) {
		View dView = inflater.inflate(RP.layout(context,
				"hucn_recharge_center_card_dialog_success"), null);
		((TextView) dView
				.findViewById(RP.id(context, "hucn_card_classes_name")))
				.setText(subjecte + "");
		((TextView) dView.findViewById(RP.id(context, "hucn_card_denomination")))
				.setText(order_id + "");
		TextView tv_message = (TextView) dView
				.findViewById(RP.id(context, "hucn_card_recharge_denomination_label"));
		tv_message.setText(message + "");
		tv_message.setTextSize(20);
		tv_message.setGravity(Gravity.CENTER);
		HucnDialog alertDialog = new HucnDialog.Builder(getActivity())
				.setTitle(getString(RP.string(context, "hucn_card_classes_name")))
				.setTitleView(dView)
				.setNegativeButton(getString(RP.string(context, "hucn_back_to_game")),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Reports "finish" = "true" to the host before closing it.
								setResult("finish", "true");
								context.finish();
							}
						})
				.setPositiveButton(
						getString(RP.string(context, "hucn_back_to_pay_continu")),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Clears both fields so another card can be entered; the amount
								// selection is kept.
								editText1.setText("");
								editText2.setText("");
								dialog.dismiss();
							}
						}).create();
		alertDialog.show();
	}

	private boolean isVerify() {
		// Tabs are stripped before checking, and the cleaned values are kept in fields for
		// recharge to send.
		cardNo = editText1.getText().toString().replaceAll("\t", "");
		cardKey = editText2.getText().toString().replaceAll("\t", "");
		if (TextUtils.isEmpty(cardNo)) {
			return false;
		}

		if (TextUtils.isEmpty(cardKey)) {
			return false;
		}

		// The card number must be exactly 16 characters after tab removal; the password only has
		// to be non-empty.
		if (cardNo.length() != 16) {
			return false;
		}
		return true;
	}

	private class CardAdapter extends BaseAdapter {
		class ViewHolder {
			View layout;
			TextView tv;
		}

		private String[] array;

		public CardAdapter(String[] array) {
			this.array = array;
		}

		@Override
		public int getCount() {
			return array.length;
		}

		@Override
		public Object getItem(int position) {
			return array[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Standard holder reuse: the item layout is inflated once per recycled view, and its
			// TextView is cached in the tag.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(RP.layout(context,
						"hucn_recharge_card_item"), null);
				holder.layout = convertView;
				holder.tv = (TextView) convertView.findViewById(RP.id(context,
						"hucn_recharge_card_select_tv"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Only the item at `select` gets the hucn_btn_selector background; every other item
			// gets the white one.
			if (select == position) {
				holder.layout.setBackgroundResource(RP.drawable(context,
						"hucn_btn_selector"));
			} else {
				holder.layout.setBackgroundResource(RP.drawable(context,
						"hucn_btn_white1"));
			}
			holder.tv.setText(array[position] + "");
			return convertView;
		}
	}

	private OnClickListener submitListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isVerify()) {
				// Sends the same trimmed entry text that setResultTextView parses, not the
				// converted amount.
				String money = HucnString.DotArrays[select];
				money = money.substring(0, money.length() - 1);
				// 充值金额判断
				if (checkMoney(money) && isLessThanMax(money, 0, "")) {
					recharge(money);
				}
			} else {
				ToastUtil.showMessage(
						context,
						getString(RP.string(context,
								"hucn_recharge_card_hint")));
			}
		}
	};

	protected boolean isMoreThanMin(String money, double min, String lable) {
		// Ignores the min argument and uses the bundle's "min" value instead; a missing key gives
		// 0.0.
		double money2 = mBundle.getDouble("min");
		return super.isMoreThanMin(money, money2, lable);
	}

	protected boolean isLessThanMax(String money, double max, String lable) {
		double money2 = mBundle.getDouble("max");
		// The caller's label is always overwritten with hucn_recharge_amount_twd_ution.
		lable = getString(RP.string(context, "hucn_recharge_amount_twd_ution"));
		return super.isLessThanMax(money, money2, lable);
	}

	private void go2Web(String url) {
		Intent intent = new Intent(context, HucnDialogActivity.class);
		intent.putExtra("fragment", TAG);
		intent.putExtra("module", RechargeWeb.TAG);
		intent.putExtra("url", url);
		// Orientation 1 asks for portrait; a missing config or any other value asks for landscape.
		if (HucnDataCenter.getInstance().getAppConfig() != null
				&& HucnDataCenter.getInstance().getAppConfig().getOrentation() == 1) {
			intent.putExtra("Landscape", false);
		} else {
			intent.putExtra("Landscape", true);
		}
		// Request code 987 is the only one onActivityResult acts on.
		context.startActivityForResult(intent, 987);
		context.overridePendingTransition(
				RP.anim(context, "hucn_push_left_in"),
				RP.anim(context, "hucn_push_left_out"));

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request or result code is left to the superclass alone.
		if (requestCode == 987 && resultCode == 989) {
			boolean show = data.getBooleanExtra("show", false);
			if (show) {
				boolean success = data.getBooleanExtra("success", false);
				if (success) {
					ToastUtil.showMessage(context,
							getString(RP.string(context, "hucn_pay_success")));
				} else {
					String message = data.getStringExtra("message");
					// An empty message from the web screen falls back to the hucn_pay_fail string.
					if (TextUtils.isEmpty(message)) {
						message = getString(RP.string(context,
								"hucn_pay_fail"));
					}
					L.i("receive msg=" + message);
					ToastUtil.showMessage(context, message);
				}
			}
		}
	}
}
