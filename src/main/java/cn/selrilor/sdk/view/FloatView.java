/*
 * Shows a draggable floating button in its own system-level window. The button snaps to the nearer
 * screen edge, opens a five-button menu on the side facing into the screen, and after idle periods
 * fades and then collapses to a small edge tab. A single instance is built through create and
 * driven by show, hide and destroy, and initListener passes menu clicks to an IClickMenu callback.
 * Touch handling, click listeners and timer messages all share the window params, the status byte,
 * isShowMenu and isAddToWindow. startTimer posts a message id to handler after a delay, and
 * handler runs the matching step, so resume leads to fadeout and fadeout leads to sleep, each
 * after deleyTime.
 */
package cn.selrilor.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selrilor.common.utils.DateUtils;
import cn.selrilor.common.utils.DisplayUtils;
import cn.selrilor.common.utils.HucnHandler;
import cn.selrilor.common.utils.L;
import cn.selrilor.common.utils.RP;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 浮动菜单
 */

public class FloatView {

    /**
     * Singleton reference: create fills it once, destroy clears it, and handler drops all timer
     * messages while it is null.
     */
    private static FloatView popView;
    /**
     * Taken as the application context in the constructor, so the instance does not hold on to the
     * component that was passed in.
     */
    private Context mContext;
    private WindowManager windowManager;
    private RelativeLayout iconLayout;
    private ImageView icon;
    /**
     * Window params of the main button. Their x and y are the live position, and the menus, the
     * small tab and the flag views read them to choose their side and height.
     */
    private WindowManager.LayoutParams iconParams;
    /**
     * Side length in pixels of the square button window, and also the height of both menu windows.
     */
    private int iconHeight;

    private ImageView smallIcon;
    private RelativeLayout smallIconLayout;
    /**
     * Window params of the collapsed tab. Its x and y are filled in by sleep and refresh.
     */
    private WindowManager.LayoutParams smallIconParams;

    private LinearLayout leftLayout;
    private LinearLayout rightLayout;

    // 0: 正常, 1: 淡出, -1: 收起为小图标
    private byte status;
    /**
     * True from show until hide. While false, handler ignores timer messages, so a hidden button
     * is neither re-added nor changed.
     */
    private boolean isAddToWindow;
    private boolean isShowMenu;

    /**
     * Raw screen coordinates of the latest touch event. onTouch writes them before its switch, and
     * refreshView reads them during a drag.
     */
    private float mTouchX, mTouchY;
    /**
     * Half the screen width in pixels, read once in initIconView. An x below it counts as the left
     * side, and twice its value is used as the right-edge position.
     */
    private float mx;

    /**
     * Milliseconds between idle steps: from normal to faded, and from faded to collapsed.
     */
    private final int deleyTime = 3000;

    /**
     * The order matters. initIconView sets iconHeight before initIconLayoutParams uses it for the
     * button window size; if the calls were swapped, that window would be 0 by 0.
     */
    private FloatView(Context ctx) {
        mContext = ctx.getApplicationContext();
        initIconView(mContext);
        initSmalIconlLayout(mContext);
        initIconLayoutParams(mContext);
        L.i("》》》实例化浮动菜单");
    }

    /**
     * Builds the instance only on the first call. Later context arguments are ignored until
     * destroy clears the reference.
     */
    public static FloatView create(Context context) {
        if (popView == null) {
            popView = new FloatView(context);
        }
        L.i("》》》返回已经实例化的浮动菜单");
        return popView;
    }

    /**
     * Builds the collapsed tab: an image filling the layout, plus a 10 dp dot at an 8/6 dp offset
     * that stays hidden until showFlagView. The dot gets id 1 so that hideFlagView and
     * showFlagView can find it. Tapping the tab opens the menu.
     */
    private void initSmalIconlLayout(Context context) {
        smallIcon = new ImageView(context);

        smallIconLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        int size = DisplayUtils.dp2Px(10);
        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(size, size);
        ImageView flagView1 = new ImageView(context);
        flagView1.setId(1);
        p1.leftMargin = DisplayUtils.dp2Px(8);
        p1.topMargin = DisplayUtils.dp2Px(6);
        flagView1.setBackgroundResource(RP.drawable(context, "hucn_bg_red_dot"));
        flagView1.setVisibility(View.GONE);

        smallIconLayout.addView(smallIcon, params);
        smallIconLayout.addView(flagView1, p1);

        smallIcon.setOnClickListener(new MenuListener());
    }

