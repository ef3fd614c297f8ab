/*
 * Screen that binds a mobile number to an account in two steps. While layout1 is visible, the
 * submit button verifies the password of the account named by the bundle's username. On success
 * resetView swaps to layout2, and the same button then binds the typed mobile number using an SMS
 * code. The code button asks HucnDataCenter to send a code and, once that succeeds, starts a
 * countdown that keeps the button disabled. After a successful bind, setResult runs with the
 * mobile number, and a delayed handler calls setResult() again 1200 ms later.
 */
package cn.selrilor.common.ui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.model.AuthForm;
import cn.selrilor.common.model.BindMobileForm;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.HucnValidate;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ToastUtil;
import cn.selrilor.common.view.HucnEditText;

public class BindingMobileFragment extends HucnFragment {

	public final static String TAG = BindingMobileFragment.class.getName();
	private int time;
	private Button getCodeBtn;
	private int defaultColor;
	private int grayColor;

	private LinearLayout layout1;
	private LinearLayout layout2;

	private HucnEditText passText;
	private HucnEditText codeText;
	private HucnEditText mobileText;

	@Override
	protected View initView() {
		setTitle(getString(RP.string(context, "hucn_binding_mobile")));
		setLeftButton(RP.drawable(context, "hucn_btn_back"), goBack);
		// Both colours are read before initListener runs, because it paints the code button with
		// defaultColor and waitForCode later switches between the two.
		grayColor = getResources().getColor(RP.color(context, "hucn_light_gray"));
		defaultColor = getResources().getColor(RP.color(context, "hucn_text_color"));
		containerView = inflater.inflate(RP.layout(context, "hucn_binding_mobile_layout"), null);
		layout1 = (LinearLayout) containerView.findViewById(RP.id(context,
				"hucn_binding_setting_layout1"));
		layout2 = (LinearLayout) containerView.findViewById(RP.id(context,
				"hucn_binding_setting_layout2"));

		// The edit fields and listeners look up children of containerView, so the layout must
		// already be inflated.
		initEditView();
		initListener();
		return containerView;
	}

	private void initEditView() {
		// 密码框
		passText = new HucnEditText(context);
		passText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passText.setDeleteEnable(true);
		passText.setMaxLength(15);
		passText.setHint(getString(RP.string(context, "hucn_password_hint")));

		// 手机号输入框
		mobileText = new HucnEditText(context);
		mobileText.setMaxLength(11);
		mobileText.setInputType(InputType.TYPE_CLASS_PHONE);
		mobileText.setDeleteEnable(true);
		mobileText.setHint(getString(RP.string(context, "hucn_mobile_hint")));

		codeText = new HucnEditText(context);
		codeText.setMaxLength(8);
		codeText.setDeleteEnable(true);
		codeText.setHint("请输入短信验证码");

		LinearLayout l1 = (LinearLayout) containerView.findViewById(RP.id(context,
				"hucn_binding_user_password"));
		LinearLayout l2 = (LinearLayout) containerView.findViewById(RP.id(context,
				"hucn_binding_mobile_ly"));
		LinearLayout l3 = (LinearLayout) containerView.findViewById(RP.id(context,
				"hucn_binding_yanzhengma_ly"));
		// The fields are built in code and placed into the holder layouts taken from the inflated
		// XML.
		l1.addView(passText);
		l2.addView(mobileText);
		l3.addView(codeText);

	}

