/*
 * Static helpers that open SDK screens and start or stop downloads by packing a module tag and
 * display options into Intent extras. Screen helpers all start HucnActivity, or HucnDialogActivity
 * for the id-code screen, and put the fragment tag under "module". They also derive "Landscape"
 * from the data center's app config. Most then apply a fade transition. The download helpers keep
 * an AppInfo row in AppDBUtils in step with the request, then send a "download" module intent to
 * HUCNService. Start and stop requests for the same task use the same url.
 */
package cn.selrilor.common.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.selrilor.common.constans.HUCNExtra;
import cn.selrilor.common.db.AppDBUtils;
import cn.selrilor.common.model.AppInfo;
import cn.selrilor.common.ui.IdCodeFragment;
import cn.selrilor.common.ui.MessageListFragment;
import cn.selrilor.common.ui.WebFragment;
import cn.selrilor.common.ui.recharge.RechargCenter;
import cn.selrilor.common.utils.AppHelper;
import cn.selrilor.common.utils.L;
import cn.selrilor.sdk.HUCNService;
import cn.selrilor.ui.HucnActivity;
import cn.selrilor.ui.HucnDialogActivity;

public class PageManager {
	/**
	 * Private so the class is never instantiated; every member is static.
	 */
	private PageManager() {
	}

	public static void recharge(Activity activity, Bundle bundle) {
		AppHelper.hideSoftInput(activity);
		// overridePendingTransition must follow startActivity, which is why the transition call
		// comes after go2Activity here and in the other helpers.
		go2Activity(activity, bundle, RechargCenter.TAG);
		activity.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	public static void go2BBSWeb(Activity activity, String url,
			String cc, boolean hasTitle) {
		Bundle b = new Bundle();
		if (hasTitle)
			b.putString("title", "示例论坛");
		// cc is appended only when url is non-null and cc is non-empty. "&" is used if the url
		// already holds "?" or "&", otherwise "?": "/bbs" with cc "7" becomes "/bbs?cc=7", and
		// "/bbs?a=1" becomes "/bbs?a=1&cc=7".
		if (url != null && !TextUtils.isEmpty(cc)) {
			if (url.contains("?") || url.contains("&")) {
				url += "&cc=" + cc;
			} else {
				url += "?cc=" + cc;
			}
		}
		b.putString("url", url);
		go2Activity(activity, b, WebFragment.TAG);
		activity.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * 启动好友的站内信
	 * 
	 * @param context
	 * @param myUid
	 */
	public static void go2MessageListFragment(Activity context, long myUid) {
		Bundle b = new Bundle();
		b.putLong("uid", myUid);
		go2Activity(context, b, MessageListFragment.TAG);
		context.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * A null bundle is replaced; otherwise the caller's bundle is changed in place. "Landscape" is
	 * false only when the data center and its config exist and getOrentation() is 1, so a missing
	 * config gives true.
	 */
	public static void go2Activity(Context activity, Bundle bundle, String tag) {
		if (bundle == null) {
			bundle = new Bundle();
		}
		Intent intent = new Intent(activity, HucnActivity.class);
		bundle.putString("module", tag);
		bundle.putBoolean("IsCustomTitle", true);
		if (HucnDataCenter.getInstance() != null && HucnDataCenter.getInstance().getAppConfig() != null && HucnDataCenter.getInstance().getAppConfig().getOrentation() == 1) {
			bundle.putBoolean("Landscape", false);// 强制竖屏
		}else{
			bundle.putBoolean("Landscape", true);// 强制横屏
		}
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	/**
	 * Adds the same extras as go2Activity but starts for a result, so the calling activity's
	 * onActivityResult receives HUCNExtra.REQUESTCODE.
	 */
	public static void go2ActivityForResult(Activity activity, Bundle bundle, String tag) {
		if (bundle == null) {
			bundle = new Bundle();
		}
		Intent intent = new Intent(activity, HucnActivity.class);
		bundle.putString("module", tag);
		bundle.putBoolean("IsCustomTitle", true);
		if (HucnDataCenter.getInstance().getAppConfig() != null && HucnDataCenter.getInstance().getAppConfig().getOrentation() == 1) {
			bundle.putBoolean("Landscape", false);// 强制竖屏
		}else{
			bundle.putBoolean("Landscape", true);// 强制横屏
		}
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, HUCNExtra.REQUESTCODE);
	}

	/**
	 * 启动下载任务
	 */
	public static void download(Context context, String uri, String icon,
			String name, long size) {
		L.i("启动下载任务");
		// An existing row is kept only if it already has non-empty download info. Otherwise any
		// rows for this url are deleted and one fresh row is inserted, so the table holds a single
		// entry for the url. The service is started in both cases.
		AppInfo appInfo = AppDBUtils.getAppInfoByUrl(context, uri);
		if (appInfo == null || TextUtils.isEmpty(appInfo.getDownloadInfo())) {
			AppDBUtils.deleteApp(context, uri);
			AppDBUtils
					.saveApp(context, new AppInfo(uri, icon, name, size));
		}
		Intent intent = new Intent(context, HUCNService.class);
		intent.putExtra("size", size);
		intent.putExtra("name", name);
		intent.putExtra("icon", icon);
		intent.putExtra("url", uri);
		intent.putExtra("module", "download");
		context.startService(intent);
	};

	/**
	 * 停止下载任务
	 */
	public static void stopDownload(Context context, String uri) {
		L.i("停止下载任务");
		Intent intent = new Intent(context, HUCNService.class);
		// The service receives the same "download" module and url as when starting, with the
		// "stop" flag added.
		intent.putExtra("stop", true);
		intent.putExtra("url", uri);
		intent.putExtra("module", "download");
		context.startService(intent);
	}

	/**
	 * Unlike go2Activity, this sets no "IsCustomTitle" and passes the caller's fullscreen choice
	 * under "Fullscreen".
	 */
	public static void call(Activity activity, boolean isFull) {
		Bundle b = new Bundle();
		Intent intent = new Intent(activity, HucnDialogActivity.class);
		b.putString("module", IdCodeFragment.TAG);
		b.putBoolean("Fullscreen", isFull);
		if (HucnDataCenter.getInstance().getAppConfig() != null && HucnDataCenter.getInstance().getAppConfig().getOrentation() == 1) {
			b.putBoolean("Landscape", false);// 强制竖屏
		}else{
			b.putBoolean("Landscape", true);// 强制横屏
		}
		intent.putExtras(b);
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

}