    private void initIconLayoutParams(Context context) {
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        iconParams = new WindowManager.LayoutParams(iconHeight, iconHeight,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSPARENT);
        iconParams.gravity = Gravity.LEFT | Gravity.TOP;
        iconParams.x = 0;
        // The start position is half the screen height minus three times dp2Px(30). For example,
        // with a height of 1920 and dp2Px(30) returning 90, y = 960 - 270 = 690.
        iconParams.y = context.getResources().getDisplayMetrics().heightPixels / 2
                - 3 * DisplayUtils.dp2Px(30);

        // The tab is 25 by 45 dp. Its position is left unset here and is placed later by sleep.
        int smallWidth = DisplayUtils.dp2Px(25);
        int smallHeight = DisplayUtils.dp2Px(45);
        smallIconParams = new WindowManager.LayoutParams(smallWidth, smallHeight,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSPARENT);
        smallIconParams.gravity = Gravity.LEFT | Gravity.TOP;
    }

    private void initIconView(Context context) {
        iconHeight = (int) context.getResources().getDimension(
                RP.dimen(context, "hucn_float_menu_size"));
        mx = context.getResources().getDisplayMetrics().widthPixels / 2;

        leftLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                RP.layout(context, "hucn_float_view_left"), null);

        rightLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                RP.layout(context, "hucn_float_view_right"), null);


        // Both menus share these five listener objects, so the same button number does the same
        // action on either side.
        BBSListener clickBBS = new BBSListener();
        GiftListener clickGift = new GiftListener();
        AccountListener clickAccount = new AccountListener();
        MessageListener clickMessage = new MessageListener();
        ServiceListener clickService = new ServiceListener();

        leftLayout.findViewById(RP.id(context, "hucn_left_menu_btn1")).setOnClickListener(clickGift);
        leftLayout.findViewById(RP.id(context, "hucn_left_menu_btn2")).setOnClickListener(clickAccount);
        leftLayout.findViewById(RP.id(context, "hucn_left_menu_btn3")).setOnClickListener(clickService);
        leftLayout.findViewById(RP.id(context, "hucn_left_menu_btn4")).setOnClickListener(clickMessage);
        leftLayout.findViewById(RP.id(context, "hucn_left_menu_btn5")).setOnClickListener(clickBBS);

        rightLayout.findViewById(RP.id(context, "hucn_right_menu_btn1")).setOnClickListener(clickGift);
        rightLayout.findViewById(RP.id(context, "hucn_right_menu_btn2")).setOnClickListener(clickAccount);
        rightLayout.findViewById(RP.id(context, "hucn_right_menu_btn3")).setOnClickListener(clickService);
        rightLayout.findViewById(RP.id(context, "hucn_right_menu_btn4")).setOnClickListener(clickMessage);
        rightLayout.findViewById(RP.id(context, "hucn_right_menu_btn5")).setOnClickListener(clickBBS);

        iconLayout = (RelativeLayout) LayoutInflater.from(context).inflate(
                RP.layout(context, "hucn_float_icon"), null);
        icon = (ImageView) iconLayout.findViewById(RP
                .id(context, "hucn_float_icon"));

        // The touch listener sits on the whole button layout and handles dragging, tapping and
        // outside touches on its own.
        iconLayout.setOnTouchListener(new TouchListener());
    }

    private class MenuListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showMenu();
        }
    }

    /**
     * Removes whichever menu window is attached and restarts the idle countdown, so message 0
     * fades the button after deleyTime.
     */
    private void hideMenu() {
        if (leftLayout.getParent() != null) {
            windowManager.removeView(leftLayout);
        }
        if (rightLayout.getParent() != null) {
            windowManager.removeView(rightLayout);
        }
        isShowMenu = false;
        startTimer(0, deleyTime);
    }

    /**
     * Reached from a tap on the button or on the tab. Removes the tab, attaches the button with
     * its normal image, and opens the menu away from the nearer edge: with mx 540, a button at x 0
     * gets the right menu. Leaves status unchanged. Schedules message 3, which closes the menu
     * after 5000 ms unless a later startTimer call replaces it.
     */
    private void showMenu() {
        if (smallIconLayout.getParent() != null) {
            windowManager.removeView(smallIconLayout);
        }
        if (iconLayout.getParent() == null) {
            windowManager.addView(iconLayout, iconParams);
        }
        iconLayout.setVisibility(View.VISIBLE);
        icon.setBackgroundResource(RP.drawable(mContext, "hucn_icon_float"));
        if (iconParams.x < mx) {
            addRightMenu();
        } else {
            addLeftMenu();
        }
        isShowMenu = true;
        chooseServiceBg();
        startTimer(3, 5000);
    }

    private void addRightMenu() {

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                iconHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSPARENT);

        params.gravity = Gravity.LEFT | Gravity.TOP;
        // With left gravity, an x of iconHeight starts the menu just to the right of a button at
        // the left edge, level with it.
        params.x = iconHeight;
        params.y = iconParams.y;

        if (rightLayout.getParent() == null) {
            windowManager.addView(rightLayout, params);
        }
    }

    private void addLeftMenu() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                iconHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSPARENT);

        // Right gravity makes x count from the right screen edge, so the menu ends just to the
        // left of a button snapped to that edge.
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.x = iconHeight;
        params.y = iconParams.y;

        if (leftLayout.getParent() == null) {
            windowManager.addView(leftLayout, params);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private class TouchListener implements View.OnTouchListener {
        /**
         * The raw position at touch-down, and the touch offset inside the button. The offset keeps
         * the grabbed point under the finger while dragging.
         */
        private float mStartX, mStartY;
        private float x, y;

        /**
         * True when this touch-down closed an open menu, so the matching release does not reopen
         * it at once.
         */
        private boolean isHide;

        public boolean onTouch(View v, MotionEvent event) {
            int eventaction = event.getAction();

            mTouchX = event.getRawX();
            mTouchY = event.getRawY();

            switch (eventaction) {
                case MotionEvent.ACTION_DOWN: // 按下
                    mStartX = mTouchX;
                    mStartY = mTouchY;
                    x = event.getX();
                    y = event.getY();
                    // Any touch-down wakes a faded or collapsed button; resume also restarts the
                    // fade countdown.
                    if (status != 0) {
                        resume();
                    }
                    if (isShowMenu) {
                        hideMenu();
                        isHide = true;
                    }else {
                        isHide = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE: // 移动
                    refreshView(x, y);
                    break;
                case MotionEvent.ACTION_UP: // 抬起
                    // On release: restart the fade countdown, snap to the nearer edge, and count
                    // the gesture as a tap only if it moved less than 10 px on both axes. For
                    // example, a press at (100, 800) released at (106, 795) is a tap, but one
                    // released at (115, 800) is a drag.
                    startTimer(0, deleyTime);
                    stopRefresh(event.getRawX());
                    if ((Math.abs(event.getRawX() - mStartX) < 10)
                            && (Math.abs(event.getRawY() - mStartY) < 10)) {
                        if (status == 0 && !isShowMenu && !isHide) {
                            showMenu();
                        }
                    }
                    break;
                // Delivered because of FLAG_WATCH_OUTSIDE_TOUCH; any touch elsewhere closes an
                // open menu, and leaves the fade and collapse timers alone otherwise.
                case MotionEvent.ACTION_OUTSIDE:// 点击窗口外部
                    if (isShowMenu) {
                        hideMenu();
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Marks the button as faded, swaps in the idle image, and schedules message 1, so sleep
     * collapses it after another deleyTime.
     */
    private void fadeout() {
        status = 1;
        icon.setBackgroundResource(RP.drawable(mContext, "hucn_icon_float_default"));
        startTimer(status, deleyTime);
    }

    /**
     * Returns to the normal state and image, and schedules message 0 so the button fades again
     * after deleyTime.
     */
    private void resume() {
        status = 0;
        icon.setBackgroundResource(RP.drawable(mContext, "hucn_icon_float"));
        startTimer(status, deleyTime);
    }

    /**
     * Hides the button with GONE while its window stays attached. Puts the tab on the same edge,
     * 10 dp lower than the button. No further timer is scheduled, so the tab stays until it is
     * tapped.
     */
    private void sleep() {
        iconLayout.setVisibility(View.GONE);
        if (iconParams.x < mx) {
            smallIconParams.x = 0;
            smallIcon.setBackgroundResource(RP.drawable(mContext, "hucn_icon_left"));
        } else {
            smallIconParams.x = (int) (mx * 2);
            smallIcon.setBackgroundResource(RP.drawable(mContext, "hucn_icon_right"));
        }
        smallIconParams.y = iconParams.y + DisplayUtils.dp2Px(10);
        if (smallIconLayout.getParent() == null) {
            windowManager.addView(smallIconLayout, smallIconParams);
        }
        status = -1;
    }

    /**
     * A collapsed button is restored by message 1, which runs sleep to re-add the tab. Otherwise
     * the button window is attached and its idle chain restarts at the current stage: normal
     * restarts the fade, faded restarts the collapse.
     */
    public void show() {
        if (status == -1) {
            handler.sendEmptyMessage(1);
        } else {
            if (iconLayout.getParent() == null) {
                windowManager.addView(iconLayout, iconParams);
            }
            iconLayout.setVisibility(View.VISIBLE);
            if (status == 0) {
                resume();
            } else if (status == 1) {
                fadeout();
            }
        }
        isAddToWindow = true;
        L.i("》》》显示浮动菜单");
    }

    /**
     * Detaches each of the four windows that is attached. Status and position are kept, so the
     * next show resumes from the same stage. A pending timer message is dropped by handler because
     * isAddToWindow is now false.
     */
    public void hide() {

        if (iconLayout.getParent() != null) {
            windowManager.removeView(iconLayout);
        }
        if (leftLayout.getParent() != null) {
            windowManager.removeView(leftLayout);
        }
        if (rightLayout.getParent() != null) {
            windowManager.removeView(rightLayout);
        }
        if (smallIconLayout.getParent()!= null) {
            windowManager.removeView(smallIconLayout);
        }

        isAddToWindow = false;
        L.i("》》》隐藏浮动菜单");
    }

    /**
     * Only clears the singleton reference; after this, handler ignores any timer message still to
     * come.
     */
    public void destroy() {
        popView = null;
        L.i("》》》释放浮动菜单");
    }

    /**
     * Places the button so the grabbed point stays under the finger, subtracting the top of the
     * visible frame. For example, raw (500, 900), offset (40, 30) and top 60 give x 460 and y 810.
     */
    private void refreshView(float x, float y) {
        View rootView = iconLayout.getRootView();
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int statusBarHeight = r.top;

        iconParams.x = (int) (mTouchX - x);
        iconParams.y = (int) (mTouchY - statusBarHeight - y);

        refresh(false);
    }

    /**
     * Moves the button window if it is attached; otherwise adds it back. If the button is
     * collapsed at that point, the tab is added too, 10 dp below it. With deley set, the fade
     * countdown restarts.
     */
    private void refresh(boolean deley) {
        if (iconLayout.getParent() != null) {
            windowManager.updateViewLayout(iconLayout, iconParams);
        } else {
            windowManager.addView(iconLayout, iconParams);
            if (iconLayout.getVisibility() == View.GONE) {
                smallIconParams.y = iconParams.y + DisplayUtils.dp2Px(10);
                windowManager.addView(smallIconLayout, smallIconParams);
            }
        }
        if (deley) {
            startTimer(0, deleyTime);
        }
    }

    /**
     * Holds at most one pending idle step, because startTimer cancels the previous timer first.
     */
    private Timer timer;

    /**
     * After dey milliseconds, sends what to handler from the timer's thread. Cancelling the old
     * timer first means a newly scheduled step replaces one still pending.
     */
    private void startTimer(int what, int dey) {

        final int msgid = what;
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {

                handler.sendEmptyMessage(msgid);

            }
        };
        stopTimer();
        timer = new Timer();
        timer.schedule(timerTask, dey);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Snaps to the edge on the release side. With mx 540, a release at x 300 gives x 0, and one at
     * 700 gives x 1080. The flag dot then follows to that side.
     */
    private void stopRefresh(float x) {
        if (x < mx) {
            iconParams.x = 0;
        } else {
            iconParams.x = (int) (mx * 2);
        }
        refresh(false);
        refreshFlagView(x);
    }

    /**
     * Maps timer ids to steps: 0 fades, 1 collapses, 3 closes the menu. Messages are dropped once
     * the instance is destroyed or hidden.
     */
    private HucnHandler handler = new HucnHandler() {
        @Override
        protected void handleMessage(Message msg) {
            L.i("浮动菜单接受到消息：" + msg.what + "  " + isAddToWindow);
            if (popView == null) {
                return;
            }
            if (!isAddToWindow) {
                return;
            }
            switch (msg.what) {
                case 0:
                    fadeout();
                    break;
                case 1:
                    sleep();
                    break;
                case 2:
                    refresh(true);
                    break;
                case 3:
                    hideMenu();
                    break;
                default:
                    resume();
                    break;
            }
        }
    };

    /**
     * Each menu listener closes the menu first and then forwards to the callback if one is set;
     * without a callback, a click only closes the menu.
     */
    private class BBSListener implements View.OnClickListener {
        public void onClick(View v) {
            hideMenu();
            if (click != null) {
                click.go2BBS();
            }
        }
    }

    private class ServiceListener implements View.OnClickListener {
        public void onClick(View v) {
            hideMenu();
            if (click != null) {
                click.go2Service();
            }
        }
    }

    private class MessageListener implements View.OnClickListener {
        public void onClick(View v) {
            hideMenu();
            if (click != null) {
                click.go2Message();
            }
        }
    }

    private class AccountListener implements View.OnClickListener {
        public void onClick(View v) {
            hideMenu();
            if (click != null) {
                click.go2Account();
            }
        }
    }

    private class GiftListener implements View.OnClickListener {
        public void onClick(View v) {
            hideMenu();
            if (click != null) {
                click.go2Gift();
            }
        }
    }

    /**
     * Receiver of menu actions, set through initListener; it may stay null.
     */
    private IClickMenu click;

    public void initListener(IClickMenu clickMenu) {
        click = clickMenu;
    }

    public interface IClickMenu {
        public void go2BBS();

        public void go2Service();

        public void go2Message();

        public void go2Account();

        public void go2Gift();
    }

    /**
     * Hides every red dot: both on the button, one on each menu, and the tab dot with id 1.
     */
    public void hideFlagView() {
        if (iconLayout != null) {
            iconLayout.findViewById(RP.id(mContext, "hucn_float_left_flag_ic")).setVisibility(View.GONE);
            iconLayout.findViewById(RP.id(mContext, "hucn_float_right_flag_ic")).setVisibility(View.GONE);
        }
        if (leftLayout != null) {
            leftLayout.findViewById(RP.id(mContext, "hucn_left_menu_flag")).setVisibility(View.GONE);
        }
        if (rightLayout != null) {
            rightLayout.findViewById(RP.id(mContext, "hucn_right_menu_flag")).setVisibility(View.GONE);
        }
        if (smallIconLayout != null) {
            smallIconLayout.findViewById(1).setVisibility(View.GONE);
        }
    }

    /**
     * On the button, shows only the dot on the side of its current x; on both menus and the tab,
     * shows all dots. Returns early if iconParams is null.
     */
    public void showFlagView() {
        if (iconParams == null) {
            return;
        }
        if (iconParams.x < mx) {
            iconLayout.findViewById(RP.id(mContext, "hucn_float_left_flag_ic")).setVisibility(View.VISIBLE);
        } else {
            iconLayout.findViewById(RP.id(mContext, "hucn_float_right_flag_ic")).setVisibility(View.VISIBLE);
        }

        leftLayout.findViewById(RP.id(mContext, "hucn_left_menu_flag")).setVisibility(View.VISIBLE);
        rightLayout.findViewById(RP.id(mContext, "hucn_right_menu_flag")).setVisibility(View.VISIBLE);
        smallIconLayout.findViewById(1).setVisibility(View.VISIBLE);
    }


    /**
     * Runs only if one of the button's dots is already showing, and moves it to the side where the
     * button was released.
     */
    private void refreshFlagView(float x) {
        if (iconLayout.findViewById(RP.id(mContext, "hucn_float_left_flag_ic")).getVisibility() == View.VISIBLE
                || iconLayout.findViewById(RP.id(mContext, "hucn_float_right_flag_ic")).getVisibility() == View.VISIBLE) {
            if (x < mx) {
                iconLayout.findViewById(RP.id(mContext, "hucn_float_left_flag_ic")).setVisibility(View.VISIBLE);
                iconLayout.findViewById(RP.id(mContext, "hucn_float_right_flag_ic")).setVisibility(View.GONE);
            } else {
                iconLayout.findViewById(RP.id(mContext, "hucn_float_left_flag_ic")).setVisibility(View.GONE);
                iconLayout.findViewById(RP.id(mContext, "hucn_float_right_flag_ic")).setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Picks the top image of button 3 on both menus. It starts from the default image and switches
     * to the other one only inside a time window.
     */
    private void chooseServiceBg() {
        int rid = RP.drawable(mContext, "hucn_btn_service_default");

        TextView leftMenu = (TextView) leftLayout.findViewById(RP.id(mContext, "hucn_left_menu_btn3"));
        TextView rightMenu = (TextView) rightLayout.findViewById(RP.id(mContext, "hucn_right_menu_btn3"));

        int week = DateUtils.getWeekOfDate(new Date(System.currentTimeMillis()));
        // For getWeekOfDate results 0 and 6, the window runs from afterTime(9, 40) to
        // beforeTime(18, 20); for other values it ends at beforeTime(21, 20).
        if (week == 0 || week == 6) {
            if (DateUtils.beforeTime(18, 20) && DateUtils.afterTime(9, 40)) {
                rid = RP.drawable(mContext, "hucn_btn_service");
            }
        } else {
            if (DateUtils.beforeTime(21, 20) && DateUtils.afterTime(9, 40)) {
                rid = RP.drawable(mContext, "hucn_btn_service");
            }
        }

        leftMenu.setCompoundDrawablesWithIntrinsicBounds(0, rid, 0, 0);
        rightMenu.setCompoundDrawablesWithIntrinsicBounds(0, rid, 0, 0);
    }

}
