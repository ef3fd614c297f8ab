/*
 * Builds the registration screen: it prefills a generated account and password, asks the server
 * whether the account name is free when that field loses focus, and on submit runs local checks
 * before registering. All tip text goes through showTip, which also clears any click handler on
 * the tip view. On success the sign, uid and timestamp are handed back as the activity result and
 * the screen's activity is finished.
 */
package cn.selrilor.common.ui;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.common.constans.HUCNExtra;
import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.model.LoginResponse;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.HucnMath;
import cn.selrilor.common.utils.HucnValidate;
import cn.selrilor.common.utils.JsonUtil;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ToastUtil;
import cn.selrilor.common.view.HucnEditText;

import java.util.Map;

/**
 * 类说明：用户注册的fragment
 */
public class RegisterFragment extends HucnFragment {
	public static final String TAG = RegisterFragment.class.getName();
	private HucnEditText passText;
	private HucnEditText accountText;
	/**
	 * Last name sent for checking or picked from a suggestion; leaving the field with this same
	 * text skips the server check.
	 */
	private String account = "";
	private TextView passTipView;
	private TextView accountTipView;
	private String accountTip = "";
	private String passwordTip = "";
	private int defaultColor;

	/**
	 * Tip strings and colour are loaded before any tip is shown, and initEditText must create the
	 * fields before createAAccount fills them and initLayoutListener attaches to them.
	 */
	@Override
	protected View initView() {
		// 设置标题
		setTitle(getString(RP.string(context, "hucn_register")));
		setLeftButton(RP.drawable(context, "hucn_btn_back"), goBack);
		accountTip = getString(RP.string(context, "hucn_account_tip"));
		passwordTip = getString(RP.string(context, "hucn_password_tip"));
		defaultColor = getResources().getColor(RP.color(context, "hucn_text_gray"));
		containerView = inflater.inflate(RP.layout(context, "hucn_register_layout"), null);
		passTipView = (TextView) containerView.findViewById(RP.id(context, "hucn_reg_password_tip_tv"));
		accountTipView = (TextView) containerView.findViewById(RP.id(context, "hucn_reg_account_tip_tv"));
		initEditText();
		createAAccount();
		initLayoutListener();
		return containerView;
	}

	/**
	 * 初始化输入框
	 * 
	 */
	private void initEditText() {
		// Both inputs are capped at 15 characters and added into placeholder layouts of the
		// inflated view.
		LinearLayout layout2 = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_user_password_ev"));
		LinearLayout layout1 = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_reg_user_account_ev"));
		accountText = new HucnEditText(context);
		accountText.setMaxLength(15);
		accountText.setDeleteEnable(true);
		accountText.setHint(getString(RP.string(context, "hucn_account_hint")));
		layout1.addView(accountText);
		passText = new HucnEditText(context);
		passText.setMaxLength(15);
		passText.setDeleteEnable(true);
		passText.setHint(getString(RP.string(context, "hucn_password_hint")));
		layout2.addView(passText);
	}

