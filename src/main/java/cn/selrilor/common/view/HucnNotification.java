package cn.selrilor.common.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

public class HucnNotification {

	Context context;

	NotificationManager nm;

	/**
	 * 
	 * <br><b>*单个通知</b>
	 * @param id ---需要指定ID
	 */
	public HucnNotification(Context context, PendingIntent i, int id) {
		this.context = context;
		notificationID = id;
		givenID = id;
		contentIntent = i;
		
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	Notification notification;
	PendingIntent contentIntent;
	int iconID, notificationID, givenID;//消息ID
	String titleStr, contentStr;

	/**
	 * <br>描述：显示默认消息
	 */
	public void showDefaultNotification(int iconId, String tickerText, String title, String content){
		iconID = iconId;
		titleStr = title;
		contentStr = content;
		// Shown again after removeNotification(), it takes back its own id.
		notificationID = givenID;
		// Created once. Later calls keep the first icon, ticker and time and replace only the
		// text.
		if(notification == null){
			long when = System.currentTimeMillis();
			notification = new Notification(iconId, tickerText, when);
		}
		// Plain assignment replaces any flags set before.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, title, content, contentIntent);
		nm.notify(notificationID, notification);
	}
	
	public void changeNotificationStatus(String title, String content, boolean isEnabled, 
			PendingIntent intent){
		// After removeNotification(), until the next showDefaultNotification(), the id is -1,
		// so this does nothing. Otherwise showDefaultNotification() must have run first, or
		// notification is null.
		if(notificationID < 0){
			return;
		}
		// false leaves the current flags as they are; it does not clear auto-cancel.
		if(isEnabled){
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		notification.setLatestEventInfo(context, title, content, intent);
		
		nm.notify(notificationID, notification);
	}
	
	public void removeNotification(){
		nm.cancel(notificationID);
		notificationID = -1;
	}
	
	public int getNotificationID(){
		return notificationID;
	}

}
