/*
 * A single process-wide object that the host game drives through static lifecycle hooks and public
 * instance calls. Init or Login binds the activity, listener and DataCenter. ServerLogin then
 * turns on the rest: the heartbeat, a delayed pop-up ad and the floating menu. Level and nickname
 * updates made before server login are held and sent on later heartbeats. onResume and
 * onPause/onStop switch the screen observer and the floating view on and off. GameExit clears the
 * login state, stops the heartbeat and hands the pending values to HUCNService.
 */
package cn.selrilor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.selrilor.common.constans.HucnConfig;
import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.db.AppDBUtils;
import cn.selrilor.common.db.UserDBUtils;
import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.model.PopAdvResponse;
import cn.selrilor.common.model.User;
import cn.selrilor.common.model.domain.SDK_PopAdv;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.ui.GiftsFragment;
import cn.selrilor.common.ui.MessageDetailsFragment;
import cn.selrilor.common.ui.WebFragment;
import cn.selrilor.common.utils.AppHelper;
import cn.selrilor.common.utils.HucnHandler;
import cn.selrilor.common.utils.HucnValidate;
import cn.selrilor.common.utils.L;
import cn.selrilor.common.utils.ScreenObserver;
import cn.selrilor.common.view.ExitDialog;
import cn.selrilor.common.view.HucnToastView;
import cn.selrilor.sdk.ui.AccountFragment;
import cn.selrilor.sdk.view.FloatView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Held in a static field, so the activity reference and flags carry over from one activity to the
 * next; every static hook goes through getInstance().
 */
public class HUCNSdk {

	/**
	 * Replaced by init and by every onResume; used as the context for each page launch, dialog and
	 * service start.
	 */
	private Activity mActivity;
	private DataCenter dataCenter;

	private static HUCNSdk instance;

	private FloatView floatView;
	private HUCNSDkListener sdkListener;
	/**
	 * Set true only in the ServerLogin success callback and cleared by GameExit; gates onStop, the
	 * screen observer, the floating view and every server update.
	 */
	private boolean isServerLogin;
	private HeartbeatService mService;
	/**
	 * Pending level not yet sent; reset to 0 by ServerLogin and after it is flushed.
	 */
	private int level;
	private String nickName;
	private int serverId;

	private ScreenObserver mScreenObserver;
	private ObserverListener observer = new ObserverListener();
	/**
	 * Cleared by onScreenOff and restored only by onUserPresent while logged in; showFloatView
	 * does nothing while it is false.
	 */
	private boolean isScreenOn = true;
	/**
	 * True from onResume or a successful server login until onStop; the floating view is shown
	 * only while it is set.
	 */
	private boolean isPlaying;
	private HucnToastView toastView;

	/**
	 * Handles the floating menu entries; attached once, when showFloatView first creates the float
	 * view.
	 */
	private class OnMenuClickListener implements FloatView.IClickMenu {

		@Override
		public void go2Account() {
			PageManager.go2Activity(mActivity, null, AccountFragment.TAG);
			mActivity.overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}

		@Override
		public void go2Gift() {
			Bundle bundle = new Bundle();
			// Needs a loaded app config; the long game id is narrowed to int for the bundle.
			int mGameId = (int) dataCenter.getAppConfig().getGameId();
			bundle.putInt("gameId", mGameId);
			bundle.putString("title", "礼包列表");
			PageManager.go2Activity(mActivity, bundle, GiftsFragment.TAG);
		}

