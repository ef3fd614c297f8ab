/*
 * A started service that dispatches work by the "module" string extra of each start intent: "push"
 * fetches push data, "exit" reports the player's final level, nickname and exit, "download" starts
 * or stops an APK download, and "heartbeat" starts the heartbeat loop. It keeps no state of its
 * own; each branch hands off at once to a shared singleton (DataCenter, HttpManager,
 * DownloadService or HeartbeatService). showNotification is public and turns one PushData item
 * into a notification whose tap opens either a web page in HucnActivity or this app's own launch
 * screen.
 */
package cn.selrilor.sdk;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import cn.selrilor.common.download.DownloadService;
import cn.selrilor.common.model.PushData;
import cn.selrilor.common.net.HttpManager;
import cn.selrilor.common.ui.WebFragment;
import cn.selrilor.common.utils.L;
import cn.selrilor.common.utils.NotificationUtils;
import cn.selrilor.common.utils.RP;
import cn.selrilor.ui.HucnActivity;

/**
 * 内部通信Service
 * 
 */
public class HUCNService extends Service
{

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means the service cannot be bound; callers reach it only through start
		// intents.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		L.i("HUCNService---》onStart()");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		L.i("HUCNService---》onDestroy()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent can be null when the system restarts the service after its process was
		// killed, so it is checked before any extra is read.
		L.i(">>>HUCNService module="
				+ (intent != null ? intent.getStringExtra("module") : "null ==intent"));
		// A missing module or an unrecognised name falls through and does nothing but log.
		if (intent != null && intent.getStringExtra("module") != null)
		{
			String module = intent.getStringExtra("module");

			if ("push".equals(module))
			{ // 获取push数据
				queryPushData();
			}
			else if ("exit".equals(module))
			{ // 退出游戏时，需要更新用户信息
				exitGame(intent);
			}
			else if ("download".equals(module))
			{ // 下载
				download(intent);
			}
			else if ("heartbeat".equals(module))
			{
				sendHeartBeat();
			}
		}
		// Service's default return value lets the system restart the service later, possibly with
		// the null intent guarded against above.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 开启心跳服务
	 */
	private void sendHeartBeat()
	{
		HeartbeatService.getInstance().start(this);
	}

	/**
	 * 获取push
	 */
	private void queryPushData()
	{
		DataCenter.getInstance().getPushData(this);
	}

	/**
	 * 退出游戏
	 */
	private void exitGame(Intent intent)
	{
		// 上传游戏数据
		String cc = intent.getStringExtra("cc");
		// Both default to 0 when absent; a level of 0 or less skips the level update below.
		int serverId = intent.getIntExtra("serverId", 0);
		int level = intent.getIntExtra("level", 0);
		String nickName = intent.getStringExtra("nick");
		// With no cc value, nothing is sent to the server and only the log lines run.
		if (!TextUtils.isEmpty(cc))
		{
			// The session is set before the DataCenter calls so that the level, nickname and exit
			// requests all carry it.
			HttpManager.getInstance().setSessionId(cc); // 登录的cc以便保持会话
			if (level > 0)
			{
				DataCenter.getInstance().updateLevel(this, serverId, level);// 更新等级
			}

			if (!TextUtils.isEmpty(nickName))
			{
				DataCenter.getInstance().updateNickName(this, serverId, nickName);// 更新用户昵称
			}

			// The exit notice is issued last, after the optional level and nickname updates.
			DataCenter.getInstance().exitGame(this);
		}
		L.i(">>>exit the game," + serverId + "-" + nickName + "-" + level);
		Log.d("HUCNSdk", ">>>exit the game," + serverId + "-" + nickName + "-" + level);
	}

	/**
	 * 下载apk
	 */
	private void download(Intent intent)
	{
		DownloadService downloadService = DownloadService.getInstance();
		// The flag defaults to false, so a download intent without it always starts a download.
		boolean stop = intent.getBooleanExtra("stop", false);
		if (stop)
		{ // 终止下载
			stopDownload(intent);
		}
		else
		{// 开始下载
			String url = intent.getStringExtra("url");
			String icon = intent.getStringExtra("icon");
			String name = intent.getStringExtra("name");
			// The size defaults to 0 when the sender gives none.
			long size = intent.getLongExtra("size", 0);
			downloadService.start(this, url, name, icon, size);
			L.i("start download " + url);
		}
	}

	/**
	 * 终止/停止下载
	 */
	private void stopDownload(Intent intent)
	{
		DownloadService downloadService = DownloadService.getInstance();
		// Only the url is read, so it alone identifies which download to stop.
		String url = intent.getStringExtra("url");
		downloadService.stop(url);
	}

	/**
	 * 显示push通知
	 */
	public void showNotification(PushData data)
	{
		// Push data with a missing title or content is dropped without a notification.
		if (null == data || TextUtils.isEmpty(data.getTitle()) || TextUtils.isEmpty(data.getContent())) { return; }

		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, HucnActivity.class);
		// Any type other than 2, including unknown ones, opens the link in HucnActivity's web
		// module; type 2 reopens this app instead.
		if (data.getType() != 2)
		{

			// 打开网页
			bundle.putString("url", data.getLink());
			bundle.putString("module", WebFragment.TAG);

		}
		else
		{
			// 启动app
			PackageManager pm = this.getPackageManager();
			PackageInfo info;
			try
			{
				// The lookup is for this app's own package, so the launch intent brings the host
				// app to the front.
				info = pm.getPackageInfo(this.getPackageName(), 0);
				intent = pm.getLaunchIntentForPackage(info.packageName);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// If the lookup fails, intent is still the HucnActivity one, now with an empty
				// bundle.
				e.printStackTrace();
			}

		}
		// For type 2 the bundle is empty, so no extras are added to the launch intent.
		intent.putExtras(bundle);
		int icon = RP.drawable(this, "hucn_down_arrow");
		String contentTitle = data.getTitle() + "";
		String contentText = data.getContent();
		// One request code per link, so each notification keeps its own extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, (data.getLink() + "").hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationUtils.showNotification(this, data.getLink(), icon, contentTitle, contentTitle, contentText,
				contentIntent);
	}
}
