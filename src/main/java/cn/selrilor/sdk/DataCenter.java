/*
 * Runs the SDK's client flow as a singleton. init sends device info to the server. On an AppConfig
 * reply it shows any queued pop-up ads one after another, then tries a silent login for the last
 * stored user, or else opens the login page. Each server call first installs its own
 * ResponseHandler on the shared service sv and then sends the request. The flags isIniting,
 * logining, autoLogin, isLogin and showAd are shared across these steps and keep login() from
 * running again while one is active. The class also throttles and schedules push polling through
 * alarms, drops repeated push data by stored MD5 digests, and forwards game events (server login,
 * level, nickname, recharge, exit) to the server.
 */
package cn.selrilor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.constans.HucnConfig;
import cn.selrilor.common.controller.HucnCallback;
import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.db.UserDBUtils;
import cn.selrilor.common.exc.EdgException;
import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.model.AppConfig;
import cn.selrilor.common.model.HeartPackage;
import cn.selrilor.common.model.LoginResponse;
import cn.selrilor.common.model.MobileInfo;
import cn.selrilor.common.model.PopAdvResponse;
import cn.selrilor.common.model.PushData;
import cn.selrilor.common.model.RechargeForm;
import cn.selrilor.common.model.User;
import cn.selrilor.common.model.domain.SDK_PopAdv;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.net.HttpManager;
import cn.selrilor.common.net.NetWorkHelper;
import cn.selrilor.common.ui.LoginFragment;
import cn.selrilor.common.utils.AlarmUtils;
import cn.selrilor.common.utils.AppHelper;
import cn.selrilor.common.utils.DialogUtils;
import cn.selrilor.common.utils.HucnEncrypt;
import cn.selrilor.common.utils.HucnHandler;
import cn.selrilor.common.utils.HucnPreference;
import cn.selrilor.common.utils.HucnValidate;
import cn.selrilor.common.utils.L;
import cn.selrilor.common.utils.MD5;
import cn.selrilor.common.utils.MobileInfoHelper;
import cn.selrilor.common.utils.ReflexHelper;
import cn.selrilor.common.utils.ToastUtil;
import cn.selrilor.common.view.HucnDialog;
import cn.selrilor.common.view.PopLayout;

public class DataCenter extends HucnDataCenter {
    /**
     * Set true by autoLogin(Context, User, AjaxCallBack) before the silent request and set back to
     * false in the auto-login onFinish; the listener's LoginSuccess fires only while it is still
     * true.
     */
    protected boolean isLogin; //通过初始化或者自动登录是否登录成功
    /**
     * True from the moment the auto-login dialog is shown until the request finishes or the user
     * cancels; login() returns early while it is set.
     */
    protected boolean autoLogin;
    protected boolean isIniting; //初始化正在进行中
    public boolean logining; //登录正在进行中
    /**
     * True while a chain of pop-up ads is on screen; login() does nothing meanwhile.
     */
    private boolean showAd;
    /**
     * Filled by getNextPopAdv when the head of the ad list has type 3; showPreAdv shows it after a
     * successful auto-login and then clears it.
     */
    private SDK_PopAdv ad; //挂在登录之前显示的广告(如果存在的话)
    private PopAdvResponse exitAd; //退出广告
    /**
     * Reached only through getInstance, which passes the new object to Init.
     */
    private DataCenter() {
        sv = new SdkService();
    }

    /**
     * The instance lives in the base class. The first call sets URLs.SERVER, unless an address was
     * set before, before the constructor creates SdkService.
     */
    public static DataCenter getInstance() {
        if(HucnDataCenter.getInstance() == null) {
            if (TextUtils.isEmpty(URLs.SERVER)) URLs.SERVER = "https://server.example";
            Init(new DataCenter());
        }
        return (DataCenter)HucnDataCenter.getInstance();
    }



