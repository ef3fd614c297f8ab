/*
 * Keeps one HucnNotification per caller-supplied key in a static map, so that show, update and
 * cancel calls with the same key act on the same object. Only showNotification can create an
 * entry. Update and cancel do nothing for a key that was never shown. An entry stays in the map
 * after it is cancelled, so a later show with that key reuses the same object and id.
 */
package cn.selrilor.common.utils;

import android.app.PendingIntent;
import android.content.Context;

import cn.selrilor.common.view.HucnNotification;

import java.util.HashMap;
import java.util.Map;

public class NotificationUtils {
	/**
	 * Created on first use inside initNotification; maps each unique key to its notification
	 * object.
	 */
	private static Map<String, HucnNotification> idMap;

	/**
	 * 展示通知
	 * 
	 * @param context
	 * @param uniqueKey
	 *            唯一标志
	 * @param smallIconId
	 *            小图标
	 * @param tickerText
	 *            提示文本
	 * @param titleStr
	 *            通知标题
	 * @param contentStr
	 *            通知内容
	 * @param contentIntent
	 *            通知Intent
	 */
	public static void showNotification(Context context, String uniqueKey, int smallIconId, String tickerText, String titleStr, String contentStr, PendingIntent contentIntent) {
		// With isShow true an unseen key gets a new notification, so the result here is never
		// null; for a key already stored, this call's contentIntent is not used.
		HucnNotification mNotification = initNotification(context, uniqueKey, contentIntent, true);
		mNotification.showDefaultNotification(smallIconId, tickerText, titleStr, contentStr);
	}

	/**
	 * 取消通知
	 * 
	 * @param context
	 * @param uniqueKey
	 *            通知的唯一标志
	 */
	public static void cancleNotification(Context context, String uniqueKey) {
		// With isShow false an unknown key yields null, which the check below skips.
		HucnNotification mNotification = initNotification(context, uniqueKey, null, false);
		if (mNotification != null) {
			mNotification.removeNotification();
		}
	}

	/**
	 * 更新通知
	 * 
	 * @param context
	 * @param uniqueKey
	 *            通知的唯一标志
	 * @param titleStr
	 *            通知标题
	 * @param contentStr
	 *            通知内容
	 * @param isFinish
	 * @param contentIntent
	 *            通知的Intent
	 */
	public static void updateNotification(Context context, String uniqueKey, String titleStr, String contentStr, boolean isFinish, PendingIntent contentIntent) {
		// Same lookup as cancel: an unknown key returns null and nothing is updated.
		HucnNotification myNotification = initNotification(context, uniqueKey, contentIntent, false);
		if (myNotification != null) {
			myNotification.changeNotificationStatus(titleStr, contentStr, isFinish, contentIntent);
		}
	}

	/**
	 * Returns the stored notification for the key, or creates and stores one only when isShow is
	 * true; otherwise returns null.
	 */
	private static HucnNotification initNotification(Context context, String uniqueKey,
			PendingIntent contentIntent, boolean isShow) {
		if (idMap == null) {
			idMap = new HashMap<String, HucnNotification>();
		}
		HucnNotification myNotification = null;
		if (idMap.containsKey(uniqueKey)) {
			myNotification = idMap.get(uniqueKey);
		} else if (isShow){
			// Ids follow insertion order: with two keys already stored, a third key gets id 3.
			// Because entries are never removed, ids stay distinct.
			int notifyId = idMap.size() + 1;
			myNotification = new HucnNotification(context, contentIntent, notifyId);
			idMap.put(uniqueKey, myNotification);
		}
		
		return myNotification;
	}

}