		@Override
		public void go2Service() {
			User user = dataCenter.getLoginUser();
			// The uid is cc with its last 12 characters dropped. For example, "42" followed by 12
			// more characters gives 42. A prefix that is not a number throws, is caught below, and
			// no page opens.
			if (user != null && user.getCc() != null && user.getCc().length() > 12) {
				String temp = user.getCc().substring(0,
						user.getCc().length() - 12);
				try {
					Bundle _bundle = new Bundle();
					long uid = Long.parseLong(temp);
					long touid = 1;
					_bundle.putLong("touid", touid);
					_bundle.putLong("uid", uid);
					_bundle.putBoolean("showTip", true);
					_bundle.putString("url", user.getPhotoUrl());
					_bundle.putString("username", "客服");

					PageManager.go2Activity(mActivity, _bundle,
							MessageDetailsFragment.TAG);
					mActivity.overridePendingTransition(
							android.R.anim.fade_in,
							android.R.anim.fade_out);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void go2Message() {
			// Clears the unread marker set by showMessageToastView before opening the list.
			if (floatView != null) {
				floatView.hideFlagView();
			}
			
			User user = dataCenter.getLoginUser();
			// Falls back to the user id when cc has 12 characters or fewer.
			long uid = user.getUserId();
			if (user.getCc() != null && user.getCc().length() > 12) {
				String temp = user.getCc().substring(0,
						user.getCc().length() - 12);
				uid = Long.parseLong(temp);
			}
			PageManager.go2MessageListFragment(mActivity, uid);
		}

		@Override
		public void go2BBS() {
			go2Bbs();
		}

	}

	private HUCNSdk() {
		isPlaying = false; // 没有在游戏
		isScreenOn = true;// 默认屏幕
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static HUCNSdk getInstance() {
		if (instance == null) {
			instance = new HUCNSdk();
		}
		return instance;
	}

	public HUCNSDkListener getSdkListener() {
		return sdkListener;
	}

	/**
	 * Shared by Init and Login, so calling either one rebinds the listener and activity and makes
	 * sure the app and user tables exist.
	 */
	private synchronized static void init(Activity aty, HUCNSDkListener listener) {
		getInstance().sdkListener = listener;
		getInstance().mActivity = aty;
		getInstance().dataCenter = DataCenter.getInstance();
		AppDBUtils.creatAppTable(aty);
		UserDBUtils.creatUserTable(aty);
	}

	/**
	 * The screen observer is registered and the float view re-shown only after server login. The
	 * pre-ad runs only once Init or Login has set dataCenter.
	 */
	public static void onResume(Activity aty) {
		Log.d(HUCNSdk.class.getSimpleName(), ">>>hucnsdk onResume");
		getInstance().isPlaying = true;
		getInstance().mActivity = aty;
		getInstance().observer(aty);

		/**
		 * 显示头像框
		 */
		L.i("onResume>>isServerLogin="+getInstance().isServerLogin);
		if (getInstance().isServerLogin) {
			if(getInstance().floatView!=null){
				getInstance().showFloatView(10);
			}
		}
		
		if(getInstance().dataCenter!=null){
			getInstance().dataCenter.showPreAdv(aty);
		}
	}
	
	/**
	 * Pause and stop are handled the same way.
	 */
	public static void onPause(Activity activity){
		onStop(activity);
	}

	/**
	 * 不建议使用
	 * 
	 * @param aty
	 */
	@Deprecated
	public static void onStop(Activity aty) {
		// Before server login nothing below runs, so isPlaying stays as onResume left it.
		if (!getInstance().isServerLogin) {
			L.i("is not login in server");
			return;
		}
		Log.d(HUCNSdk.class.getSimpleName(), ">>>hucnsdk onPause");
		getInstance().isPlaying = false;
		getInstance().stopObserver();

		if (getInstance().dataCenter != null) {
			getInstance().dataCenter.logining = false;
		}

		/**
		 * 隐藏头像框
		 */
		if (getInstance().floatView != null) {
			getInstance().floatView.hide();
		}

		// Only when the whole app has left the foreground are the toast and float view paused too.
		if (!AppHelper.isOnForeground(aty)) {
			getInstance().runOnBackground();
		}
	}

	public void Init(Activity aty, HUCNSDkListener listener) {
		init(aty, listener);
		instance.dataCenter.init(aty, false);
	}

	public void Login(Activity aty, HUCNSDkListener listener) {
		init(aty, listener);
		instance.dataCenter.login(aty);
	}

	/**
	 * Silently does nothing unless Init or Login ran first. Pending level and nickname are cleared
	 * so values for an earlier server are not sent. On failure the error is only logged and the
	 * login flags are left unchanged.
	 */
	public void ServerLogin(int serverId) {
		if (mActivity == null) {
			return;
		}

		level = 0;
		nickName = null;
		this.serverId = serverId;
		Log.d(this.getClass().getSimpleName(), ">>>hucnsdk server login");
		dataCenter.loginServer(mActivity, serverId, new AjaxCallBack() {

			@Override
			public <T> void updateView(T t) {
				super.updateView(t);
				isPlaying = true;
				isServerLogin = true;
				startHeatBeatService();
				Log.d("HUCNSdk", ">>>hucnsdk server login success");
				getPopAdv(mActivity);
				showFloatView(2000); // 登陆成功，直接就显示
			}

			@Override
			public void onFailure(String errorMsg) {
				super.onFailure(errorMsg);
				Log.e("HUCNSDK", errorMsg);
			}
		});
	}

	public void UpdateLevel(int level) {
		UpdateLevel(serverId, level);
	}
	
	public void UpdateLevel(int serverId , int level) {
		Log.d(HUCNSdk.class.getSimpleName(), ">>>hucnsdk updateLevel:" + level
				+ "-" + isServerLogin);
		// Keeps the highest level seen as pending. For example, 5 then 3 before login leaves 5
		// pending.
		if (this.level < level) {
			this.level = level;
		}

		// Once logged in, the argument is sent, not the stored maximum, and the pending value is
		// dropped; a level of 0 sends nothing.
		if (isServerLogin && (mActivity != null)) {
			if(level != 0){
				dataCenter.updateLevel(mActivity, serverId, level);
				this.level = 0;
			}
		}
	}

	public void UpdateNickName(String nickName) {
		UpdateNickName(serverId , nickName);
	}
	
	public void UpdateNickName(int serverId , String nickName) {
		Log.d(HUCNSdk.class.getSimpleName(), ">>>hucnsdk updateNickName:"
				+ nickName + "-" + isServerLogin);
		// Empty or repeated names do not replace the pending one.
		if (!TextUtils.isEmpty(nickName) && !nickName.equals(this.nickName)) {
			this.nickName = nickName;
		}
		if (isServerLogin && (mActivity != null)) {
			// While logged in, the argument is sent straight away and the pending name is dropped.
			dataCenter.updateNickName(mActivity, serverId, nickName);
			this.nickName = null;
		}
	}

	/**
	 * Runs on every heartbeat and flushes values stored before server login, using the current
	 * serverId.
	 */
	private void updateInfo() {
		if (level > 0) {
			UpdateLevel(level);
			level = 0;
		}
		
		if (!TextUtils.isEmpty(nickName)) {
			UpdateNickName(nickName);
			nickName = null;
		}
	}

	/**
	 * 充值回调
	 * 
	 * @param result
	 * @param message
	 */
	public void RechargeReceive(boolean result, String message) {
		Log.d(HUCNSdk.class.getSimpleName(), ">>>hucnsdk rechargeReceive");
		// Ignored before server login.
		if (isServerLogin && (mActivity != null)) {
			dataCenter.rechargeReceive(mActivity, result, message);
		}
	}

	public void OpenWebsite(String page) {
		if (mActivity != null) {
			Bundle bundle = new Bundle();
			String url = "http://forum.example";
			// Without an app config the forum URL below is opened unchanged.
			if (dataCenter.getAppConfig() != null) {
				url = URLs.SERVER + "/game" + "/"
						+ dataCenter.getAppConfig().getGameId() + "/" + page;
				// The URL is built only when an app config exists. Otherwise the default forum URL
				// is opened. cc stays empty when no user is logged in.
				url += "?cc=" + (dataCenter.getLoginUser() != null ? dataCenter.getLoginUser().getCc() : "");
			}
			bundle.putString("url", url);
			bundle.putString("title", "游戏中心");
			PageManager.go2Activity(mActivity, bundle, WebFragment.TAG);
			mActivity.overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}
	}

	public void Recharge(String serverId) {
		Recharge(serverId, null);
	}

	/**
	 * Every overload ends in the five-argument version; an amount of 0 means no fixed amount.
	 */
	public void Recharge(String serverId, double amount) {
		Recharge(serverId, null, null, amount);
	}

	public void Recharge(String serverId, String extraInfo) {
		Recharge(serverId, extraInfo, null);
	}

	public void Recharge(String serverId, String extraInfo, String notifyUrl) {
		Recharge(serverId, extraInfo, notifyUrl, 0);
	}

	public void Recharge(String serverId, final IRecharge recharge,
			double amount) {
		// The recharge page is started before the extra-info provider is registered on DataCenter.
		// The provider returns null when recharge is null.
		Recharge(serverId, null, null, amount);
		dataCenter.setIRecharge(new HucnDataCenter.IRecharge() {

			@Override
			public String getExtraInfo(double amount) {
				if (recharge != null) {
					return recharge.getExtraInfo(amount);
				}
				return null;
			}
		});
	}

	/**
	 * 充值，参数如下
	 * 
	 * @param serverId
	 *            服务器ID
	 * @param extraInfo
	 *            扩展信息，默认<code>null</code>
	 * @param notifyUrl
	 *            回调的地址，默认<code>null</code>，用户自己配置
	 * @param amount
	 *            金额
	 */
	public void Recharge(String serverId, String extraInfo, String notifyUrl,
			double amount) {
		Recharge(serverId, extraInfo, notifyUrl, amount, false);
	}

	public void Recharge(String serverId, String extraInfo, String notifyUrl,
			double amount, boolean once) {
		// Returns with nothing shown unless there is an activity, an app config and a logged-in
		// user.
		if ((mActivity == null) || dataCenter.getAppConfig() == null
				|| dataCenter.getLoginUser() == null) {
			return;
		}

		Bundle bundle = new Bundle();
		try {
			// A serverId that is not a number only leaves "serverId" out; the recharge still
			// opens.
			bundle.putInt("serverId", Integer.parseInt(serverId));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!HucnValidate.isEmpty(extraInfo)) {
			bundle.putString("extraInfo", extraInfo);
		}

		if (!HucnValidate.isEmpty(notifyUrl)) {
			bundle.putString("notifyUrl", notifyUrl);
		}
		// A nonzero amount must lie in [1, 99999], otherwise the whole call returns. Trailing ".0"
		// is stripped, so 6.0 becomes "6" while 6.5 stays "6.5".
		if (amount != 0) {
			if ((amount < 1) || (amount > 99999)) {
				return;
			}
			String am = amount + "";
			if (am.endsWith(".0")) {
				am = am.replace(".0", "");
			}
			bundle.putString("amount", am);
		}

		bundle.putBoolean("once", once);

		bundle.putBoolean("debug", dataCenter.getAppConfig()
				.isDebug());
		bundle.putString("username", dataCenter.getLoginUser()
				.getName());
		bundle.putInt("payType", dataCenter.getAppConfig()
				.getPayType());
		bundle.putLong("gameId", dataCenter.getAppConfig().getGameId());
		PageManager.recharge(mActivity, bundle);
	}

	/**
	 * 请使用此方法退出
	 * 
	 * @param handler
	 */
	public void GameExit(Handler handler) {
		// The steps run in this order: leave the logged-in state, hide the float view, stop the
		// heartbeat, start the exit service, notify the handler with what 0, call exitApp on the
		// listener, then drop the float view.
		Log.d(HUCNSdk.class.getSimpleName(), ">>>hucnsdk exit");
		isServerLogin = false;
		// onStop skips this once isServerLogin is false, so the screen observer is released here.
		stopObserver();
		if (floatView != null) {
			floatView.hide();
		}

		if (mService != null) {
			mService.stop();
			mService = null;
		}
		if (mActivity != null) {
			// The level and nickName sent are the pending values not yet flushed by a heartbeat.
			L.i("启动服务，退出游戏," + serverId + "-" + nickName + "-" + level);
			Intent _intent = new Intent(mActivity, HUCNService.class);
			_intent.putExtra("level",level);
			_intent.putExtra("nick",nickName);
			_intent.putExtra("serverId", serverId);
			 _intent.putExtra("module", "exit");
			_intent.putExtra("cc", dataCenter.getSessionId());
			mActivity.startService(_intent);
		}

		if (handler != null) {
			handler.sendEmptyMessage(0);
		}

		// 再调用游戏生命周期Activity
		if (sdkListener != null) {
			sdkListener.exitApp();
		}

		destroy();
	}

	public Activity getGameActivity() {
		return mActivity;
	}

	/**
	 * Only shows the exit dialog; the teardown is done by GameExit(Handler).
	 */
	public void GameExit() {
		if (mActivity != null) {
			showExitDialog();
		}
	}

	/**
	 * Only drops the reference; GameExit hides the view beforehand.
	 */
	private void destroy() {
		if (floatView != null) {
			floatView = null;
		}
	}

	/**
	 * 显示退出广告
	 */
	private void showExitDialog() {
		// Built on the main thread with no delay; cc stays empty when no user is logged in.
		Runnable mRunnable = new Runnable() {

			@Override
			public void run() {
				String cc = "";
				if (dataCenter.getLoginUser() != null) {
					cc = dataCenter.getLoginUser().getCc();
				}
				ExitDialog dialog = new ExitDialog(mActivity);
				dialog.show(dataCenter.getExitAd(), cc);
			}
		};
		AppHelper.doInThreadForMain(mActivity, mRunnable, null, 0);
	}

	/**
	 * The count travels as the message's what field; showMessageToastView then switches to the UI
	 * thread itself.
	 */
	private void receiveMessageCount(int count) {

		HucnHandler handler = new HucnHandler() {
			@Override
			protected void handleMessage(Message msg) {
				super.handleMessage(msg);
				showMessageToastView(msg.what);
			}
		};
		handler.sendEmptyMessage(count);
	}

	/**
	 * The heartbeat rate is set before the service is fetched. Each received pack shows a toast
	 * only for a positive count, but flushes pending updates every time.
	 */
	private void startHeatBeatService() {
		initHeartBeat();
		mService = HeartbeatService.getInstance();
		mService.setListener(new HeartbeatService.Listener() {
			@Override
			public void receive(int count) {
				Log.i("HUCNSdk", ">>>receive pack...");
				if (count > 0) {
					receiveMessageCount(count);
				}
				updateInfo();
			}
		});

		mService.waitForNext(mActivity);
	}

	/**
	 * Sets the interval to the push frequency in seconds, but at least 60 s. For example, 30
	 * becomes 60000 ms and 120 becomes 120000 ms. Without a config the rate is left unchanged.
	 */
	private void initHeartBeat() {
		if (dataCenter != null && dataCenter.getAppConfig() != null) {
			int max = 60;
			int fre = dataCenter.getAppConfig().getPushFrequency();
			if (fre < max) {
				fre = max;
			}
			HucnConfig.HEARTBEAT_RATE = fre * 1000;
		}
	}

	/**
	 * Shown only while logged in with a user whose cc is set. It also raises the float view's
	 * unread marker, which a click on the toast clears.
	 */
	private void showMessageToastView(final int count) {
		if (mActivity != null && !mActivity.isFinishing()) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					User user = dataCenter.getLoginUser();
					if (isServerLogin && user != null && user.getCc() != null) {
						HucnToastView dialog = new HucnToastView(mActivity);
						// As in go2Message: the user id unless cc is longer than 12 characters.
						String temp = user.getCc().length() > 12 ? user.getCc().substring(0,
								user.getCc().length() - 12) : user.getUserId() + "";
						if (floatView != null) {
							floatView.showFlagView();
						}
						dialog.show(HucnString.Lang("你有{0}条新消息！",
								count + ""), Long.parseLong(temp),
								new HucnToastView.OnClickListener() {

									@Override
									public void onClick() {
										if (floatView != null) {
											floatView.hideFlagView();
										}

									}
								});
					}
				}
			});

		}
	}

