/*
 * Shows messages as floating windows at the top of the screen. One show() builds a banner from an
 * ad, either an image sized to the screen or a dark text strip, and adds it to the WindowManager
 * as a system-alert window. onResume() and onStop() add and remove that window along with the
 * Activity, and remove() discards it. The other show() passes an animated view to ToastUtil for
 * 5000 ms; a tap on it calls the listener and opens the message list for the stored uid. wm, view
 * and params belong to the banner path, and all are null after remove().
 */
package cn.selrilor.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.model.domain.SDK_PopAdv;
import cn.selrilor.common.ui.MessageListFragment;
import cn.selrilor.common.utils.DisplayUtils;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ToastUtil;

/**
 * <br>类描述: 提示消息窗口
 */
public class HucnToastView {
	private Activity context;
	private WindowManager wm;
	private View view;
	private LayoutParams params;
	
	public HucnToastView(Activity aty){
		this.context = aty;
		
	}
	
	/**
	 * <br>功能简述:activity.onResume()
	 */
	public void onResume(){
		// Adds back only a banner that was built and is now detached, for example after onStop(),
		// so the same view is never added twice.
		if(wm != null && view != null && params != null && view.getParent() == null){
			wm.addView(view, params);
		}
	}
	/**
	 * <br>功能简述:activity.onStop()
	 */
	public void onStop(){
		// A non-null parent means the view is currently attached to the window manager.
		if(wm != null && view != null && view.getParent() != null){
			wm.removeView(view);
		}
	}
	
	private void remove(){
		onStop();
		// Once these are cleared, onResume() does nothing until the next show().
		wm= null;
		view = null;
		params = null;
	}
	
	public void show(final SDK_PopAdv ad, final OnClickListener listener, 
			boolean isAdd){
		// While a banner is on screen, new calls are ignored; a detached banner is thrown away and
		// replaced.
		if(view != null && view.getParent() != null) return;
		remove();
		// 50 dp is the text-banner height; the image branch replaces it with a pixel value.
		int height = 50;
		wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		view = context.getLayoutInflater().inflate(RP.layout(context, "hucn_toast_message_layout"), null);
		LinearLayout closeBtn = (LinearLayout) view.findViewById(RP.id(context, "hucn_toast_close_layout"));
		if(ad.isAllowClose()){
			closeBtn.setVisibility(View.VISIBLE);
			closeBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					remove();
				}
			});
		}
		
		String message = ad.getTitle();
		String imageUrl = ad.getImageUrl();
			view.findViewById(RP.id(context, "hucn_toast_sound_iv")).setVisibility(View.GONE);
			
		if(!TextUtils.isEmpty(imageUrl)){
			// Width is the screen width less 10 dp. Example: 1080 px at density 3 gives 1080 - 30
			// = 1050. When isOrientation is true the height is screen height / 14; otherwise it is
			// 1050 / 8 = 131 px by integer division.
			int widht = DisplayUtils.getScreenWH(context)[0] - DisplayUtils.dp2Px(10);
			if(DisplayUtils.isOrientation(context)){
				height = DisplayUtils.getScreenWH(context)[1] / 14;
			}else{
			    height = widht / 8;
			}
			ImageView iv = (ImageView) view.findViewById(RP.id(context, "hucn_toast_iv"));
			ImageLoader.getInstance(context).display(iv, imageUrl);
			view.findViewById(RP.id(context, "hucn_toast_tip_tv")).setVisibility(View.GONE);
			iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					remove();
					
					// Uses the listener captured from this call, not the listener field.
					if(listener != null && listener != null){
						listener.onClick();
					}
				}
			});
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) iv.getLayoutParams();
			p.width = widht;
			p.height = height;
			iv.setLayoutParams(p);
			// Drops the container background so only the image shows.
			view.findViewById(RP.id(context, "hucn_toast_main_layout")).setBackgroundDrawable(null);
		}else{
			// Converts the 50 dp default to pixels for the window height, while the TextView
			// itself is set to 43 dp.
			height = DisplayUtils.dp2Px(height);
			TextView tv = (TextView) view.findViewById(RP.id(context, "hucn_toast_tip_tv"));
            tv.setBackgroundColor(Color.parseColor("#2b2b2b"));
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) tv.getLayoutParams();
            p.width = DisplayUtils.getScreenWH(context)[0] - DisplayUtils.dp2Px(10);
            p.height = DisplayUtils.dp2Px(43);
            tv.setLayoutParams(p);
			tv.setText(message + "       ");
			tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					remove();
					if(listener != null && listener != null){
						listener.onClick();
					}
				}
			});
		}
		params  = initParams(ViewGroup.LayoutParams.FILL_PARENT, height);
		// With isAdd false the banner is built but attached only by a later onResume().
		if(isAdd){
			wm.addView(view, params);
		}
	}
	
	public interface OnClickListener{
		public void onClick();
	}
	
	
	
	/**
	 * 消息ID
	 */
	private long uid;
	/**
	 * Read only by the toast view's click handler; the banner path uses its own captured listener.
	 */
	private OnClickListener listener;
	
	public void show(String msg, long uid, OnClickListener l){
		this.uid = uid;
		// The toast's tap reads this field when it happens, so a later call replaces the listener
		// for a toast that is still visible.
		this.listener = l;
		ToastUtil.showAnimationToast(context, initToastView(msg), 5000, 
				initParams(DisplayUtils.dp2Px(200), DisplayUtils.dp2Px(130)));
	}
	
	private LayoutParams initParams(int width, int height) {

		LayoutParams params  = new LayoutParams();
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		params.alpha = 0.85f;
		params.width = width;
		params.height = height;
		// TYPE_SYSTEM_ALERT draws above other apps and needs the system alert window permission;
		// FLAG_NOT_FOCUSABLE keeps key input with the Activity.
		params.type = LayoutParams.TYPE_SYSTEM_ALERT;  
		params.flags = LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_NOT_FOCUSABLE;
		params.format = PixelFormat.TRANSLUCENT;
		
			// No window animation; the toast's slide-in is done by a view animation in
			// initToastView.
			params.windowAnimations = 0;
		
		return params;
	}
	
	
	
	/**
	 * 
     * <br>功能简述:初始化当前Toast View
     */
    private View initToastView(String msg){
    	View view = context.getLayoutInflater().inflate(RP.layout(context,"hucn_toast_message_layout"), null);
    	TextView tv = (TextView) view.findViewById(RP.id(context, "hucn_toast_tip_tv"));
    	tv.setText(msg);
    	// Slides the content down from 70 dp above its place to its final position over 300 ms,
    	// and stays there.
    	TranslateAnimation animation = new TranslateAnimation(0, 0, -(DisplayUtils.dp2Px(context, 70)), 0);
    	animation.setDuration(300);
    	animation.setFillAfter(true);
    	animation.setInterpolator(new LinearInterpolator());
    	view.findViewById(RP.id(context, "hucn_toast_main_layout")).startAnimation(animation);
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onClick();
				}
					// Hides the toast before opening the message list.
					view.setVisibility(View.GONE);
					go2Message();
			}
		});
		return view;
    }
    
    /**
     * 
     * <br>功能简述:启动消息中心
     */
    private void go2Message(){
			Bundle bundle = new Bundle();
			// The user id goes under the key "uid".
			bundle.putLong("uid", uid);//关联消息的ID
    		PageManager.go2Activity(context, bundle, MessageListFragment.TAG);
    } 
	
}
