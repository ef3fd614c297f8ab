/*
 * Keeps one heartbeat loop running for the app. start stores a context and runs this Runnable on a
 * pool thread; run sends one beat through DataCenter, passes the returned message count to the
 * listener, and, unless stopped, sets a one-shot wake-up alarm that broadcasts a "heartbeat"
 * intent to HUCNReceiver. The singleton's context, stop flag and listener are shared by the
 * caller's thread and the pool thread. A null heartbeat reply or a call to stop ends the chain.
 */
package cn.selrilor.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.selrilor.common.constans.HucnConfig;
import cn.selrilor.common.model.HeartPackage;
import cn.selrilor.common.utils.ThreadPoolUtils;

import java.util.Calendar;

/**
 * 心跳包服务
 * 
 */
public class HeartbeatService implements Runnable
{

	public static interface Listener
	{
		void receive(int msgCount);
	}

	private Context mContext;
	private boolean isStop;
	private Listener mListener;

	/**
	 * Created lazily on the first getInstance call; every caller shares the same listener and stop
	 * flag.
	 */
	private static HeartbeatService instance;

	private HeartbeatService()
	{
	}

	public static HeartbeatService getInstance()
	{
		if (null == instance)
		{
			instance = new HeartbeatService();
		}
		return instance;
	}

	public void start(Context context)
	{
		// The context is kept for later beats and is also used to schedule the alarm.
		mContext = context;
		ThreadPoolUtils.execute(this);
	}

	public void stop()
	{
		// A beat already due still sends once and schedules nothing more; waitForNext from a new
		// server login clears the flag.
		isStop = true;
	}

	public void setListener(Listener listener)
	{
		// Only one listener is held; setting another replaces the previous one.
		mListener = listener;
	}

	/**
	 * 发送心跳包
	 */
	private void send()
	{
		HeartPackage hp = DataCenter.getInstance().sendHeartbeatPackage(mContext);
		if (null != hp)
		{ // 数据更新成功
			if (null != mListener)
			{ // 更新消息
				// The listener is called on the pool thread that ran this beat.
				mListener.receive(hp.getMsgCount());
			}
		}
		else
		{
			// A null reply makes run skip scheduling, so no further beat is queued.
			isStop = true; // 不再发送修改心跳，退出
		}
	}

	@Override
	public void run()
	{
		send();
		if (!isStop)
		{ // 发送完了心跳包，设置下次发送时间
			waitForNext(mContext);
		}
	}

	/**
	 * 等待下次发送心跳包
	 */
	public void waitForNext(Context context)
	{
		// Scheduling always clears the stop flag, so this call undoes an earlier stop.
		isStop = false;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// HEARTBEAT_RATE is in milliseconds and integer division drops the remainder, so 45500
		// gives a 45-second delay.
		calendar.add(Calendar.SECOND, HucnConfig.HEARTBEAT_RATE / 1000); // 每隔*秒执行一次
		Intent intent = new Intent(context, HUCNReceiver.class);// 创建Intent对象
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		intent.putExtra("module", "heartbeat");
		intent.setAction("cn.selrilor.sdk.AlarmReceiver");
		// A fixed request code of 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, and
		// setting an alarm for a matching PendingIntent replaces the earlier one, so at most one
		// beat is waiting.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// set is one-shot, so each beat must schedule the next one itself.
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}
}
