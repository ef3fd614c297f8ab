/*
 * Recharge entry page. initView inflates a portrait or landscape layout, fills the account and
 * amount from mBundle, builds a grid of payment methods and shows exchange and game details from a
 * RechargeInfo. That info sits in a static field, so DataCenter is asked for it only when no
 * earlier instance has loaded it, and the fetched result drives initRechargeView. Each grid item's
 * listener writes method-specific keys into the shared mBundle and opens the matching payment page
 * for a result; onActivityResult closes the host activity when that page reports a non-empty
 * "finish" extra.
 */
package cn.selrilor.common.ui.recharge;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selrilor.common.constans.HUCNExtra;
import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.model.PaySetting;
import cn.selrilor.common.model.RechargModel;
import cn.selrilor.common.model.RechargeInfo;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.ui.base.BaseRecharge;
import cn.selrilor.common.utils.DisplayUtils;
import cn.selrilor.common.utils.HucnValidate;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ToastUtil;
import cn.selrilor.common.view.adapter.RechargeAdapter;
import cn.selrilor.sdk.DataCenter;

import java.util.ArrayList;
import java.util.List;

public class RechargCenter extends BaseRecharge {

	/**
	 * Class name, which the card entry puts into mBundle under "fragment".
	 */
	public static final String TAG = RechargCenter.class.getName();
	private TextView accountView, amountView, unitView, countView, countTipView, gameInfoView;
	private LinearLayout layout1, layout2;
	/**
	 * Static, so it outlives this fragment and is shared by every instance; once set, it is reused
	 * and no further request is made.
	 */
	private static RechargeInfo info;
	/**
	 * Blocks a second request while one is pending; only the failure callback resets it.
	 */
	private boolean isQuery = false;

	@Override
	protected View initView() {
		// Title and back button live in the host activity's title bar; they work here because
		// initView is first called from onCreateView, after onAttach.
		setTitle(getString(RP.string(context, "hucn_recharg_center")));
		setLeftButton(RP.drawable(context, "hucn_btn_back"), goBack);

		// Any orientation other than portrait, including undefined, selects the landscape layout.
		int mCurrentOrientation = this.getResources().getConfiguration().orientation;

		switch (mCurrentOrientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				containerView = inflater.inflate(RP.layout(context, "hucn_recharge_center_layout"), null);
				break;

			default:
				containerView = inflater.inflate(RP.layout(context, "hucn_recharge_center_layout_land"), null);
				break;
		}
		accountView = (TextView) containerView.findViewById(RP.id(context, "hucn_recharge_account_tv"));
		// A missing "username" or "amount" shows an empty text rather than "null".
		accountView.setText(mBundle.getString("username") == null ? "" : mBundle.getString("username"));
		amountView = (TextView) containerView.findViewById(RP.id(context, "hucn_recharge_price_tv"));
		amountView.setText(mBundle.getString("amount") == null ? "" : mBundle.getString("amount"));
		unitView = (TextView) containerView.findViewById(RP.id(context, "hucn_recharge_good_union_tv"));
		countView = (TextView) containerView.findViewById(RP.id(context, "hucn_recharge_good_union_num_tv"));
		countTipView = (TextView) containerView.findViewById(RP.id(context, "hucn_recharge_good_tv"));
		gameInfoView = (TextView) containerView.findViewById(RP.id(context, "hucn_recharge_game_info_tv"));
		layout1 = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_recharge_good_lay"));
		layout2 = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_recharge_money_lay"));
		// The grid is built before the info is known, so its entries do not depend on fetched
		// settings; the listeners read info only when tapped.
		initGridView();
		if (info == null) {
			initRechargeInfo();
		} else {
			initRechargeView();
		}
		return containerView;
	}

	// 获取商品数量
	private void initRechargeInfo() {
		if (isQuery) {
			return;
		}
		isQuery = true;
		// The request uses the "gameId" long from mBundle, which is 0 when the key is absent.
		DataCenter.getInstance().getRechargeInfo(context, mBundle.getLong("gameId"), new AjaxCallBack() {
			@Override
			public <T> void updateView(T t) {
				super.updateView(t);
				// Any other result type only shows an error toast and leaves info null.
				if (t instanceof RechargeInfo) {
					info = (RechargeInfo) t;
					initRechargeView();
				} else {
					ToastUtil.showMessage(context, "获取充值参数错误");
				}
			}

			@Override
			public void onFailure(String msg) {
				super.onFailure(msg);
				isQuery = false;
			}
		});
	}

