/*
 * Shows a menu at the bottom of a full-screen PopupWindow built from an inflated container that
 * holds a background view and a menu layout. setMenuView must run before show(): it adds the menu
 * view, creates the window at display size and builds the animations. show() slides the menu up
 * and fades the background in. dismiss() fades and slides them out, and the end of the slide-out
 * sends a handler message that closes the window and runs any IClick stored by setClick. setClick
 * itself starts that dismissal. Tapping the background view also dismisses.
 */
package cn.selrilor.common.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.selrilor.common.utils.DisplayUtils;
import cn.selrilor.common.utils.RP;

public class PopupView {
	private Context context;
	private RelativeLayout container;
	private TranslateAnimation inAnimation;
	private TranslateAnimation outAnimation;
	private AlphaAnimation inAlphaAnimation;
	private AlphaAnimation outAlphaAnimation;
	private LinearLayout.LayoutParams params;
	private PopupWindow window;

	public PopupView(Context context) {
		this.context = context;
		container = (RelativeLayout) LayoutInflater.from(context).inflate(RP.layout(context, "hucn_pop_menu_layout"), null);
		container.findViewById(RP.id(context, "hucn_pop_bg")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Places the added menu view at the bottom of the menu layout.
		params.gravity = Gravity.BOTTOM;
	}

	public void setMenuView(View view) {
		final LinearLayout layout = (LinearLayout) container.findViewById(RP.id(context, "hucn_menu_layout"));
		layout.addView(view, params);
		WindowManager wm = ((Activity) context).getWindowManager();
		Display d = wm.getDefaultDisplay();
		window = new PopupWindow(container, d.getWidth(), d.getHeight());
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setFocusable(false);
		window.setOutsideTouchable(true);
		// The menu height is known only after layout: the animations are built at once with the
		// screen height (a show() comes before the window is laid out), and again in a posted
		// runnable, which runs once the window is attached, with the menu's height.
		initAnimation(0);
		container.post(new Runnable() {
			@Override
			public void run() {
				initAnimation(layout.getHeight());
			}
		});
	}

	public void show(View parent) {
		window.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		// Clears an animation still pending on the container before the new ones start.
		container.clearAnimation();
		// Either view may be missing from the layout. Without the menu layout, the whole container
		// slides.
		if (container.findViewById(RP.id(context, "hucn_pop_bg")) != null) {
			container.findViewById(RP.id(context, "hucn_pop_bg")).startAnimation(inAlphaAnimation);
		}
		if (container.findViewById(RP.id(context, "hucn_menu_layout")) != null) {
			container.findViewById(RP.id(context, "hucn_menu_layout")).startAnimation(inAnimation);
		} else {
			container.startAnimation(inAnimation);
		}
	}

	private void initAnimation(int height) {
		// Zero, as in the first call from setMenuView, stands for the screen height.
		if (height == 0) {
			height = DisplayUtils.getScreenWH((Activity) context)[1];
		}
		inAlphaAnimation = new AlphaAnimation(0, 1);
		outAlphaAnimation = new AlphaAnimation(1, 0);
		// Starts the menu its own height lower than its resting place: a 300 px menu starts 300 px
		// down and rises in 200 ms.
		inAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, height, Animation.ABSOLUTE, 0f);
		inAnimation.setDuration(200);

		inAlphaAnimation.setDuration(500);

		outAlphaAnimation.setDuration(200);
		// Fill-after keeps the faded and slid-out state until the window actually closes.
		outAlphaAnimation.setFillAfter(true);

		outAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, height);
		outAnimation.setDuration(300);
		outAnimation.setFillAfter(true);
		outAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The window is closed by the handler 5 ms after the slide-out ends, not from
				// inside the animation callback.
				handler.sendMessageDelayed(handler.obtainMessage(0), 5);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The callback runs only if the window was still showing, so a second dismiss cannot
			// fire it twice. It runs once: a later close with no choice fires nothing.
			if (window != null && window.isShowing()) {
				window.dismiss();
				if (click != null)
					click.doSomeThing();
				click = null;
			}
		}
	};

	/**
	 * Only starts the exit animations; the window closes in the handler once the slide-out ends.
	 */
	public void dismiss() {
		container.clearAnimation();
		if (container.findViewById(RP.id(context, "hucn_pop_bg")) != null) {
			container.findViewById(RP.id(context, "hucn_pop_bg")).startAnimation(outAlphaAnimation);
		}
		if (container.findViewById(RP.id(context, "hucn_menu_layout")) != null) {
			container.findViewById(RP.id(context, "hucn_menu_layout")).startAnimation(outAnimation);
		} else {
			container.startAnimation(outAnimation);
		}
	}

	public void destroy() {
		// Every field is cleared; of the other methods, only isShowing() checks for a null window.
		click = null;
		params = null;
		window = null;
		handler = null;
		container = null;
		inAnimation = null;
		outAnimation = null;
		inAlphaAnimation = null;
		outAlphaAnimation = null;
	}

	public void setClick(IClick click) {
		// Stores the action, then dismisses, so the action runs only after the window has closed.
		this.click = click;
		dismiss();
	}

	public boolean isShowing() {
		// False before setMenuView and after destroy().
		if (window != null) {
			return window.isShowing();
		} else {
			return false;
		}
	}

	public interface IClick {
		public void doSomeThing();
	}

	private IClick click;
}
