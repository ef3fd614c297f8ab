/*
 * Runs a three-step password reset by bound mobile number in one layout, with step choosing which
 * input section is visible. Step 1 checks the account and mobile with verifyMobile, and on success
 * requests an SMS code, which moves to step 2 and builds the code field. Step 2 checks the code
 * and moves to step 3, and step 3 submits the new password, marks the last of four progress pages,
 * saves the returned login and sets the result after a delay. Back steps down one section and
 * leaves below step 1. A Handler counts down 60 seconds before the code button works again.
 */
package cn.selrilor.common.ui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.model.LoginResponse;
import cn.selrilor.common.model.ResetPasswordByBindMobileForm;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.HucnValidate;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ToastUtil;
import cn.selrilor.common.view.HucnEditText;

/**
 * （手机号码重置密码）
 */
public class ResetPwdBySjFragment extends HucnFragment {
    public static final String TAG = ResetPwdBySjFragment.class.getName();
    /**
     * Current section, 1 to 3; the back actions can drop it to 0, which resetView turns into
     * leaving the screen.
     */
    private int step = 1;
    /**
     * Progress length: three input sections plus a final page shown only after a successful reset.
     */
    private int totalPage = 4;
    private HucnEditText accountText;
    private HucnEditText mobileText;
    private HucnEditText passText;
    private HucnEditText codeText;
    private LinearLayout layout1;
    private LinearLayout layout2;
    private LinearLayout layout3;
    private int defaultColor;
    private int grayColor;
    /**
     * Seconds left in the resend countdown; waitForCode sets it to 60 and each tick lowers it by
     * one.
     */
    private int time;
    private Button getCodeBtn;
    /**
     * Kept so a new countdown or destroy can clear the pending ticks of the previous one.
     */
    private Handler codeHandler;

