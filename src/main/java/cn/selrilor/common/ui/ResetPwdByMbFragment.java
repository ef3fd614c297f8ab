/*
 * Walks the user through resetting a password with a security question in three input steps: enter
 * the account to fetch its question, answer it, then enter a new password. The step field selects
 * which of the three input layouts is visible and what the single submit button does, and the form
 * object collects name, question, answer and password across the server calls. A text view opens
 * the other reset page for a result, and a matching result also ends this page through setResult.
 */
package cn.selrilor.common.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.common.constans.HUCNExtra;
import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.model.LoginResponse;
import cn.selrilor.common.model.PasswordProtectionForm;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.HucnValidate;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ToastUtil;
import cn.selrilor.common.view.HucnEditText;

/**
 * 通过密保修改用户密码
 * 
 */
public class ResetPwdByMbFragment extends HucnFragment {
	public static final String TAG = ResetPwdByMbFragment.class.getName();
	private HucnEditText accounText, answerText, passText;
	private LinearLayout layout1, layout2, layout3;
	/**
	 * Input step, 1 to 3; it advances only from server callbacks, never from the button directly.
	 */
	private byte step = 1;
	/**
	 * Progress shows step of 4; the fourth page is reached only after the new password is
	 * accepted.
	 */
	private final byte totalPage = 4;
	private String questionStr, answerStr, newPassStr;
	private TextView questionView, tipView;
	private Button submitBtn;
	/**
	 * Accumulates the request data: name and question after step 1, answer in step 2, password in
	 * step 3.
	 */
	private PasswordProtectionForm form;

	@Override
	protected View initView() {
		// 设置标题
		setTitle(getString(RP.string(context, "hucn_findpwd_by_mb")));
		setLeftButton(RP.drawable(context, "hucn_btn_back"), goBack);
		form = new PasswordProtectionForm();
		newPassStr = getString(RP.string(context, "hucn_new_password"));
		answerStr = getString(RP.string(context, "hucn_reset_pwd_answer"));
		questionStr = getString(RP.string(context, "hucn_reset_pwd_question"));
		containerView = inflater.inflate(RP.layout(context, "hucn_reset_pwd_by_mb_layout"), null);
		submitBtn = (Button) containerView.findViewById(RP.id(context, "hucn_submit_btn"));
		submitBtn.setOnClickListener(submitListener);
		tipView = (TextView) containerView.findViewById(RP.id(context, "hucn_setting_tip_tv"));
		questionView = (TextView) containerView.findViewById(RP.id(context, "hucn_question_tip"));
		containerView.findViewById(RP.id(context, "hucn_setting_by_none_tv")).setOnClickListener(go2ResetByNone);
		initEditText();
		setCurrentPage(step, totalPage);
		return containerView;
	}

	/**
	 * 初始化输入框
	 * 
	 */
	private void initEditText() {
		// Answer and password fields use plain text input; the answer allows 25 characters, the
		// others 15.
		accounText = new HucnEditText(context);
		accounText.setMaxLength(15);
		accounText.setDeleteEnable(true);
		accounText.setHint(getString(RP.string(context, "hucn_account_hint")));
		answerText = new HucnEditText(context);
		answerText.setMaxLength(25);
		answerText.setInputType(InputType.TYPE_CLASS_TEXT);
		answerText.setDeleteEnable(true);
		answerText.setHint(getString(RP.string(context, "hucn_reset_pwd_input_answer")));
		passText = new HucnEditText(context);
		passText.setInputType(InputType.TYPE_CLASS_TEXT);
		passText.setMaxLength(15);
		passText.setDeleteEnable(true);
		passText.setHint(getString(RP.string(context, "hucn_reset_pwd_input_new_pass")));
		layout1 = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_setting_account"));
		layout2 = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_setting_answer"));
		layout3 = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_setting_pass"));
		layout1.addView(accounText);
		layout2.addView(answerText);
		layout3.addView(passText);
	}

	/**
	 * 显示密保问题
	 * 
	 * @param question
	 */
	private void initQuestionView(String question) {
		// Hides the account and password inputs, shows the answer input, and records the question
		// in the form so it travels with the answer.
		step = 2;
		tipView.setText(answerStr);
		questionView.setText(new StringBuilder(String.valueOf(questionStr)).append(question).toString());
		layout1.setVisibility(View.GONE);
		layout2.setVisibility(View.VISIBLE);
		layout3.setVisibility(View.GONE);
		form.setQuestion1(question);
		submitBtn.setText("下一步");
		setCurrentPage(step, totalPage);
	}