    /***
     *
     * @param context
     * @param login 用于是否显示广告之后由框架这边控制是否乐意弹出登录界面
     */
    void init(final Activity context, final boolean login) {
        // A second call while a request is in flight is ignored; the flag is cleared only in
        // onFinish.
        if(isIniting) return;
        // Without a network, the settings dialog is shown and isIniting stays false, so a later
        // call can try again.
        if (!NetWorkHelper.isNetworkAvailable(context)) {
            DialogUtils.showSettingNetWorkDialog(context);
            return;
        }
        isIniting = true;
        //界面显示动画
        final HucnHandler handler = new InitHandler(context);
        MobileInfo info = MobileInfoHelper.getMobileInfo(context,(byte) 0);
        // The session id is built from the parameter string of the device info fields and set on
        // HttpManager before the request is sent.
        sessionId = MobileInfoHelper.getSdkSessionId(ReflexHelper.getFiledsInfo(info).getParamString());
        Log.i("HUCNSdk","SV_"+info.getSDKVersion()+"_AC_"+info.getApkVersionCode()+"_CD_"+info.getChannelId());
        HttpManager.getInstance().setSessionId(sessionId);
        // The handler must be installed before sv.init, because that request's reply is delivered
        // through it.
        sv.setResponseHandler(new ResponseHandler(context, new AjaxCallBack() {

            @Override
            public <T> void updateView(T t) {
                // Only an AppConfig reply counts as success. It is stored first, because
                // initSuccess, the ad chain and auto-login all read appConfig; then the push
                // service starts and the exit ad is queried.
                if (t instanceof AppConfig) {
                    appConfig = (AppConfig) t;
                    initSuccess(context,login);
                    startPushService(context);
                    queryExitAd(context);
                } else {
                    ToastUtil.showMessage(context, "初始化失败");
                }
            }

            public void onFailure(String msg) {
                super.onFailure(msg);
                // An empty server message, or one longer than 50 characters, is replaced by the
                // generic failure text.
                if(TextUtils.isEmpty(msg)||msg.length()>50) msg = "初始化失败";
                DialogUtils.showInitFailDialog(context, msg);
            }

            public void onFinish() {
                super.onFinish();
                isIniting = false;
                // 取消掉动画
                handler.sendEmptyMessage(1);
            }
        }, false,false));

        try {
            // An EdgException is only printed, not rethrown.
            sv.init(info);
        } catch (EdgException e) {
            e.printStackTrace();
        }
        // Message 0 is sent after the request call returns; onFinish later sends 1.
        handler.sendEmptyMessage(0);

    }

    /**
     * 第一步初始化完成后进行调用来实现autoLogin
     *
     * @param context
     */
    void login(final Activity context) {
        L.i("isLogin="+isLogin+",isInit="+isIniting+",autoLogin="+autoLogin+" showAd="+showAd);
        // Returns while any one of the four states is active, so taps during init, ad display or a
        // pending auto-login have no effect.
        if (isLogin || isIniting || autoLogin || showAd) return;
        if (appConfig != null) {
            if (!logining) { // 避免重复点击登录界面
                go2Login(context);
            } else {
                L.i(">>>>is logining");
            }
        } else {
            // With no config yet, init runs with login=true, so the login page can open once the
            // ads and auto-login are done.
            init(context, true);
        }

    }

    /**
     * Takes ads from the front of appConfig's list and removes them as it goes; appConfig must be
     * non-null. A type 3 head is moved into ad, and the entry after it is returned. Example:
     * [type3 A, type1 B, type2 C] gives ad=A, returns B and leaves [C]; [type3 A] alone gives ad=A
     * and returns null.
     */
    private SDK_PopAdv getNextPopAdv() {
        SDK_PopAdv temp = null;
        if (appConfig.getPopAdvList() != null && appConfig.getPopAdvList().size() > 0) {
            if (appConfig.getPopAdvList().get(0).getType() == 3) {
                ad = appConfig.getPopAdvList().get(0);
                appConfig.getPopAdvList().remove(0);
            }
            if (appConfig.getPopAdvList().size() > 0) {
                temp = appConfig.getPopAdvList().get(0);
                appConfig.getPopAdvList().remove(0);
            }
        }
        return temp;
    }

    public PopAdvResponse getExitAd() {
        return exitAd;
    }

    /**
     * Recursive: each dismissal shows the next ad. When the list runs out, showAd is cleared and
     * the flow goes on to auto-login. The back key opens the exit dialog.
     */
    private void showPopAds(final Activity context, final boolean login) {
        SDK_PopAdv ad = getNextPopAdv();
        if (ad != null) {
            showAd = true;
            showPopAds(context, ad, new PopLayout.IDismissListener() {
                @Override
                public boolean onKeyBack() {
                    showExitDialog(context);
                    return false;
                }

                @Override
                public void onDismiss() {
                    showPopAds(context, login);
                }
            }, 100);
        } else {
            showAd = false;
            autoLogin(context, login);
        }
    }

    /**
     * Shows the stored type 3 ad once, with no dismiss listener, then drops it so it is not shown
     * again.
     */
    public void showPreAdv(Activity activity) {
        if (ad != null) {
            showPopAds(activity, ad, null, 2000);
            ad = null;
        }
    }

