/*
 * Modal dialog showing a rotating spinner image and a message line, built from layout and
 * animation resources looked up by name. Back-key presses go to an optional OnKeyDownListener
 * before the dialog's default handling.
 */
package cn.selrilor.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selrilor.common.utils.RP;

public class LoadingDialog extends Dialog {
	private Context context = null;
	private TextView tv_msg;
	private OnKeyDownListener listener;

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;

		View view = LayoutInflater.from(context).inflate(RP.layout(context,"hucn_loading_dialog"), null);
		ImageView img_loading = (ImageView) view.findViewById(RP.id(context,"hucn_loading_iv"));
		tv_msg = (TextView) view.findViewById(RP.id(context,"hucn_loading_msg_tv"));

		RotateAnimation rotateAnimation = (RotateAnimation) AnimationUtils
				.loadAnimation(context, RP.anim(context,"hucn_refresh_rotate"));
		// setAnimation only attaches the rotation; it starts when the image is drawn.
		img_loading.setAnimation(rotateAnimation);
		setContentView(view);
	}

	public void setMsg(String msg) {
		if (tv_msg != null) {
			tv_msg.setText(msg);
		}
	}

	public void setMsg(int resId) {
		if (tv_msg != null) {
			// Resolves the resource through the context stored at construction.
			tv_msg.setText(context.getString(resId));
		}
	}
	
	public void setKeyBackListener(OnKeyDownListener l){
		listener = l;
	}
	
	public interface OnKeyDownListener{
		public void onKeyBack(Dialog dialog);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The listener is called first, then super still handles the key, so a cancelable dialog
		// still closes after the callback.
		if(keyCode == KeyEvent.KEYCODE_BACK && listener != null){
			listener.onKeyBack(this);
		}
		return super.onKeyDown(keyCode, event);
	}

}