	private void initRechargeView() {

		// Without info, only the layout switch at the end runs.
		if (info != null) {
			PaySetting setting = info.getSetting();
			if (setting != null) {
				if (!HucnValidate.isEmpty(setting.getUnit())) {
					unitView.setText(setting.getUnit());
				}
				// The default of "100" applies only when mBundle is null; otherwise a missing
				// "amount" leaves the count untouched.
				String amount = "100";
				if (mBundle != null) {
					amount = mBundle.getString("amount");
				}
				if (!HucnValidate.isEmpty(amount)) {
					// Amount times rate, truncated toward zero: an amount of "12.5" with a rate of
					// 3 gives 37.5 and shows 37.
					int total = (int) (Double.valueOf(amount) * setting.getRate());
					countView.setText(total + "");
					countTipView.setText("兑换：");
				}
			}
			// Builds the game name followed by the server name, each only when non-empty; a game
			// name with no server name shows just the game.
			String serviceTip = "";
			if (!HucnValidate.isEmpty(info.getGameName())) {
				serviceTip += info.getGameName();
			}
			if (!HucnValidate.isEmpty(info.getServerName())) {
				serviceTip += " " + info.getServerName();
			}
			gameInfoView.setText("区服：" + serviceTip);
		}

		// A non-empty, non-zero amount shows the money row. An empty or "0" amount instead
		// re-anchors the goods row below the account row, aligned to it, with 5 dp left and top
		// margins.
		if (!HucnValidate.isEmpty(mBundle.getString("amount")) && !"0".equals(mBundle.getString("amount"))) {
			layout2.setVisibility(View.VISIBLE);
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout1.getLayoutParams();
			params.addRule(RelativeLayout.BELOW, RP.id(context, "hucn_recharge_account_lay"));
			params.addRule(RelativeLayout.ALIGN_LEFT, RP.id(context, "hucn_recharge_account_lay"));
			params.leftMargin = DisplayUtils.dp2Px(5);
			params.topMargin = DisplayUtils.dp2Px(5);
			layout1.setLayoutParams(params);
		}
	}