    @Override
    protected View initView() {
        setTitle(getString(RP.string(context, "hucn_findpwd_by_sj")));
        setLeftButton(RP.drawable(context, "hucn_btn_back"), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same as the back key: go one section back, or leave the screen when already on
                // step 1.
                step--;
                resetView();
            }
        });
        defaultColor = getResources().getColor(
                RP.color(context, "hucn_text_color"));
        grayColor = getResources().getColor(
                RP.color(context, "hucn_light_gray"));

        // Inflated before initEditView and initListener, both of which look up views inside
        // containerView.
        containerView = inflater.inflate(
                RP.layout(context, "hucn_reset_pwd_by_sj_layout"), null);

        initEditView();
        initListener();
        setCurrentPage(step, totalPage);

        return containerView;
    }

    private void initListener() {
        containerView.findViewById(RP.id(context, "hucn_reset_next_btn"))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only a locally complete form reaches the server; the mobile check then
                        // chains into the SMS request.
                        if (verifyForum()) {
                            checkTheMobile();
                        }
                    }
                });
        getCodeBtn = (Button) containerView
                .findViewById(RP.id(context, "hucn_reset_getcode_btn"));
        getCodeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A resend: passing false keeps the current step and only restarts the countdown.
                getSMSVerifyCode(false);
            }
        });

        containerView.findViewById(RP.id(context, "hucn_reset_sure_btn"))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        verifySMSVerifyCode();
                    }
                });

        containerView.findViewById(RP.id(context, "hucn_reset_submit_btn"))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        submitThePass();
                    }
                });
    }

    /**
     * Builds the account, mobile and new-password fields in code and puts each into its
     * placeholder layout; the code field is built later by initCodeView. Mobile is limited to 11
     * characters, account and password to 15.
     */
    private void initEditView() {
        accountText = new HucnEditText(context);
        accountText.setMaxLength(15);
        accountText.setDeleteEnable(true);
        accountText
                .setHint(getString(RP.string(context, "hucn_account_hint")));
        mobileText = new HucnEditText(context);
        mobileText.setInputType(InputType.TYPE_CLASS_PHONE);
        mobileText.setMaxLength(11);
        mobileText.setDeleteEnable(true);
        mobileText.setHint(getString(RP.string(context, "hucn_mobile_hint")));
        passText = new HucnEditText(context);
        passText.setInputType(InputType.TYPE_CLASS_TEXT);
        passText.setMaxLength(15);
        passText.setDeleteEnable(true);
        passText.setHint(getString(RP.string(context,
                "hucn_reset_pwd_input_new_pass")));

        layout1 = (LinearLayout) containerView.findViewById(RP.id(context,
                "hucn_reset_account_ev"));
        layout2 = (LinearLayout) containerView.findViewById(RP.id(context,
                "hucn_reset_mobile_ev"));
        layout3 = (LinearLayout) containerView.findViewById(RP.id(context,
                "hucn_reset_password_ev"));
        layout1.addView(accountText);
        layout2.addView(mobileText);
        layout3.addView(passText);
    }

    /**
     * Shows only the input section matching step and hides the other two; any step outside 1 to 3
     * calls onBackPressed on the host instead. The progress indicator is updated from step in
     * every case, that one included.
     */
    private void resetView() {
        if (step == 1) {
            containerView.findViewById(
                    RP.id(context, "hucn_reset_input_layout1")).setVisibility(
                    View.VISIBLE);
            containerView.findViewById(
                    RP.id(context, "hucn_reset_input_layout2")).setVisibility(
                    View.GONE);
            containerView.findViewById(
                    RP.id(context, "hucn_reset_input_layout3")).setVisibility(
                    View.GONE);
        } else if (step == 2) {
            containerView.findViewById(
                    RP.id(context, "hucn_reset_input_layout1")).setVisibility(
                    View.GONE);
            containerView.findViewById(
                    RP.id(context, "hucn_reset_input_layout2")).setVisibility(
                    View.VISIBLE);
            containerView.findViewById(
                    RP.id(context, "hucn_reset_input_layout3")).setVisibility(
                    View.GONE);
        } else if (step == 3) {
            containerView.findViewById(
                    RP.id(context, "hucn_reset_input_layout1")).setVisibility(
                    View.GONE);
            containerView.findViewById(
                    RP.id(context, "hucn_reset_input_layout2")).setVisibility(
                    View.GONE);
            containerView.findViewById(
                    RP.id(context, "hucn_reset_input_layout3")).setVisibility(
                    View.VISIBLE);
        } else {
            context.onBackPressed();
        }
        setCurrentPage(step, totalPage);
    }

    @Override
    public boolean onKeyBack() {
        // Returning true consumes the key so the host does not leave directly; resetView leaves
        // only when step falls below 1.
        step--;
        resetView();
        return true;
    }

    /**
     * The account is checked first, so with both fields empty only the account hint is shown. Only
     * emptiness is checked here.
     */
    private boolean verifyForum() {
        String mobile = mobileText.getText().toString();
        String account = accountText.getText().toString();
        if (HucnValidate.isEmpty(account)) {
            ToastUtil.showMessage(context,
                    getString(RP.string(context, "hucn_account_hint")));
            return false;
        }
        if (HucnValidate.isEmpty(mobile)) {
            ToastUtil.showMessage(context,
                    getString(RP.string(context, "hucn_mobile_hint")));
            return false;
        }
        return true;
    }

    /**
     * Check the user and mobile
     */
    private void checkTheMobile() {
        // This form carries just name and mobile; the code and password go into a fresh form at
        // submit time.
        ResetPasswordByBindMobileForm form = new ResetPasswordByBindMobileForm();
        form.setName(accountText.getText().toString());
        form.setMobile(mobileText.getText().toString());
        HucnDataCenter.getInstance().verifyMobile(context,
                new AjaxCallBack() {

                    @Override
                    public <T> void updateView(T t) {
                        super.updateView(t);
                        // Passing true makes the SMS callback move to step 2.
                        getSMSVerifyCode(true);
                    }
                }, form);
    }

    /**
     * Get the verify code at mobile
     *
     * @param refresh move to the code input step if this variable is true
     */
    private void getSMSVerifyCode(final boolean refresh) {
        // The mobile is read again from the field, so a resend uses whatever the field holds now.
        String mobile = mobileText.getText().toString();
        HucnDataCenter.getInstance().getSMSVerifyCode(context, new AjaxCallBack() {

            @Override
            public <T> void updateView(T t) {
                super.updateView(t);
                // Only the request made after the mobile check advances; initCodeView runs only
                // here, so a resend keeps any code already typed.
                if (refresh) {
                    step = 2;
                    resetView();
                    initCodeView();
                }
                // Every successful request, first or resend, restarts the 60-second lockout on the
                // code button.
                waitForCode();
            }
        }, mobile, 2);
    }

    private void verifySMSVerifyCode() {
        // codeText exists only after initCodeView ran on the move to step 2.
        String smsVerifyCode = codeText.getText().toString();
        if (HucnValidate.isEmpty(smsVerifyCode)) {
            ToastUtil.showMessage(context, "请输入短信验证码");
            return;
        }
        HucnDataCenter.getInstance().verifySMSVerifyCode(context, new AjaxCallBack() {

            @Override
            public <T> void updateView(T t) {
                super.updateView(t);
                // The response is not inspected; reaching this callback moves to the password
                // section.
                step = 3;
                resetView();
            }
        }, smsVerifyCode);
    }

    private void submitThePass() {
        // Final so the callback can pass the plain password to saveUserInfo.
        final String pass = passText.getText().toString();
        if (HucnValidate.isEmpty(pass)) {
            ToastUtil.showMessage(context,
                    getString(RP.string(context, "hucn_reset_pwd_input_new_pass")));
            return;
        } else if (!HucnValidate.isValidPassword(pass)) {
            ToastUtil.showMessage(context,
                    getString(RP.string(context, "hucn_password_tip")));
            return;
        }

        // All four values are read again from the fields, so account and mobile are those entered
        // on step 1 and the code the one accepted on step 2, unless edited since.
        ResetPasswordByBindMobileForm form = new ResetPasswordByBindMobileForm();
        form.setName(accountText.getText().toString());
        form.setMobile(mobileText.getText().toString());
        form.setVerifyCode(codeText.getText().toString());
        form.setPassword(pass);
        HucnDataCenter.getInstance().resetPasswordByMobileVerifyCode(context, new AjaxCallBack() {
            @Override
            public <T> void updateView(T t) {
                super.updateView(t);
                // Only a LoginResponse completes the reset; any other payload leaves the screen on
                // step 3.
                if (t instanceof LoginResponse) {
                    // Moves the indicator to page 4 of 4, the page that no input section uses.
                    setCurrentPage(totalPage, totalPage);
                    HucnDataCenter.getInstance().saveUserInfo(context,
                            (LoginResponse) t, pass);
                    showSuccessToast();
                }
            }
        }, form);
    }

    private void initCodeView() {
        // The code field takes up to 8 numeric characters.
        codeText = new HucnEditText(context);
        codeText.setMaxLength(8);
        codeText.setDeleteEnable(true);
        codeText.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeText.setHint("请输入短信验证码");
        LinearLayout layout = (LinearLayout) containerView
                .findViewById(RP.id(context, "hucn_reset_yanzhengma_tv"));
        TextView tv = (TextView) containerView.findViewById(RP.id(context,
                "hucn_reset_tip_tv"));
        tv.setText(HucnString.Lang("系统已向{0}下发短信，请在输入框中填写短信验证码",
                mobileText.getText().toString()));
        // Clearing the placeholder first keeps a single code field even if this runs more than
        // once.
        layout.removeAllViews();
        layout.addView(codeText);
    }

    /**
     * Count down before the code can be requested again
     */
    @SuppressLint("HandlerLeak")
    private void waitForCode() {
        // Example: the first tick, 1 s later, carries what 60 and shows 60; time falls to 59 and
        // the next tick shows 59, down to a tick with what 0 that re-enables the button about 61 s
        // after the request.
        time = 60;
        getCodeBtn.setClickable(false);
        getCodeBtn.setTextColor(grayColor);
        // A countdown still running stops, so only one counts time down.
        if (codeHandler != null) {
            codeHandler.removeCallbacksAndMessages(null);
        }
        codeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                getCodeBtn.setText(HucnString.Lang("{0}秒重新获取", msg.what + ""));
                // The message's what carries the remaining seconds, so the shown value comes from
                // the message, not from time.
                if (msg.what < 1) {
                    getCodeBtn.setClickable(true);
                    getCodeBtn.setText("获取验证码");
                    getCodeBtn.setTextColor(defaultColor);
                } else {
                    time--;
                    // The decremented time becomes the next message's what, keeping the chain
                    // going one second at a time.
                    sendEmptyMessageDelayed(time, 1000);
                }
            }
        };
        codeHandler.sendEmptyMessageDelayed(time, 1000);
    }

    @Override
    protected void destroy() {
        // Clears pending ticks so the countdown stops touching the button once the fragment is
        // destroyed.
        if (codeHandler != null) {
            codeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 显示修改密码成功的提示，然后返回结果
     */
    @SuppressLint("HandlerLeak")
    private void showSuccessToast() {
        ToastUtil.showMessage(getActivity(),
                getString(RP.string(context, "hucn_update_pwd_success")));
        // setResult runs 1200 ms after the toast, giving it time to show before the result is
        // returned.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                setResult();
            }
        };
        handler.sendMessageDelayed(handler.obtainMessage(0), 1200);
    }
}