	/**
	 * One toastView is created and reused for every ad. A click opens the ad URL in the BBS web
	 * page with the user's cc, empty if none.
	 */
	private void showPostToastView(final SDK_PopAdv adv) {
		if (mActivity != null && !mActivity.isFinishing()) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (toastView == null) {
						toastView = new HucnToastView(mActivity);
					}
					toastView.show(adv, new HucnToastView.OnClickListener() {

						@Override
						public void onClick() {
							String cc = "";
							if (dataCenter.getLoginUser() != null) {
								cc = dataCenter.getLoginUser().getCc();
							}
							PageManager.go2BBSWeb(mActivity, adv.getAdvUrl(),
									cc, false);
						}
					}, isScreenOn);
				}
			});
		}
	}

	private void getPopAdv(final Context context) {

		// A daemon timer runs once, five minutes after each successful server login. The ad is
		// shown only if the response is a PopAdvResponse with an ad that isValidData accepts.
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				dataCenter.getPopData(context, 7, new AjaxCallBack() {
					@Override
					public <T> void updateView(T t) {
						super.updateView(t);
						if (t instanceof PopAdvResponse) {// 插屏广告获取
							PopAdvResponse res = (PopAdvResponse) t;
							SDK_PopAdv mAdvt = null;
							if (res != null) {
								mAdvt = res.getPopAdv();
								if (mAdvt != null
										&& dataCenter.isValidData(mActivity,
												"adv", mAdvt)) {
									showPostToastView(mAdvt);
								}
							}
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
			}
		}, 5 * 60 * 1000); // 五分钟后
	}

	/**
	 * 在什么情况下显示头像？必须要在登陆服务器成功，处于游戏中，而且用户无禁用图标。
	 */
	@SuppressLint("HandlerLeak")
	private void showFloatView(int millisecond) {
		AppHelper.doInThreadForMain(mActivity, new Runnable() {

			@Override
			public void run() {
				if (isServerLogin && isScreenOn) { // 屏幕是亮的
					if (floatView == null && mActivity != null) {
						floatView = FloatView.create(mActivity);
						floatView.initListener(new OnMenuClickListener());
					}
					if (isPlaying && floatView != null
							&& dataCenter.getAppConfig() != null
							&& !dataCenter.getAppConfig().isHideIcon()) {
						floatView.show();
					} else {
						Log.d("HUCN", "no show float menu");
					}

					if (toastView != null) {
						toastView.onResume();
					}
				}
				L.i("HUCNSdk showFloatView " + isServerLogin + "---"
						+ isScreenOn);
			}
		}, null, millisecond);
	}

	/**
	 * The topic URL is built as bbsHost + "/topic/" + forumId + "/1"; for example, host h and
	 * forum 9 give "h/topic/9/1".
	 */
	private void go2Bbs() {
		if (dataCenter.getAppConfig() == null || mActivity == null) {
			return;
		}

		String cc = "";
		if (dataCenter.getLoginUser() != null) {
			cc = dataCenter.getLoginUser().getCc();
		}
		PageManager.go2BBSWeb(mActivity, dataCenter.getAppConfig().getBbsHost()
				+ "/topic" + "/" + dataCenter.getAppConfig().getForumId()
				+ "/1", cc, true);
	}

	/**
	 * The float view is hidden on the UI thread because onStop may be called from elsewhere.
	 */
	private void runOnBackground() {
		if (toastView != null) {
			toastView.onStop();
		}

		if (floatView != null && mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					floatView.hide();
				}
			});
		}
	}

	/**
	 * 屏幕监听
	 * 
	 * @param aty
	 */
	private void observer(Activity aty) {
		// Registers at most one observer, and only when logged in; stopObserver nulls it so the
		// next onResume can register again.
		if (mScreenObserver == null && isServerLogin) {
			mScreenObserver = new ScreenObserver(aty);
			mScreenObserver.requestScreenStateUpdate(observer);
		}
	}

	private void stopObserver() {
		if (mScreenObserver != null) {
			mScreenObserver.stopScreenStateUpdate();
			mScreenObserver = null;
		}
	}

	/**
	 * onScreenOn does nothing; the screen counts as on again only at unlock, and the float view
	 * then returns after 5 ms.
	 */
	private class ObserverListener implements ScreenObserver.ScreenStateListener {

		@Override
		public void onScreenOn() {

		}

		@Override
		public void onScreenOff() {
			isScreenOn = false;
			if (floatView != null) {
				floatView.hide();
			}
		}

		@Override
		public void onUserPresent() {
			if (!isScreenOn && isServerLogin) { // 不是在屏幕亮着是登陆的先设置状态，然后在显示
				isScreenOn = true;
				showFloatView(5);
			}

			L.i("Screen onUserPresent!");
		}
	}

	/**
	 * Supplies extra info for a given amount; Recharge wraps it in a HucnDataCenter.IRecharge.
	 */
	public interface IRecharge {
		String getExtraInfo(double amount);
	}

}