	private void initGridView() {
		GridView gridView = (GridView) containerView.findViewById(RP.id(context, "hucn_recharge_gv"));
		RechargeAdapter adapter = new RechargeAdapter(context, initRechargModels());
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The clicked position maps to the adapter's model, whose own listener performs
				// the action, so the grid needs no per-method branching.
				RechargModel rModel = (RechargModel) ((RechargeAdapter) arg0.getAdapter()).getItem(arg2);
				rModel.getListener().OnClick();
			}
		});
	}

	private List<RechargModel> initRechargModels() {
		List<RechargModel> list = new ArrayList<RechargModel>();

		// The rechargeable-card entry is left out only when "payType" is 1; a missing key reads as
		// 0 and keeps it. The rest follow in order: Alipay, Tenpay, PayPal, then two UPPay entries
		// for bank and credit cards.
		if (mBundle.getInt("payType") != 1) {
			list.add(getCardRecharg());
		}
		list.add(getAlipayRecharg());
		list.add(getTenpayRecharg());
		list.add(getPayPalRecharg());
		list.add(getUPPayRecharg(getString(RP.string(context, "hucn_bank_card")), RP.drawable(context, "hucn_recharg_bank_card_img")));
		list.add(getUPPayRecharg(getString(RP.string(context, "hucn_credit_card")), RP.drawable(context, "hucn_recharg_credit_card_img")));
		return list;
	}

	private RechargModel getCardRecharg() {
		final RechargModel item = new RechargModel();
		final String payname = getString(RP.string(context, "hucn_rechargeable_card"));
		item.setName(payname);
		item.setResId(RP.drawable(context, "hucn_recharg_paycard_img"));
		item.setListener(new RechargModel.OnClickListener() {
			@Override
			public void OnClick() {
				// Like every listener here, it writes into the shared mBundle, so keys set by one
				// choice, such as "fragment" or "unit", stay in the bundle when another method is
				// chosen later.
				mBundle.putString("fragment", TAG);
				mBundle.putString("payname", context.getString(RP.string(context, "hucn_recharge_card")));
				if (info != null && info.getSetting() != null) {
					// Unit and rate are passed to the card page as strings.
					mBundle.putString("unit", info.getSetting().getUnit() + "");
					mBundle.putString("rate", info.getSetting().getRate() + "");
				}
				PageManager.go2ActivityForResult(context, mBundle, RechargeCard.TAG);
			}
		});
		return item;
	}

	private RechargModel getAlipayRecharg() {
		final RechargModel item = new RechargModel();
		final String payname = getString(RP.string(context, "hucn_alipay"));
		item.setName(payname);
		item.setResId(RP.drawable(context, "hucn_recharg_alipay_img"));
		item.setListener(new RechargModel.OnClickListener() {
			@Override
			public void OnClick() {
				mBundle.putString("payname", payname);
				mBundle.putBoolean("SOFT_INPUT_ADJUST_PAN", true);
				PageManager.go2ActivityForResult(context, mBundle, RechargeAlipay.TAG);
			}
		});
		return item;
	}

	private RechargModel getTenpayRecharg() {
		final RechargModel item = new RechargModel();
		final String payname = getString(RP.string(context, "hucn_tenpay"));
		item.setName(payname);
		item.setResId(RP.drawable(context, "hucn_recharg_tenpay_img"));
		item.setListener(new RechargModel.OnClickListener() {
			@Override
			public void OnClick() {
				mBundle.putString("payname", payname);
				mBundle.putBoolean("SOFT_INPUT_ADJUST_PAN", true);
				PageManager.go2ActivityForResult(context, mBundle, RechargeTenpay.TAG);
			}
		});
		return item;
	}

	private RechargModel getPayPalRecharg() {
		final RechargModel item = new RechargModel();
		final String payname = getString(RP.string(context, "hucn_paypal"));
		item.setName(payname);
		item.setResId(RP.drawable(context, "hucn_recharg_paypal_img"));
		item.setListener(new RechargModel.OnClickListener() {
			@Override
			public void OnClick() {
				mBundle.putString("payname", payname);
				if (info != null) {
					// Here "rate" is stored as a double taken from the dollar rate, replacing any
					// string "rate" an earlier card choice left under the same key.
					mBundle.putDouble("rate", info.getRateDollor());
					if (info.getSetting() != null) {
						mBundle.putString("unit", info.getSetting().getUnit() + "");
					}
				}
				mBundle.putBoolean("SOFT_INPUT_ADJUST_PAN", true);
				PageManager.go2ActivityForResult(context, mBundle, RechargePaypal.TAG);
			}
		});
		return item;
	}

	/**
	 * Shared by the bank-card and credit-card entries, which differ only in label and icon and
	 * open the same page.
	 */
	private RechargModel getUPPayRecharg(final String name, int icon) {
		final RechargModel item = new RechargModel();
		item.setName(name);
		item.setResId(icon);
		item.setListener(new RechargModel.OnClickListener() {
			@Override
			public void OnClick() {
				mBundle.putString("payname", name);
				mBundle.putBoolean("SOFT_INPUT_ADJUST_PAN", true);
				PageManager.go2ActivityForResult(context, mBundle, RechargeUPPay.TAG);
			}
		});
		return item;
	}

	private RechargModel getMyCard1Recharg(final String name, int icon) {
		final RechargModel item = new RechargModel();
		item.setName(name);
		item.setResId(icon);
		item.setListener(new RechargModel.OnClickListener() {
			@Override
			public void OnClick() {
				// When info is loaded, passes the TWD maximum, minimum, fee and rate as doubles,
				// plus unit and rate as strings.
				if (info != null) {
					mBundle.putDouble("max", info.getMaxTwd());
					mBundle.putDouble("min", info.getMinTwd());
					mBundle.putDouble("feeTwd", info.getFeeTwd());
					mBundle.putDouble("rateTwd", info.getRateTwd());
					if (info.getSetting() != null) {
						mBundle.putString("unit", info.getSetting().getUnit() + "");
						mBundle.putString("rate", info.getSetting().getRate() + "");
					}
				}
				mBundle.putString("payname", name);
				mBundle.putString("fragment", TAG);
				// Unlike the other entries, this one sets the pan flag to false.
				mBundle.putBoolean("SOFT_INPUT_ADJUST_PAN", false);
				PageManager.go2ActivityForResult(context, mBundle, RechargeMyCard1.TAG);
			}
		});
		return item;
	}

	private RechargModel getMyCard2Recharg(final String name, int icon) {
		final RechargModel item = new RechargModel();
		item.setName(name);
		item.setResId(icon);
		item.setListener(new RechargModel.OnClickListener() {
			@Override
			public void OnClick() {
				// Sends the same data as getMyCard1Recharg, but without "fragment" and with the
				// pan flag true, and opens RechargeMyCard.
				if (info != null) {
					mBundle.putDouble("max", info.getMaxTwd());
					mBundle.putDouble("min", info.getMinTwd());
					mBundle.putDouble("feeTwd", info.getFeeTwd());
					mBundle.putDouble("rateTwd", info.getRateTwd());
					if (info.getSetting() != null) {
						mBundle.putString("unit", info.getSetting().getUnit() + "");
						mBundle.putString("rate", info.getSetting().getRate() + "");
					}
				}
				mBundle.putString("payname", name);
				mBundle.putBoolean("SOFT_INPUT_ADJUST_PAN", true);
				PageManager.go2ActivityForResult(context, mBundle, RechargeMyCard.TAG);
			}
		});
		return item;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on the request and result codes from HUCNExtra, the result code being the one
		// HucnFragment.setResult sends; a non-empty "finish" extra then closes the host activity
		// as well.
		if (requestCode == HUCNExtra.REQUESTCODE && resultCode == HUCNExtra.RESULTCODE) {
			if (data != null && !TextUtils.isEmpty(data.getStringExtra("finish"))) {
				context.finish();
			}
		}
	}

}