	/**
	 * 输入新密码
	 * 
	 */
	private void initPassView() {
		// Last input step: only the password layout stays visible and the button becomes the
		// confirm action.
		step = 3;
		questionView.setText("");
		tipView.setText(newPassStr);
		layout1.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
		layout3.setVisibility(View.VISIBLE);
		submitBtn.setText("确定");
		setCurrentPage(step, totalPage);
	}

	/**
	 * 获取当前用户的密保问题
	 * 
	 */
	private void getQuestions() {
		// Captured as final so the callback stores the account that was actually queried; the name
		// is set only once a PasswordProtectionForm comes back.
		final String account = accounText.getText().toString();
		if (HucnValidate.isEmpty(account)) {
			ToastUtil.showMessage(context, getString(RP.string(context, "hucn_account_hint")));
			return;
		}
		HucnDataCenter.getInstance().getPasswordProtection(context, new AjaxCallBack() {
			@Override
			public <T> void updateView(T data) {
				super.updateView(data);
				if (data instanceof PasswordProtectionForm) {
					form.setName(account);
					initQuestionView(((PasswordProtectionForm) data).getQuestion1());
				}
			}
		}, account);
	}

	/**
	 * 开始验证密保答案
	 * 
	 */
	private void checkTheAnswer() {
		String answer = answerText.getText().toString();
		if (HucnValidate.isEmpty(answer)) {
			ToastUtil.showMessage(context, getString(RP.string(context, "hucn_reset_pwd_input_answer")));
			return;
		}
		// The answer is stored before the request; any update from the server moves on to the
		// password step without inspecting the data.
		form.setAnswer1(answer);
		HucnDataCenter.getInstance().verifyPasswordProtection(context, new AjaxCallBack() {
			@Override
			public <T> void updateView(T data) {
				super.updateView(data);
				initPassView();
			}
		}, form);
	}

	/**
	 * 提交新密码
	 * 
	 */
	private void submitThePass() {
		final String pass = passText.getText().toString();
		if (HucnValidate.isEmpty(pass)) {
			ToastUtil.showMessage(context, getString(RP.string(context, "hucn_reset_pwd_input_new_pass")));
			return;
		}
		// The new password must pass the same isValidPassword rule used at registration.
		if (!HucnValidate.isValidPassword(pass)) {
			ToastUtil.showMessage(context, getString(RP.string(context, "hucn_password_tip")));
			return;
		}
		form.setPassword(pass);
		HucnDataCenter.getInstance().resetPasswordByProtection(context, new AjaxCallBack() {
			@Override
			public <T> void updateView(T data) {
				super.updateView(data);
				// Only a LoginResponse reply is treated as success: the user info is saved with
				// the new password and progress jumps to 4 of 4.
				if (data instanceof LoginResponse) {
					HucnDataCenter.getInstance().saveUserInfo(context, (LoginResponse) data, pass);
					setCurrentPage(totalPage, totalPage);
					showSuccessToast();
				}
			}
		}, form);
	}

	@SuppressLint("HandlerLeak")
	private void showSuccessToast() {
		ToastUtil.showMessage(getActivity(), getString(RP.string(context, "hucn_update_pwd_success")));
		// A Handler built here is bound to the calling thread's looper; setResult runs about 1200
		// ms after the toast is shown.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				setResult();
			}
		};
		handler.sendMessageDelayed(handler.obtainMessage(0), 1200);
	}

	private View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches by step; any other step value makes the button do nothing.
			if (step == 1) {
				getQuestions();
			} else if (step == 2) {
				checkTheAnswer();
			} else if (step == 3) {
				submitThePass();
			}
		}
	};

	private View.OnClickListener go2ResetByNone = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passes this class's TAG under the "fragment" key and opens ResetPwdFragment for a
			// result.
			Bundle bundle = new Bundle();
			bundle.putString("fragment", TAG);
			PageManager.go2ActivityForResult(context, bundle, ResetPwdFragment.TAG);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Calls setResult only when the opened page returns HUCNExtra.RESULTCODE for
		// HUCNExtra.REQUESTCODE; any other result leaves this page at its current step.
		if (requestCode == HUCNExtra.REQUESTCODE && resultCode == HUCNExtra.RESULTCODE) {
			setResult();
		}
	}
}
