/*
 * Holds the process-wide signed-in user, session id, app config and a BaseService. Init installs
 * the holder and getInstance reads it. Each account, password, message, gift and card request
 * becomes one call on that service, and the call is made only after a fresh ResponseHandler has
 * been installed on the service. The handler checks the network once, can show a loading dialog,
 * and passes start, success, failure and finish on to the caller's AjaxCallBack. Login and
 * register store the returned user through saveUserInfo, which also sets the cc on the HTTP
 * manager. destroy clears the user, session and config, and the static instance.
 */
package cn.selrilor.common.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.db.UserDBUtils;
import cn.selrilor.common.exc.EdgException;
import cn.selrilor.common.model.AppConfig;
import cn.selrilor.common.model.AuthForm;
import cn.selrilor.common.model.BindMobileForm;
import cn.selrilor.common.model.LoginResponse;
import cn.selrilor.common.model.PasswordProtectionForm;
import cn.selrilor.common.model.ResetPasswordByBindMobileForm;
import cn.selrilor.common.model.User;
import cn.selrilor.common.model.domain.SDK_PopAdv;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.net.HttpManager;
import cn.selrilor.common.net.NetWorkHelper;
import cn.selrilor.common.net.core.AjaxParams;
import cn.selrilor.common.net.core.AsyncHttpResponseHandler;
import cn.selrilor.common.utils.AppHelper;
import cn.selrilor.common.utils.DialogUtils;
import cn.selrilor.common.utils.HucnEncrypt;
import cn.selrilor.common.utils.HucnHandler;
import cn.selrilor.common.utils.JsonUtil;
import cn.selrilor.common.utils.L;
import cn.selrilor.common.utils.ToastUtil;
import cn.selrilor.common.view.PopLayout;
import cn.selrilor.sdk.BaseService;

import java.io.File;
import java.io.FileNotFoundException;

public class HucnDataCenter {

    /**
     * Set only by Init and cleared by destroy; getInstance returns null before Init and after
     * destroy.
     */
    protected static HucnDataCenter instance;

    protected HucnDataCenter() {
    }

    /**
     * Replaces any earlier instance without clearing that instance's fields.
     */
    public static void Init(HucnDataCenter center) {
        instance = center;
    }

    public static HucnDataCenter getInstance() {
        return instance;
    }

    protected AppConfig appConfig;

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * Signed in means loginUser is set. Both login methods and register set it, and destroy clears
     * it.
     */
    public boolean isLogin() {
        if (null != loginUser) {
            return true;
        }
        return false;
    }

    protected User loginUser;

    public User getLoginUser() {
        return loginUser;
    }

    protected String sessionId;

    /**
     * A null session id is only logged as a warning; callers still receive null.
     */
    public String getSessionId() {
        if (sessionId == null) {
            Log.w("HUCNSdk", ">>>sessionId is null");
        }
        return sessionId;
    }

    protected BaseService sv;

    public BaseService getService() {
        return sv;
    }

    public void setIRecharge(IRecharge i) {
        this.iRecharge = i;
    }

    public IRecharge getIRecharge() {
        return iRecharge;
    }

    /**
     * Supplies extra information for a recharge amount; it stays null until setIRecharge is
     * called.
     */
    private IRecharge iRecharge;

    /**
     * After this, getInstance returns null until Init runs again. The service and the recharge
     * hook are not cleared.
     */
    public void destroy() {
        loginUser = null;
        sessionId = null;
        appConfig = null;
        instance = null;
    }

