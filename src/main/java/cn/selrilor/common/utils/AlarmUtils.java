/*
 * Schedules a one-shot wake-up broadcast with a fixed action, fired interval milliseconds from
 * now, carrying requestCode and the optional bundle extras.
 */
package cn.selrilor.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AlarmUtils {
	  /**
	   * 开启一个延时广播
	   * @param context
	   * @param interval 多少毫秒后执行
	   */
	  public static void startAlarm(Context context,int requestCode, long interval,Bundle bundle) {
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    Intent intent  = new Intent("cn.selrilor.sdk.AlarmReceiver");
	    intent.putExtra("requestCode", requestCode);
	    if(bundle!=null){
	    	intent.putExtras(bundle);
	    }
	    // With FLAG_UPDATE_CURRENT, a second call with the same requestCode overwrites the pending
	    // intent's extras and replaces the earlier alarm.
	    PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    long firstime = System.currentTimeMillis();
	    am.set(AlarmManager.RTC_WAKEUP, firstime + interval, sender);
	  }
	  


}
