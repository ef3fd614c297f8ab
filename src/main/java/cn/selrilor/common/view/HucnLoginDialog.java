/*
 * Presents an account-and-password login form in a full-width dialog and signs in through a
 * WtloginHelper, handing the account and session key to a LoginListener on success. The
 * constructor inflates the form, builds the fade animations and prefills the last used account.
 * show() creates the dialog once, reattaches the form, fades the backdrop in and registers the
 * helper callbacks. A button click checks both fields and calls login(), which sends either a
 * password request or a passwordless request; the helper answers through mListener, which routes
 * to LoginSucess or LoginFail. mChg ties these steps together: 0 lets a stored signature be
 * reused, and 1 forces the typed password after a failure.
 */
package cn.selrilor.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.selrilor.common.utils.L;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ToastUtil;

import oicq.wlogin_sdk.request.TransReqContext;
import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WloginLastLoginInfo;
import oicq.wlogin_sdk.request.WtloginHelper;
import oicq.wlogin_sdk.request.WtloginListener;
import oicq.wlogin_sdk.sharemem.WloginSimpleInfo;
import oicq.wlogin_sdk.tools.util;

public class HucnLoginDialog implements View.OnClickListener {
	private Context context;
	private RelativeLayout view;
	private WtloginHelper mLoginHelper;
	private Button loginBtn;
	private EditText accountText, passText;
	private LinearLayout bgLayout;
	private View loginLayout;
	
	private AlphaAnimation inAlphaAnimation, outAlphaAnimation;
	/**
	 * Created lazily on the first show() and reused afterwards, so view becomes its content only
	 * once.
	 */
	private Dialog dialog;
	
	public HucnLoginDialog(Context con){
		this.context = con;
		// The root is a RelativeLayout because show() and dimiss() add and remove the form child
		// on it directly.
		view = (RelativeLayout) LayoutInflater.from(context).inflate(RP.layout(context, "hucn_dialog_login"), null);
		bgLayout = (LinearLayout) view.findViewById(RP.id(context, "hucn_pop_bg"));
		// ARGB colour with alpha 0x99, about 60% opaque black, which dims whatever is behind the
		// form.
		bgLayout.setBackgroundColor(Color.parseColor("#99000000"));
		loginLayout = view.findViewById(RP.id(context, "hucn_login_layout"));
		accountText = (EditText) view.findViewById(RP.id(context, "hucn_login_account_tv"));
	    passText = (EditText) view.findViewById(RP.id(context, "hucn_login_pass_tv"));
	    loginBtn = (Button) view.findViewById(RP.id(context, "hucn_login_btn"));
	    loginBtn.setOnClickListener(this);
		initAnimation();
		// Must run after the EditTexts are looked up, since it writes into them.
		initValues();
	}
	
	private void initValues(){
		mLoginHelper = new WtloginHelper(context.getApplicationContext());
        mLoginHelper.InitShareService();
        
        WloginLastLoginInfo info = mLoginHelper.GetLastLoginInfo();
        // mChg is still 0 during construction because field initializers run before the
        // constructor body, so in practice only info decides whether to prefill.
        if ((info != null) && (mChg == 0)) {
        	accountText.setText(info.mAccount);
        	// Assumes mAccount is non-null whenever info is; an empty account leaves the password
        	// box as it is.
        	if (info.mAccount.length()>0) {
        		if (mLoginHelper.GetA1ByAccount(info.mAccount, 1L) != null) {
        			// A stored signature exists, so the fixed text only fills the box to pass
        			// isValid(). While mChg is 0, login() sends an empty password with the
        			// signature, or uses a passwordless request, and never sends this text.
        			passText.setText("123456");
        		}else{
        			passText.setText("");
        		}
        	}
        }
        
        // Moves each cursor to the end of any prefilled text.
        passText.setSelection(passText.getText().toString().length());
        accountText.setSelection(accountText.getText().toString().length());
        mLoginHelper.SetTkTimeOut(1800L);
	}
	