	/**
	 * 注册各控件的监听事件
	 * 
	 */
	private void initLayoutListener() {
		accountText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Checks only when focus leaves, the text is non-empty, differs from the last
				// checked name and has more than four characters: "ab123" is checked, "ab12" is
				// not.
				String temp = accountText.getText().toString();
				// 失去焦点的同时，检查输入的账号是否合法并且可用
				if (!hasFocus && !HucnValidate.isEmpty(temp) && !temp.equals(account) && temp.length() > 4) {
					account = temp;
					checkAccount(temp);
				}
			}
		});
		// 提交注册
		containerView.findViewById(RP.id(context, "hucn_user_register_btn")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isValidate()) {
					reg();
				}
			}
		});
	}

	/**
	 * 生成一个随机的帐号
	 */
	private void createAAccount() {
		// Letters come first, so the suggested account is not all digits, which isValidate would
		// reject; the password is drawn from digits only.
		String temp = new StringBuilder(String.valueOf(HucnMath.getRandomString("abcdefghijklmnopqrstuvwxyz", 2))).append(HucnMath
				.getRandomString("0123456789", 7)).toString();
		accountText.setText(temp);
		passText.setText(HucnMath.getRandomString("0123456789", 6));
		accountText.setSelection(accountText.getText().toString().length());
	}

	/**
	 * 开始注册用户
	 */
	private void reg() {
		String account = accountText.getText().toString();
		String password = passText.getText().toString();
		HucnDataCenter.getInstance().register(context, account, password, new HucnDataCenter.IUser() {
			@Override
			public void doSuccess(LoginResponse response) {
				ToastUtil.showAnimationToast(getActivity(), "恭喜您注册成功");
				setResult(response);
			}
		});
	}

	/**
	 * 返回注册结果并关闭页面
	 * 
	 * @param response
	 */
	private void setResult(LoginResponse response) {
		// uid and timestamp are sent as strings, and "fragment" echoes the value from this
		// fragment's own bundle; the result code is HUCNExtra.RESULTCODE.
		Intent intent = new Intent();
		intent.putExtra("sign", response.getSign());
		intent.putExtra("uid", new StringBuilder(String.valueOf(response.getUserId())).toString());
		intent.putExtra("timestamp", new StringBuilder(String.valueOf(response.getTimestamp())).toString());
		intent.putExtra("fragment", mBundle.getString("fragment"));
		context.setResult(HUCNExtra.RESULTCODE, intent);
		context.finish();
	}

	/**
	 * 验证用户的输入
	 *
	 * @return 是否验证通过
	 */
	private boolean isValidate() {
		// Stops at the first failure, so the password tip stays unchanged while the account is
		// wrong; an account that passes isValidAccount but is all digits, such as "123456", still
		// fails with its own message.
		String account = accountText.getText().toString();
		String password = passText.getText().toString();
		if (HucnValidate.isEmpty(account)) {
			showTip(accountTipView, accountTip, Color.RED);
			return false;
		}
		if (HucnValidate.isValidAccount(account)) {
			showTip(accountTipView, accountTip, defaultColor);
			if (HucnValidate.isNumeric(account)) {
				showTip(accountTipView, "帐号不能为纯数字", Color.RED);
				return false;
			}
		} else {
			showTip(accountTipView, accountTip, Color.RED);
			return false;
		}
		if (HucnValidate.isEmpty(password)) {
			showTip(passTipView, passwordTip, Color.RED);
			return false;
		}
		if (HucnValidate.isValidPassword(password)) {
			showTip(passTipView, passwordTip, defaultColor);
		} else {
			showTip(passTipView, passwordTip, Color.RED);
			return false;
		}
		return true;
	}

	/**
	 * 检查账号是否合法并且可用
	 * 
	 * @param account
	 */
	private void checkAccount(final String account) {
		// Only a non-null reply is parsed; a failed request restores the normal account tip.
		HucnDataCenter.getInstance().checkAccount(context, account, new AjaxCallBack() {
			@Override
			public <T> void updateView(T data) {
				if (null != data) {
					updateTipView(data.toString());
				}
			}

			@Override
			public void onFailure(String strMsg) {
				super.onFailure(strMsg);
				showTip(accountTipView, accountTip, defaultColor);
			}
		});
	}

	/**
	 * 更新提示信息
	 * 
	 * @param response
	 */
	private void updateTipView(String response) {
		// A non-null "name" in the reply means the account is taken and carries a suggested name;
		// other replies leave the tip unchanged.
		Map<String, Object> map = JsonUtil.read2Map(response);
		if (map.containsKey("name") && map.get("name") != null) {
			final String temp = map.get("name").toString();
			showTip(accountTipView, HucnString.Lang("该帐号已存在,推荐帐号：{0}", temp), Color.RED);
			if (null == accountTipView)
				return;
			// Attached after showTip, since showTip clears the handler. A tap fills in the
			// suggestion, records it as checked so it is not sent again, and resets the tip, which
			// also removes this handler.
			accountTipView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					account = temp;
					accountText.setText(temp);
					accountText.setSelection(accountText.getText().toString().length());
					showTip(accountTipView, accountTip, defaultColor);
				}
			});
		}
	}

	/**
	 * 显示提示信息
	 * 
	 * @param tv
	 * @param str
	 * @param color
	 */
	private void showTip(TextView tv, String str, int color) {
		// Ignores a null view or empty text; every shown tip drops any previous click handler.
		if (null == tv || HucnValidate.isEmpty(str))
			return;
		tv.setText(str);
		tv.setTextColor(color);
		tv.setOnClickListener(null);
	}

	@Override
	protected void destroy() {
		this.account = null;
		this.accountTip = null;
		this.passwordTip = null;
		this.passText = null;
		this.accountText = null;
		this.passTipView = null;
		this.accountTipView = null;
	}
}