    /**
     * 请求初始化成功后调用或不需要发起初始化请求时使用 ，login=true显示登录,false 不显示
     *
     */
    private void initSuccess(final Activity context, final boolean login) {
        // If the activity is already finishing, neither ads nor login are shown.
        if (context.isFinishing()) return;
        L.i("DataCenter>>>initSuccess");
        if (appConfig.getPopAdvList() != null && appConfig.getPopAdvList().size() > 0) { //自动弹出广告
            showPopAds(context, login);
        } else {
            autoLogin(context, login);
        }
    }

    /**
     * With a stored user, shows the auto-login dialog and waits 3000 ms before sending the
     * request, which gives the user time to cancel. Without a stored user, it opens the login page
     * only when login is true and the page is not already open.
     */
    private void autoLogin(final Activity context, final boolean login) {
        final User user = UserDBUtils.getLastUser(context);
        if (user != null) { // check autologin
            autoLogin = true; // 显示自动登录
            final HucnDialog dialog = initAutoLoginDialog(context, user);
            final HucnHandler handler = new HucnHandler(){

                @Override
                protected void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // The dialog's cancel paths set recommend to 0; that value marks the user's
                    // cancel, both here and in the callbacks below.
                    if (user.getRecommend() == 0) { // 用户中途取消
                        isLogin = false;
                        return;
                    }
                    autoLogin(context, user, new AjaxCallBack() {
                        @Override
                        public <T> void updateView(T t) {
                            super.updateView(t);
                            // If the user cancels while the request is running, the reply is
                            // ignored.
                            if (user.getRecommend() == 0) return;
                            if (t instanceof LoginResponse) {
                                LoginResponse vo = (LoginResponse) t;
                                //截获登录api中返回的userinfo结果
                                if (vo.getUserInfo() != null) {
                                    //自登录用户不进行激活码保存
                                    loginUser = saveUserInfo(context, (LoginResponse) t, null);
                                    ToastUtil.showAnimationToast(context,HucnString.Lang("{0},欢迎您回来！",vo.getUserInfo().getName()));

                                    // isLogin is still true here unless an earlier finish reset
                                    // it, so the listener gets the user id, sign and timestamp as
                                    // strings.
                                    if (HUCNSdk.getInstance().getSdkListener() != null && isLogin)
                                        HUCNSdk.getInstance().getSdkListener().LoginSuccess(
                                                vo.getUserId() + "",
                                                vo.getSign(),
                                                vo.getTimestamp() + "");

                                    showPreAdv(context);
                                }
                                vo = null;
                            }
                        }
                        @Override
                        public void onFinish() {
                            super.onFinish();
                            // The dialog is closed on success and failure alike.
                            if (dialog.isShowing()) dialog.dismiss();
                            autoLogin = false;
                            // when cancle login or login failure after dismiss ad
                            if (user.getRecommend()!=0 && loginUser == null && login && !logining && !context.isFinishing()) {
                                go2Login(context);
                            }
                            isLogin = false; // if has loaded data ,this field must change to false
                            L.i("autoLogin and null=user?" + (loginUser == null));
                        }

                    });

                }
            };

            handler.sendEmptyMessageDelayed(0, 3000); // 显示autologin 指定时间
        } else if (login  && !logining) {
            go2Login(context);
        }
    }

    /**
     * Clears and then nulls the ad list, so queued ads no longer appear once the login page is
     * open; without a config it does nothing.
     */
    private void recycleAd() {
        if (appConfig == null) return;
        if (appConfig.getPopAdvList() != null) appConfig.getPopAdvList().clear();
        appConfig.setPopAdvList(null);
    }

    /**
     * Only clears logining, so a later login() call can open the page again.
     */
    public void cancleLogin() {
        logining = false;
    }

    /**
     * 打开登录显示界面
     *
     * @param context
     */
    private void go2Login(Context context) {
        // Ads are discarded and logining is set before the page opens, so repeated calls from
        // login() and autoLogin skip it.
        recycleAd();
        logining = true;
        Bundle bundle = new Bundle();
        bundle.putBoolean("SOFT_INPUT_ADJUST_PAN",true);
        PageManager.go2Activity(context, bundle, LoginFragment.TAG);
    }

    /**
     * Clears the auto-login state and opens the login page unless it is already open.
     */
    private void cancleAutoLogin(Context context) {
        autoLogin = false; // 不让显示动画
        loginUser = null;
        if (!logining) go2Login(context);
    }

    /**
     * Both the dialog's click and its cancel mark the user with recommend 0 and switch to the
     * manual login page.
     */
    private HucnDialog initAutoLoginDialog(final Activity context,
                                           final User user) {
        return DialogUtils.showAutoLoginDialog(context, user.getName(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        user.setRecommend(0);
                        cancleAutoLogin(context);
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        user.setRecommend(0);
                        cancleAutoLogin(context);
                        L.i("cancle show dialog and cancle autoLogin");
                    }
                });
    }

    private void showExitDialog(Context context) {
        // On confirm, the listener's exitApp is called if one is set, and then the app's own
        // process is killed.
        DialogUtils.showExitDialog(context, new HucnCallback() {
            @Override
            public <T> void doSomeThing(T t) {
                if (HUCNSdk.getInstance().getSdkListener() != null)
                    HUCNSdk.getInstance().getSdkListener().exitApp();
                //关闭当前程序
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    /**
     * 处理心跳包中的动作
     *
     * @param context
     * @return
     */
    HeartPackage sendHeartbeatPackage(Context context) {
        try {
            // Returns the pulled heartbeat data, or null if the pull throws EdgException.
            return ((SdkService)sv).pull();
        } catch (EdgException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The stored password is decoded with HucnEncrypt("sign") and cut at the first underscore; for
     * example, a decoded "abc_123" sends "abc".
     */
    void autoLogin(Context context, User user, AjaxCallBack callBack) {
        // Set before the checks, so the early-failure paths below still hand control to the
        // callback's onFinish.
        isLogin = true; // 静默登录服务器
        sv.setResponseHandler(new ResponseHandler(context, callBack, false,true));
        String pass = user.getPassword();
        if(HucnValidate.isEmpty(pass)) {
            // Nothing stored to log in with: report failure and finish at once.
            callBack.onFailure("");
            callBack.onFinish();
            return;
        }
        pass = (new HucnEncrypt("sign")).getDecodeString(pass);
        if(HucnValidate.isEmpty(pass)) {
            callBack.onFailure("");
            callBack.onFinish();
            return;
        }
        pass = pass.substring(0,pass.indexOf("_"));
        try {
            ((SdkService)sv).autoLogin(pass);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    /**
     * The server's reply goes to callBack; the level, nickname and recharge notices below pass a
     * null callback and only send.
     */
    void loginServer(Context context, int serverId, AjaxCallBack callBack) {
        sv.setResponseHandler(new ResponseHandler(context, callBack, false,false));
        try {
            ((SdkService)sv).notifyGameLogin(serverId);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    void updateLevel(Context context, int serverId, int level) {
        sv.setResponseHandler(new ResponseHandler(context, null, false,false));
        try {
            ((SdkService)sv).notifyUpdateLevel(serverId, level);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    void updateNickName(Context context, int serverId, String name) {
        sv.setResponseHandler(new ResponseHandler(context, null, false,false));
        try {
            ((SdkService)sv).notifyUpdateNickName(serverId,name);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    void rechargeReceive(Context context, boolean success, String msg) {
        sv.setResponseHandler(new ResponseHandler(context, null, false,false));
        try {
            ((SdkService)sv).notifyRechargeReceive(success,msg);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    /**
     * destroy runs in the exit request's onFinish, after the exit notice has completed; nothing
     * happens when sv is null.
     */
    void exitGame(final Context context) {
        try {
            if(sv != null) {
                sv.setResponseHandler(new ResponseHandler(context, new AjaxCallBack() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        DataCenter.this.destroy();
                    }
                }, false,false));
                ((SdkService)sv).notifyGameExit();
            }
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    /***
     * 定时处理推送请求或者开机请求     2小时  7200000
     *
     * @param service
     */
    void getPushData(final HUCNService service) {
        // Throttle: the request runs only if no timestamp is stored or at least PUSH_TIME has
        // passed; abs also covers a clock set back. Example: with PUSH_TIME at 7200000, a last
        // time of 1000 and a current time of 5000000 differ by less, so only the next alarm is
        // set.
        HucnPreference sp = new HucnPreference(service);
        long currentTime = System.currentTimeMillis();
        long lastPushTime = sp.getLong("PUSHTIMESTAMP", 0);
        if (lastPushTime == 0 || Math.abs(lastPushTime - currentTime) >= HucnConfig.PUSH_TIME) {
            // The timestamp is saved before the request, so a failed request still counts toward
            // the interval.
            sp.setLong("PUSHTIMESTAMP", currentTime);
        } else {
            waitForNextPush(service);
            return;
        }

        sv.setResponseHandler(new ResponseHandler(service, new AjaxCallBack() {

            public <T> void updateView(T t) {
                super.updateView(t);
                if (t instanceof PushData) {
                    PushData data = (PushData) t;
                    // A notification is shown only for push data whose digest is not yet stored
                    // under PUSHDATA.
                    if (isValidData(service, "PUSHDATA", data)) service.showNotification(data);
                }
            }

            public void onFinish() {
                super.onFinish();
                // Each completed request, successful or not, schedules the next alarm.
                waitForNextPush(service);
            }

        }, false, false));

        try {
            sv.getPushData(MobileInfoHelper.getMetaData(service, "appid"));
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    /**
     * The alarm bundle carries module=push, so HUCNReceiver starts the push service rather than
     * the heartbeat when the alarm fires.
     */
    private void waitForNextPush(Context context) {
        // 下次启动时间间隔(2小时)
        Bundle bundle = new Bundle();
        bundle.putString("module", "push");
        AlarmUtils.startAlarm(context, 1, HucnConfig.PUSH_TIME, bundle);
    }

    /**
     * Stores comma-joined MD5 digests of var.toString() under the key filter and returns false if
     * the digest is already there. Once the stored text passes 500 characters it is reset before
     * the new digest is added. Example: with 32-character digests each entry takes 33 characters,
     * so 16 entries reach 528, and the next new item leaves only itself stored.
     */
    boolean isValidData(Context context, String filter, Object var) { // 键和MD5加密内容
        HucnPreference sp = new HucnPreference(context);
        String data = MD5.encode(var.toString());
        String md5 = sp.getString(filter, "");
        if (md5.contains(data)) {
            return false;
        } else {
            if (md5.length() > 500) {
                md5 = "";
            }
            sp.setString(filter, md5 + data + ",");
            return true;
        }
    }

    /**
     * 请求获取激活码
     */
    public void getIdCode(Context context, AjaxCallBack ajaxCallBack) {
        // With no logged-in user it returns at once, and the callback is never called.
        if (loginUser == null)
            return;
        sv.setResponseHandler(new ResponseHandler(context, ajaxCallBack, false, true));
        try {
            ((SdkService)sv).getIdCode(loginUser.getUserId());
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询充值信息
     */
    public void getRechargeInfo(Context context,long gameId, AjaxCallBack ajaxCallBack) {
        sv.setResponseHandler(new ResponseHandler(context, ajaxCallBack, false, true));
        try {
            sv.rechargeInfo(gameId);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求充值
     */
    public void recharge(Context context, RechargeForm form, AjaxCallBack ajaxCallBack) {
        sv.setResponseHandler(new ResponseHandler(context, ajaxCallBack, true, true));
        try {
            sv.recharge(form);
        } catch (EdgException e) {
            e.printStackTrace();
        }
    }


    void startPushService(Context context) {
        L.i("启动服务，开始推送服务");
        Intent startIntent = new Intent(context, HUCNService.class);
        startIntent.putExtra("module", "push");
        context.startService(startIntent);
    }

    private void queryExitAd(final Activity context) {
        if(context.isFinishing()) return;
        // Any PopAdvResponse is stored as exitAd for getExitAd; if it has an image URL, the image
        // is downloaded ahead so it is cached.
        getPopData(context, 6, new AjaxCallBack() {
            @Override
            public <T> void updateView(T t) {
                super.updateView(t);
                if (t instanceof PopAdvResponse) {
                    exitAd = (PopAdvResponse) t;
                    if(exitAd.getPopAdv()!= null &&!TextUtils.isEmpty(exitAd.getPopAdv().getImageUrl())) {
                        AppHelper.doInThreadForMain(context,  null,   new Runnable() {
                            @Override
                            public void run() { //缓存退出广告
                                ImageLoader.getInstance(context).download(context,exitAd.getPopAdv().getImageUrl());
                            }
                        },0);

                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Shared by the exit-ad query; the reply for the given type goes to callBack.
     */
    void getPopData(final Context context,  int type, AjaxCallBack callBack){
        sv.setResponseHandler(new ResponseHandler(context, callBack, false,false));
        try {
            ((SdkService)sv).getPopAdv(type);
        } catch (EdgException e) {
            e.printStackTrace();
        }

    }


    @Override
    public void destroy(){
        super.destroy();
    }
}