    /**
     * Builds an AuthForm and asks the service to log in. When a LoginResponse with user info
     * arrives, the user is saved and callback.doSuccess runs; any other result only shows a toast.
     * If the service throws EdgException, the exception is printed and the callback never fires.
     */
    public void login(final Context context, String username, final String password,
            final boolean save, final IUser callback) {
        AuthForm authForm = new AuthForm();
        authForm.setName(username);
        authForm.setPassword(password);

        // The handler is installed before sv.login so the reply reaches it; true, true turns on
        // the loading dialog and error toasts.
        sv.setResponseHandler(new ResponseHandler(context, new AjaxCallBack() {

            @Override
            public <T> void updateView(T t) {
                if (t instanceof LoginResponse) {
                    LoginResponse loginResponse = (LoginResponse) t;
                    if (loginResponse.getUserInfo() != null) {
                        if (save) {
                            loginUser = saveUserInfo(context, loginResponse, password);
                        } else {
                            // An empty password still writes the user to the database. For
                            // example, with cc "ab" the stored password is the encoding of "ab_",
                            // and recommend is not set because the trimmed password is empty.
                            loginUser = saveUserInfo(context, loginResponse, "");
                        }
                        callback.doSuccess(loginResponse);
                    } else {
                        ToastUtil.showMessage(context, "登录失败，返回用户信息错误！");
                    }
                } else {
                    ToastUtil.showMessage(context, "登录失败，返回用户信息错误！");
                }
            }
        }, true, true));
        try {
            sv.login(authForm);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any LoginResponse reaches iUser.doSuccess, even one that carries no user info. In that case
     * saveUserInfo returns null and loginUser becomes null.
     */
    public void register(final Context context, String account, final String password,
            final IUser iUser) {
        AuthForm authForm = new AuthForm();
        authForm.setName(account);
        authForm.setPassword(password);
        sv.setResponseHandler(new ResponseHandler(context, new AjaxCallBack() {

            @Override
            public <T> void updateView(T t) {
                super.updateView(t);
                if (t instanceof LoginResponse) {
                    LoginResponse loginResponse = (LoginResponse) t;
                    loginUser = saveUserInfo(context, loginResponse, password);
                    iUser.doSuccess(loginResponse);
                } else {
                    ToastUtil.showMessage(context, "注册失败，返回用户信息错误！");
                }
            }
        }, true, true));
        try {
            sv.regist(authForm);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    /**
     * No loading dialog and no toast: a failure is only logged, and a missing network gives no
     * message at all.
     */
    public void checkAccount(Context context, String account, AjaxCallBack callBack) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, false, false));
        try {
            sv.verifyUserName(account);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    /**
     * There is no dialog; showToast decides whether failures and a missing network are shown as
     * toasts or only logged.
     */
    public void getAccounts(Context context, int page, AjaxCallBack callBack, boolean showToast) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, false, showToast));
        try {
            sv.getAccountsOfImei(page);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    /**
     * This request and each one down to resetPasswordByImei, and also getGameCard, uses a handler
     * with both the loading dialog and error toasts turned on. They differ only in the service
     * call they make.
     */
    public void getPasswordProtection(Context context, AjaxCallBack callBack, String key) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, true, true));
        try {
            sv.getPasswordProtection(key);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    public void setPasswordProtection(Context context, AjaxCallBack callBack,
            PasswordProtectionForm protect) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, true, true));
        try {
            sv.setPasswordProtection(protect);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    public void getSMSVerifyCode(Context context, AjaxCallBack callBack, String mobile, int vtype) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, true, true));
        try {
            sv.getSMSVerifyCode(mobile, vtype);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    public void verifyUser(Context context, AjaxCallBack callBack, AuthForm authForm) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, true, true));
        try {
            sv.verify(authForm);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    public void bindMobileNumber(Context context, AjaxCallBack callBack, BindMobileForm bindMobileForm) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, true, true));
        try {
            sv.bindMobileNumber(bindMobileForm);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    public void verifyMobile(Context context, AjaxCallBack callBack,
            ResetPasswordByBindMobileForm mobileForm) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, true, true));
        try {
            sv.verifyMobile(mobileForm);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    public void verifySMSVerifyCode(Context context, AjaxCallBack callBack, String verifyCode) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, true, true));
        try {
            sv.verifySMSVerifyCode(verifyCode);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    public void verifyPasswordProtection(Context context, AjaxCallBack callBack, PasswordProtectionForm protect) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, true, true));
        try {
            sv.verifyPasswordProtection(protect);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    public void resetPasswordByMobileVerifyCode(Context context, AjaxCallBack callBack,
            ResetPasswordByBindMobileForm smsVerifyCodeForm) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, true, true));
        try {
            sv.resetPasswordByMobileVerifyCode(smsVerifyCodeForm);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    public void resetPasswordByPassword(Context context, AjaxCallBack callBack, AuthForm authForm, String newPassword) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, true, true));
        try {
            sv.resetPasswordByPassword(authForm, newPassword);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    public void resetPasswordByProtection(Context context, AjaxCallBack callBack,
            PasswordProtectionForm protect) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, true, true));
        try {
            sv.resetPasswordByProtection(protect);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    public void resetPasswordByImei(Context context, AjaxCallBack callBack, AuthForm authForm) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, true, true));
        try {
            sv.resetPasswordByImei(authForm);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog flag controls the loading dialog; errors are always toasted on the main thread.
     */
    public void getListMessages(Context context, AjaxCallBack callBack, int page, int pageSize,
            boolean dialog) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, dialog, true));
        try {
            sv.getListMessage(page, pageSize);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    public void getDialogMessages(Context context, AjaxCallBack callBack, long touid, int page,
            int pageSize, boolean dialog) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, dialog, true));
        try {
            sv.getDialogMessage(touid, page, pageSize);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    /**
     * No loading dialog is shown, but errors are toasted.
     */
    public void sendMessage(Context context, AjaxCallBack callBack, long takeUser, String content,
            int source) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, false, true));
        try {
            sv.sendMessage(takeUser, content, source);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    public void getUnReadMessage(Context context, AjaxCallBack callBack, long tuid) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, false, true));
        try {
            sv.getUnReadMessage(tuid);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null callback means the reply is ignored. The handler checks for null before every
     * callback use, so only errors or a missing network appear, as a toast.
     */
    public void deleteMessageById(Context context, int id) {
        sv.setResponseHandler(new ResponseHandler(context, null, false, true));
        try {
            sv.deleteMessageById(id);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    public void deleteDialogMessage(Context context, int id) {
        sv.setResponseHandler(new ResponseHandler(context, null, false, true));
        try {
            sv.deleteDialogMessage(id);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller's handler is installed as it is, so none of ResponseHandler's network check,
     * dialog or toasts apply.
     */
    public void upload(Context context, final File file, AsyncHttpResponseHandler handler) {
        AjaxParams params = new AjaxParams();
        try {
            // If the file cannot be attached, the handler hears of it as a failure and no request
            // is sent.
            params.put("file", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            handler.onFailure(0, e.getMessage());
            return;
        }
        sv.setResponseHandler(handler);
        try {
            sv.upload(params);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    public void getGiftsByGameId(Context context, AjaxCallBack callBack, int gameId, int page,
            int pageSize, boolean showDialog) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, showDialog, true));
        try {
            sv.getGiftByGameId(gameId, page, pageSize);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    public void getGameCard(Context context, AjaxCallBack callBack, int app, int server, int type) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, true, true));
        try {
            sv.getGameCardResponse(app, server, type);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a JSON login result and returns the parsed response, which may be null. The user is
     * saved with a null password, so no database write happens and recommend is not set, but the
     * cc on the HTTP manager is still set. loginUser changes only when the response carries user
     * info; otherwise any earlier sign-in is kept.
     */
    public LoginResponse login(Context context, String data) {
        LoginResponse response = JsonUtil.read2Object(data, LoginResponse.class);
        // A result page with no sign-in in it gives no response, which the caller reports.
        User u = null == response ? null : saveUserInfo(context, response, null);
        if (null != u) {
            this.loginUser = u;
        }
        return response;
    }

    /**
     * Copies cc and user id from the response onto its user. With a non-null password, the stored
     * password is the HucnEncrypt("sign") encoding of cc + "_" + password; for example, cc "9a"
     * and password "pw" encode "9a_pw". The user is then deleted and saved again, and a non-blank
     * password also sets recommend to 1. Returns the user, or null when the response has none, and
     * in that case the HTTP manager's cc is left unchanged.
     */
    public User saveUserInfo(Context context, LoginResponse response, String password) {
        User user = response.getUserInfo();
        if (null != user) {
            user.setCc(response.getCc());
            user.setUserId(response.getUserId());
            if (null != password) {
                if (password.trim().length() > 0) {
                    user.setRecommend(1);
                }
                String pass = response.getCc() + "_" + password;
                pass = new HucnEncrypt("sign").getEncodeString(pass);
                user.setPassword(pass);
                UserDBUtils.deleteUser(context, user);
                UserDBUtils.saveUser(context, user);
            }
            HttpManager.getInstance().setCc(response.getCc());
        } else {
            Log.e("HUCNSDK", "LoginResponse's user is null");
        }

        return user;
    }

    public interface IUser {
        public void doSuccess(LoginResponse response);
    }

    public interface IRecharge {
        public String getExtraInfo(double amount);
    }

    /**
     * A non-static inner class, so each handler keeps a reference to its data center. It links the
     * HTTP layer to an optional AjaxCallBack, and every use of callBack is null-checked.
     */
    public class ResponseHandler extends AsyncHttpResponseHandler {

        private boolean showDialog;
        private Dialog loadDialog = null;
        private AjaxCallBack callBack;
        private boolean showErrorToast;
        private Context context;
        private boolean isNetworkUnavailable;

        public ResponseHandler(final Context context, final AjaxCallBack callBack,
                boolean showDialog, boolean showErrorToast) {
            this.context = context;
            this.callBack = callBack;
            this.showDialog = showDialog;
            this.showErrorToast = showErrorToast;
            // The network is checked once, here, and not when the request is sent.
            // isNetworkUnavailable turns true only when no network is available, and isCancle
            // reports that value.
            if (!NetWorkHelper.isNetworkAvailable(context)) {
                isNetworkUnavailable = true;
            }
        }

        /**
         * Reports the network state recorded in the constructor, not the current state.
         */
        @Override
        public boolean isCancle() {
            return isNetworkUnavailable;
        }

        /**
         * With no network, neither the dialog nor callBack.onStart runs, and a toast appears only
         * if showErrorToast is set. The dialog is created only on the main thread, where views may
         * be shown; on any other thread it is skipped.
         */
        @Override
        public void onStart() {
            super.onStart();
            if (!isNetworkUnavailable) {
                if (showDialog) {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        loadDialog = DialogUtils.showLoadingDialog(context);
                    }
                }
                if (null != callBack) {
                    callBack.onStart();
                }
            } else if (showErrorToast) {
                ToastUtil.showMessage(context, "无法连接到网络请检查网络配置");
            }
        }

        @Override
        public <T> void onSuccess(T content) {
            super.onSuccess(content);
            if (null != callBack) {
                callBack.updateView(content);
            }
        }

        /**
         * The callback hears of the failure first. A toast then appears only when showErrorToast
         * is set and this runs on the main thread; otherwise the status code and message are
         * logged.
         */
        @Override
        public void onFailure(int statusCode, String content) {
            super.onFailure(statusCode, content);
            if (null != callBack) {
                callBack.onFailure(content);
            }
            if (showErrorToast && Looper.myLooper() == Looper.getMainLooper()) {
                ToastUtil.showMessage(context, content);
            } else {
                Log.e("hucn", statusCode + ":" + content);
            }
        }

        /**
         * The dialog is dismissed only if it was created and is still showing; callBack.onFinish
         * runs whenever a callback exists.
         */
        @Override
        public void onFinish() {
            super.onFinish();
            if (null != loadDialog && showDialog && loadDialog.isShowing()) {
                L.i(">>> dismiss loading dialog");
                loadDialog.dismiss();
            }
            if (null != callBack) {
                callBack.onFinish();
            }
        }
    }

    /**
     * Passes two tasks to AppHelper.doInThreadForMain, together with 0. One task builds a
     * PopLayout for the ad and shows it with the listener and time; the other downloads the ad
     * image through ImageLoader.
     */
    @SuppressLint("HandlerLeak")
    public void showPopAds(final Activity activity, final SDK_PopAdv adv,
            final PopLayout.IDismissListener listener, final long time) {

        AppHelper.doInThreadForMain(activity, new Runnable() {
            @Override
            public void run() {
                PopLayout popLayout = new PopLayout(activity, adv);
                popLayout.show(listener, time);
            }
        }, new Runnable() {

            @Override
            public void run() {
                ImageLoader.getInstance(activity).download(activity, adv.getImageUrl());
            }
        }, 0);
    }
    
    /**
     * Message 0 schedules message 2 after 4000 ms. Message 1 marks initialisation as done and
     * closes any loading dialog. Message 2 shows the dialog only if initialisation is not done and
     * the activity is still open. For example, if 1 arrives 3 s after 0, the delayed 2 finds
     * isInit true and shows nothing; if 1 arrives after 5 s, the dialog appears at 4 s and closes
     * at 5 s.
     */
    public class InitHandler extends HucnHandler {

        private Activity context;
        private boolean isInit;
        private Dialog loadingDialog;

        public InitHandler(Activity context) {
            this.context = context;
        }

        @Override
        protected void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    sendEmptyMessageDelayed(2, 4000);
                    break;
                case 1:
                    isInit = true;
                    if (null != loadingDialog && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                case 2:
                    // Showing a dialog on an activity that is finishing fails because its window
                    // is going away, so that case is skipped.
                    if (!isInit && !context.isFinishing()) {
                        loadingDialog = DialogUtils.showLoadingDialog(context);
                    }
                    break;
                default:
                    break;
            }
        }

    }
}