	private void initAnimation(){
		inAlphaAnimation = new AlphaAnimation(0, 1);
		outAlphaAnimation = new AlphaAnimation(1, 0);
		inAlphaAnimation.setDuration(200);
		outAlphaAnimation.setDuration(200);
		// Holds the backdrop at alpha 0 after the fade, so it does not snap back to opaque before
		// the dialog closes.
		outAlphaAnimation.setFillAfter(true);
		outAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The dialog is closed only when the 200 ms fade-out ends, so dimiss() returns
				// while the dialog is still showing.
				autoDimiss();
			}
		});
	}
	
	public void show(LoginListener l){
		// Each show() replaces the listener; only the most recent one receives loginSuccess.
		listener = l;
		if(dialog == null){
			dialog = new HucnDialog(context, RP.style(context, "HUCNCustomDialog"));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setContentView(view);
		}
		// dimiss() takes the form out of the view; a later show() puts it back.
		if(loginLayout.getParent() == null){
			view.addView(loginLayout);
		}
		bgLayout.startAnimation(inAlphaAnimation);
		dialog.show();
		
		// Requires an Activity context; any other Context fails this cast here and in dimiss().
		WindowManager  windowManager = ((Activity) context).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams  lp = dialog.getWindow().getAttributes();
		// Stretches the window to the full display width; the height is left as the dialog style
		// gives it.
		lp.width = display.getWidth();
		dialog.getWindow().setAttributes(lp);
		// The helper's results reach mListener only after show() has run.
		mLoginHelper.SetListener(mListener);
		// Resetting mChg lets a reopened dialog try the stored signature again after an earlier
		// failure.
		mChg = 0;
	}
	
	public void dimiss(){
		// Does nothing if the dialog was never created, is hidden, or the Activity is finishing.
		if(dialog != null && dialog.isShowing() && !((Activity) context).isFinishing()){
			View lv = view.findViewById(RP.id(context, "hucn_login_layout"));
			// Removing the form leaves only the backdrop to fade out; show() adds the form back
			// later.
			view.removeView(lv);
			bgLayout.startAnimation(outAlphaAnimation);
		}
	}
	
	private void autoDimiss(){
		// Checked again because, by the time the fade ends, the dialog may already be closed or
		// the Activity finishing.
		if(dialog != null && dialog.isShowing() && !((Activity) context).isFinishing()){
			dialog.dismiss();
		}
	}

	/**
	 * 0 means a stored signature may be used, and 1 means the user must type the password.
	 * LoginFail sets it to 1 and show() resets it to 0.
	 */
	private int mChg = 0;
	
	private void login(){
		WUserSigInfo sigInfo = new WUserSigInfo();
		WloginLastLoginInfo info = mLoginHelper.GetLastLoginInfo();
		// The helper decides whether this account needs a password request; the account text is
		// read again for each call.
		if(mLoginHelper.IsNeedLoginWithPasswd(accountText.getText().toString(), 1L)){
			sigInfo._userPasswdSig = mLoginHelper.GetA1ByAccount(accountText.getText().toString(), 1L);
			// Example: after one failure mChg is 1, so even with a stored signature the else
			// branch sends the typed password.
			if ((info != null) && (mChg == 0) && (sigInfo._userPasswdSig != null)) {
				mLoginHelper.GetStWithPasswd(accountText.getText().toString(), 1L, "",sigInfo, 0);
				// The button stays disabled until one of the mListener callbacks enables it again,
				// which blocks a second request in flight.
				loginBtn.setClickable(false);
			}else{
				mLoginHelper.GetStWithPasswd(accountText.getText().toString(), 1L, passText.getText().toString(),sigInfo, 0);
				loginBtn.setClickable(false);
			}
			
		}else{
			// The result of this request arrives in OnGetStWithoutPasswd.
			mLoginHelper.GetStWithoutPasswd(accountText.getText().toString(), 1L, 1L, sigInfo, 0);
			loginBtn.setClickable(false);
		}
	}
	
	public void LoginSucess(String uin, WUserSigInfo userSigInfo){
		WloginSimpleInfo info = new WloginSimpleInfo();
		mLoginHelper.GetBasicUserInfo(uin, info);//获取用户信息
		//要登录成功了才能获取到用户信息
		L.i(">>> login success ");
		byte[] byteskey = userSigInfo._sKey;
        // Turns the session key bytes into a String using the platform default charset, and
        // assumes _sKey is non-null.
        String strskey = new String(byteskey);
        if(listener != null){
        	listener.loginSuccess(uin, strskey);
        }
		// Runs after the listener, so the listener is called while the dialog is still showing.
		dimiss();
	}
	
	public void LoginFail(String uin, int ret) {
		// Clears the password and enables the button again so the user can retry. The retry sends
		// the typed password, not the stored signature again.
		mChg = 1;
		passText.setText("");
		loginBtn.setClickable(true);
		WloginSimpleInfo info = new WloginSimpleInfo();
		mLoginHelper.GetBasicUserInfo(uin, info);//获取用户信息
		L.i("response >> " + mLoginHelper.GetLastErrMsg().getMessage());
		ToastUtil.showMessage(context, context.getString(RP.string(context, "hucn_tenpay_login_fail")));
	}
	
	/**
	 * Each result callback first enables the login button again, then sends ret 0 to LoginSucess
	 * and other codes to LoginFail.
	 */
	WtloginListener mListener = new WtloginListener() {
		  public void OnInit(int paramInt) {
		  }

		  public void OnCheckPictureAndGetSt(String uin, byte[] picData, WUserSigInfo sig, int ret) {
			  util.LOGD("OnCheckPictureAndGetSt:" + ret);
			  loginBtn.setClickable(true);
			  if (ret == 0) {
				  LoginSucess(uin, sig);
			  } else if (2 != ret){
				  LoginFail(uin, ret);
			  }
		  }

		  public void OnRefreshPictureData(String uin, byte[] picData, int ret) {
			  loginBtn.setClickable(true);
		      util.LOGD("OnRefreshPictureData:" + ret);
		  }

		  public void OnGetStWithPasswd(String uin, long imAppid, int secretVersion, long APPID, String oldPasd, WUserSigInfo sig, int ret) {
			  util.LOGD("OnGetStWithPasswd:" + ret);
			  loginBtn.setClickable(true);
			  if (ret == 0) {
				  LoginSucess(uin, sig);
			  } else if (2 != ret){
				  LoginFail(uin, ret);
			  }
		  }

		  public void OnGetStWithoutPasswd(String uin, long imAppid, long APPID, int secretVersion,
		      long subAppid, WUserSigInfo sig, int ret)
		  {
			 loginBtn.setClickable(true);
		    if (ret == 0)
		    {
		    	LoginSucess(uin, sig);
		    }
		    else
		    {
		    	// Unlike the two callbacks above, every non-zero code here goes to LoginFail, with
		    	// no exception for 2.
		    	LoginFail(uin, ret);
		    }
		  }

		  public void OnRequestTransport(String uin, long wAppId, long wSubAppId, TransReqContext context, int ret)
		  {
		    // Writes the transport body both through the helper's logger and to Logcat at error
		    // level.
		    util.LOGD(util.buf_to_string(context._body));
		    Log.e("util.LOGD", util.buf_to_string(context._body));
		  }
	};
	
	private LoginListener listener;

	@Override
	public void onClick(View view) {
		if(isValid()){
			// login() runs only when both fields are non-empty.
			login();
		}
	}
	
	private boolean isValid(){
		if(TextUtils.isEmpty(accountText.getText().toString())){
			// The message is the field's name followed by a shared suffix resource.
			String msg = context.getString(RP.string(context, "hucn_account")) + context.getString(RP.string(context, "hucn_recharge_no_null"));
			ToastUtil.showMessage(context, msg);
			return false;
		}
		
		// The password is required even when a stored signature will be used; the placeholder from
		// initValues satisfies this check.
		if(TextUtils.isEmpty(passText.getText().toString())){
			String msg = context.getString(RP.string(context, "hucn_password")) + context.getString(RP.string(context, "hucn_recharge_no_null"));
			ToastUtil.showMessage(context, msg);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Receives the account passed back by the helper and the session key as a String.
	 */
	public interface LoginListener{
		void loginSuccess(String acount, String sKey);
	}
	
}
