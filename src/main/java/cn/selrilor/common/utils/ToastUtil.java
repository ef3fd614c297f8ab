/*
 * Shows short messages either as standard Toasts or as views added straight to the window manager.
 * showMessage adds the view and posts a delayed message 101 that carries it. mHandler removes that
 * view when the message arrives, if it is still attached. The window manager, default params and
 * handler are static and shared by every call. Showing a view that is already attached only
 * restarts its removal timer.
 */
package cn.selrilor.common.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Empty or null text is ignored. Off the main thread, only an Activity context shows anything,
     * through runOnUiThread; other contexts show nothing from a background thread.
     */
    public static void showMessage(Context mContext, final String msg) {
        if (!TextUtils.isEmpty(msg)) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                if (mContext instanceof Activity) {
                    final Activity activity = (Activity) mContext;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            } else {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /** 动画 */
    public static void showAnimationToast(Context context, String msg) {
        // The layout and the text view id are resolved by name through RP.
        View view = LayoutInflater.from(context).inflate(RP.layout(context, "hucn_toast_layout"), null);
        TextView tv = (TextView) view.findViewById(RP.id(context, "hucn_toast_msg_tv"));
        tv.setText(msg);
        // The text slides up from 200 pixels below its place over 200 ms; fillAfter keeps it at
        // the end position.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 200, 0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new LinearInterpolator());
        tv.startAnimation(animation);
        // Shows the view for 3000 ms; if mParams is null, showMessage builds its default
        // parameters.
        showMessage(context, null, view, 3000, mParams);

    }

    /**
     * Reset on every showMessage call and read by mHandler to remove views.
     */
    static WindowManager mWindowManager;
    static WindowManager.LayoutParams mParams;

    public static void showAnimationToast(Activity context, View view, int time, WindowManager.LayoutParams params) {
        showMessage(context, null, view, time, params);
    }

    /**
     * Returns at once when msg is empty and view is null; a supplied view takes precedence over
     * msg.
     */
    public static void showMessage(final Context context, final String msg, View view, int length, WindowManager.LayoutParams params) {
        if (TextUtils.isEmpty(msg) && view == null) {
            return;
        }
        // Obtained through the application context, not the caller's context.
        mWindowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (view == null) {
            view = new TextView(context);
            ((TextView) view).setText(msg);
        }

        // A view with no parent is added now; an already attached view keeps its window and only
        // has its removal rescheduled.
        if (view.getParent() == null) {
            if (params == null) {
                params = new WindowManager.LayoutParams();
                params.gravity = Gravity.BOTTOM;
                params.alpha = 0.85f;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                params.flags = 2008;
                params.format = PixelFormat.TRANSLUCENT;
                params.windowAnimations = 0;
            }

            // verticalMargin is a fraction of the screen height, so a plain TextView sits 20% up
            // from the bottom and a custom view sits at the bottom edge. This also changes a
            // params object passed in by the caller.
            if (view instanceof TextView) {
                params.verticalMargin = 0.2f;

            } else {
                params.verticalMargin = 0f;

            }
            mWindowManager.addView(view, params);
            // What 101 with the view as obj lets the else branch below cancel this exact removal
            // by view.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(101, view), length);
        } else {
            // Clears this view's pending removal before rescheduling it.
            mHandler.removeMessages(101, view);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(101, view), length);
        }

    }

    /**
     * Created without an explicit Looper, so it runs on the thread that first loads this class.
     * Views already detached are skipped, so a late removal message does nothing.
     */
    static Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            View v = (View) msg.obj;
            if (v != null && v.getParent() != null) {
                mWindowManager.removeView(v);
            }
        }
    };
}