	private void initListener() {
		getCodeBtn = (Button) containerView.findViewById(RP.id(context,
				"hucn_reset_getcode_btn"));
		getCodeBtn.setText("获取验证码");
		getCodeBtn.setTextColor(defaultColor);
		getCodeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getSMSVerifyCode();

			}
		});

		containerView.findViewById(RP.id(context, "hucn_binding_submit_btn")).setOnClickListener(
				submitListener);
	}

	private View.OnClickListener submitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The visibility of layout1 is the only state that tells which step is active.
			if (layout1.getVisibility() == View.VISIBLE)
				submitThePass();
			else
				bindingMobile();
		}
	};

	/**
	 * 重置界面
	 */
	private void resetView() {
		layout1.setVisibility(View.GONE);
		layout2.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示提示toast
	 */
	@SuppressLint("HandlerLeak")
	private void showSuccessToast() {

		ToastUtil.showMessage(getActivity(), "手机绑定成功");

		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				setResult();
			}
		};

		// Message 0 is delivered after 1200 ms so the toast shows before setResult() runs; by then
		// setResult("mobile", mobile) in bindingMobile has already run.
		handler.sendMessageDelayed(handler.obtainMessage(0), 1200);
	}

	/**
	 * 绑定手机
	 */
	private void bindingMobile() {
		String code = codeText.getText().toString();
		final String mobile = mobileText.getText().toString();
		// Only emptiness is checked here; the length is capped at 11 by the field's maxLength, not
		// validated.
		if (HucnValidate.isEmpty(mobile)) {
			ToastUtil.showMessage(context, getString(RP.string(context, "hucn_mobile_hint")));
			return;
		}

		if (HucnValidate.isEmpty(code)) {
			ToastUtil.showMessage(context, "请输入短信验证码");
			return;
		}

		BindMobileForm form = new BindMobileForm();
		form.setMobile(mobile);
		form.setVerifyCode(code);

		HucnDataCenter.getInstance().bindMobileNumber(context, new AjaxCallBack() {
			@Override
			public <T> void updateView(T t) {
				super.updateView(t);
				showSuccessToast();

				setResult("mobile", mobile);
			}
		}, form);

	}

	/**
	 * 提交密码
	 */
	private void submitThePass() {
		String pass = passText.getText().toString();
		if (HucnValidate.isEmpty(pass)) {
			ToastUtil.showMessage(context, getString(RP.string(context, "hucn_password_hint")));
			return;
		}
		AuthForm form = new AuthForm();
		// The account name comes from mBundle under the key username.
		form.setName(mBundle.getString("username"));
		form.setPassword(passText.getText().toString());
		HucnDataCenter.getInstance().verifyUser(context, new AjaxCallBack() {
			@Override
			public <T> void updateView(T t) {
				super.updateView(t);
				resetView();
			}
		}, form);
	}

	/**
	 * 获取短信验证码
	 */
	private void getSMSVerifyCode() {
		final String mobile = mobileText.getText().toString();
		if (HucnValidate.isEmpty(mobile)) {
			ToastUtil.showMessage(context, getString(RP.string(context, "hucn_mobile_hint")));
			return;
		}

		// The trailing 1 is passed to getSMSVerifyCode as it is; the countdown starts only after
		// the request succeeds.
		HucnDataCenter.getInstance().getSMSVerifyCode(context, new AjaxCallBack() {
			@Override
			public <T> void updateView(T t) {
				super.updateView(t);
				ToastUtil.showMessage(context, "验证码已下发至您手机");
				waitForCode();
			}
		}, mobile, 1);
	}

	/**
	 * 等待验证码
	 */
	@SuppressLint("HandlerLeak")
	private void waitForCode() {
		// time holds the seconds left and each message carries it in what, so the label shows 60,
		// 59 and so on down to 0, one per second.
		time = 60;

		getCodeBtn.setClickable(false);
		getCodeBtn.setTextColor(grayColor);
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				getCodeBtn.setText(HucnString.Lang("{0}秒重新获取", msg.what + ""));

				// At 0 the countdown text is replaced by the original label and the button becomes
				// clickable again, which ends the chain; in total the button stays disabled for
				// about 61 seconds.
				if (msg.what < 1) {
					getCodeBtn.setClickable(true);
					getCodeBtn.setText("获取验证码");
					getCodeBtn.setTextColor(defaultColor);
				} else {
					time--;
					// Each tick schedules the next one from inside the handler, so each call runs
					// a single chain; the disabled button stops a second chain from starting.
					sendEmptyMessageDelayed(time, 1000);
				}
			}
		};

		handler.sendEmptyMessageDelayed(time, 1000);

	}

}
