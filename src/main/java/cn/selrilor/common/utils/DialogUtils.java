/*
 * Builds and shows the SDK's stock dialogs on the caller's Activity or Context: a network settings
 * prompt, an init failure notice, auto-login progress with cancel, an exit confirmation and a
 * loading spinner. Button texts come from HucnString. The work after a choice is handed back
 * through listeners or HucnCallback, and a null listener makes its button only close the dialog.
 */
package cn.selrilor.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.Gravity;

import cn.selrilor.common.controller.HucnCallback;
import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.view.HucnDialog;
import cn.selrilor.common.view.LoadingDialog;

/**
 * The SDK's stock dialogs.
 */
public class DialogUtils {

	private DialogUtils() {
	}

	/**
	 * No network: offers to open the system's wireless settings.
	 */
	public static void showSettingNetWorkDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("网络设置")
				.setMessage("网络不可用，是否进行网络设置？")
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system wireless settings screen as a new activity on top of
						// the caller; the dialog closes itself after the click.
						activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				})
				.setNegativeButton(HucnString.Common.$取消$, null)
				.show();
	}

	public static void showInitFailDialog(Activity activity, String msg) {
		new AlertDialog.Builder(activity)
				.setTitle(HucnString.Common.$提示$)
				.setMessage(msg)
				.setPositiveButton(HucnString.Common.$确定$, null)
				.show();
	}

	/**
	 * Shown while the last user logs in by himself. The cancel button calls onCancelClick, the
	 * back key calls onCancel.
	 */
	public static HucnDialog showAutoLoginDialog(Activity activity, String userName,
			DialogInterface.OnClickListener onCancelClick, DialogInterface.OnCancelListener onCancel) {
		// The dialog is returned so the caller can dismiss it once login ends; the title is
		// centred.
		HucnDialog dialog = new HucnDialog.Builder(activity)
				.setTitle(HucnString.Lang("{0}，正在自动登录...", userName), Gravity.CENTER)
				.setNegativeButton(HucnString.Common.$取消$, onCancelClick)
				.create();
		// The back key cancels and fires onCancel, while taps outside are ignored so a stray touch
		// cannot stop the login.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(onCancel);
		dialog.show();
		return dialog;
	}

	/**
	 * Asks to quit the game; confirming calls callback.doSomeThing with the dialog.
	 */
	public static void showExitDialog(Context context, final HucnCallback callback) {
		new AlertDialog.Builder(context)
				.setTitle(HucnString.Common.$提示$)
				.setMessage(HucnString.Tip.$确认退出$ + "？")
				.setPositiveButton(HucnString.Common.$确认$, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is passed on so the callback can dismiss it before quitting.
						callback.doSomeThing(dialog);
					}
				})
				.setNegativeButton(HucnString.Common.$取消$, null)
				.show();
	}

	public static Dialog showLoadingDialog(Context context) {
		// The theme is looked up by name through RP, which gives 0 when the app has no
		// HUCNCommonDialog style.
		LoadingDialog dialog = new LoadingDialog(context, RP.style(context, "HUCNCommonDialog"));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}
}
