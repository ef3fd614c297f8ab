/*
 * Shows a pop-up ad as a full-screen translucent dialog built in code from an SDK_PopAdv. show()
 * only schedules the dialog on a main-thread handler; the same handler later carries the
 * auto-close, and dismissing clears every task still pending on it. Back presses, the close mark,
 * auto-close and opening the ad all go through one dismiss method, and the dialog's dismiss
 * listener then notifies the caller. The title, content and button are left out when their text is
 * empty, while the image is always added.
 */
package cn.selrilor.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.model.domain.SDK_PopAdv;
import cn.selrilor.common.utils.DisplayUtils;

/**
 * Full-screen pop-up ad over the game activity: title, image, content and a submit button, with a
 * close "×" when the ad allows closing and an automatic close after autoClose seconds. Tapping the
 * image or the button opens the ad's advUrl.
 */
public class PopLayout {

	private Activity activity;
	private SDK_PopAdv adv;
	private Dialog dialog;
	private IDismissListener listener;
	/**
	 * Bound to the main looper, so the posted tasks create and close views on the UI thread
	 * whichever thread calls show().
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public PopLayout(Activity activity, SDK_PopAdv adv) {
		this.activity = activity;
		this.adv = adv;
	}

	/**
	 * Shows the ad after delayMs. listener may be null: Back then simply closes the ad.
	 */
	public void show(IDismissListener listener, long delayMs) {
		this.listener = listener;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Checked when the task runs, not when it is scheduled, because the activity may
				// finish during the delay; in that case nothing is shown and no callback fires.
				if (!activity.isFinishing()) {
					showDialog();
				}
			}
		}, delayMs);
	}

	private void showDialog() {
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// Requested before setContentView, as the framework requires for window features.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(createView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
				// Keys other than Back get the dialog's default handling.
				if (keyCode != KeyEvent.KEYCODE_BACK) {
					return false;
				}
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// The listener decides: true closes the ad, false keeps it (e.g. while an
					// exit dialog is shown over it).
					if (listener == null || listener.onKeyBack()) {
						dismiss();
					}
				}
				// Both the down and the up event of Back are consumed, so the dialog's own cancel
				// on Back never runs; only the listener's answer on the up event can close the ad.
				return true;
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// Clears a pending auto-close so that it does not fire after the ad is already
				// gone.
				handler.removeCallbacksAndMessages(null);
				if (listener != null) {
					listener.onDismiss();
				}
			}
		});
		dialog.show();

		// Zero or a negative value means no auto-close. A value of 5, for example, schedules
		// dismiss after 5000 ms, with the product computed as a long.
		if (adv.getAutoClose() > 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			}, adv.getAutoClose() * 1000L);
		}
	}

	private void dismiss() {
		// Guards against repeated calls from the auto-close, the close mark and open(), which may
		// arrive when there is no dialog yet or after it has already closed.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private View createView() {
		FrameLayout root = new FrameLayout(activity);
		root.setBackgroundColor(Color.parseColor("#99000000"));

		// padding (dp) is the margin around the ad.
		int margin = DisplayUtils.dp2Px(adv.getPadding());
		int pad = DisplayUtils.dp2Px(10);
		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER_HORIZONTAL);
		panel.setPadding(pad, pad, pad, pad);
		FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		panelParams.setMargins(margin, margin, margin, margin);
		root.addView(panel, panelParams);

		View.OnClickListener openListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open();
			}
		};

		if (!TextUtils.isEmpty(adv.getTitle())) {
			TextView title = new TextView(activity);
			title.setText(adv.getTitle());
			title.setTextColor(Color.WHITE);
			title.setTextSize(18);
			title.setGravity(Gravity.CENTER);
			panel.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		ImageView image = new ImageView(activity);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setOnClickListener(openListener);
		// Zero height with weight 1 lets the image take whatever height the title, content and
		// button leave free.
		panel.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		ImageLoader.getInstance(activity).display(image, adv.getImageUrl());

		if (!TextUtils.isEmpty(adv.getContent())) {
			TextView content = new TextView(activity);
			content.setText(adv.getContent());
			content.setTextColor(Color.WHITE);
			content.setPadding(0, pad, 0, 0);
			panel.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		if (!TextUtils.isEmpty(adv.getSubmitName())) {
			Button submit = new Button(activity);
			submit.setText(adv.getSubmitName());
			submit.setOnClickListener(openListener);
			panel.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		// The close mark is added to the root frame, not to the panel, so it sits in the top-right
		// corner of the whole screen, outside the margin.
		if (adv.isAllowClose()) {
			TextView close = new TextView(activity);
			close.setText("×");
			close.setTextSize(28);
			close.setTextColor(Color.WHITE);
			close.setGravity(Gravity.CENTER);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			int size = DisplayUtils.dp2Px(40);
			root.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
		}
		return root;
	}

	/**
	 * Opens advUrl in the web page (with the logged-in user's cc, as the other ad views do) and
	 * closes the ad.
	 */
	private void open() {
		// With no URL a tap does nothing and the ad stays open.
		if (TextUtils.isEmpty(adv.getAdvUrl())) {
			return;
		}
		// An empty cc is passed when there is no data center or no logged-in user.
		String cc = "";
		HucnDataCenter center = HucnDataCenter.getInstance();
		if (center != null && center.getLoginUser() != null) {
			cc = center.getLoginUser().getCc();
		}
		// Dismissing first runs the caller's onDismiss, before the web page is opened.
		dismiss();
		PageManager.go2BBSWeb(activity, adv.getAdvUrl(), cc, false);
	}

	public interface IDismissListener {
		/**
		 * Back pressed on the ad; return true to close it.
		 */
		public boolean onKeyBack();

		/**
		 * Called from the dialog's dismiss listener, whichever way the ad was closed.
		 */
		public void onDismiss();
	}
}
