/*
 * Shows the logged-in user's account screen with name, id, avatar and three menu rows for changing
 * the password, binding a mobile number and setting password protection. initView reads the user
 * from the shared data center once, builds the view, and calls initListView to set the mobile and
 * protection rows from that user. The binding and protection rows open their pages only while that
 * feature is unset. onActivityResult writes returned values into the shared user and re-runs
 * initListView so the rows refresh.
 */
package cn.selrilor.sdk.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.common.bitmap.ImageLoadCallBack;
import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.constans.HUCNExtra;
import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.model.User;
import cn.selrilor.common.ui.BindingMobileFragment;
import cn.selrilor.common.ui.SecretSettingFrgment;
import cn.selrilor.common.ui.UpdatePwdFragment;
import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.DisplayUtils;
import cn.selrilor.common.utils.HucnValidate;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.view.RoundedImageView;

public class AccountFragment extends HucnFragment {

	public static final String TAG = AccountFragment.class.getName();
	
	private User user;

	@Override
	protected View initView() {
		// The user is cached in this field, and the listeners and initListView read this copy, so
		// it must be set before they run.
		user = HucnDataCenter.getInstance().getLoginUser();

		setTitle(getString(RP.string(context, "hucn_account_manager")));
		setLeftButton(RP.drawable(context, "hucn_btn_back"), goBack);
		
		containerView = inflater.inflate(RP.layout(context, "hucn_account_layout"), null);

		containerView.findViewById(RP.id(context, "hucn_account_menu1")).setOnClickListener(changePasswordListener);
		containerView.findViewById(RP.id(context, "hucn_account_menu2")).setOnClickListener(bindMobileListener);
		containerView.findViewById(RP.id(context, "hucn_account_menu3")).setOnClickListener(secretSettingListener);
		((TextView) containerView.findViewById(RP.id(context, "hucn_account_tv"))).setText(user.getName());
		((TextView) containerView.findViewById(RP.id(context, "hucn_account_id_tv"))).setText(user.getUserId()+"");

		LinearLayout avatorLayout = (LinearLayout) containerView.findViewById(RP.id(context, "hucn_user_iv"));
		final RoundedImageView imageView = new RoundedImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setCornerRadius(10.0f);
		
		String avator = user.getPhotoUrl();
		// The default avatar is set first so the slot is not empty while the photo loads, and the
		// failure callback puts it back.
		imageView.setImageResource(RP.drawable(context, "hucn_default_avator"));
		ImageLoader.getInstance(context).display(context, imageView, avator, 0, new ImageLoadCallBack() {
			@Override
			public void onFailed() {
				imageView.setImageResource(RP.drawable(context, "hucn_default_avator"));
			}
			
			@Override
			public void onCompleted(Bitmap bitmap) {
				imageView.setImageDrawable(new BitmapDrawable(bitmap));
			}
		});
		// The rounded image is built in code and stretched to fill the avatar container from the
		// layout.
		avatorLayout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		initListView();

		return containerView;
	}

	@Override
	public void onStart() {
		super.onStart();
		initBottom();
	}
	
	private void initBottom() {
		// Index 1 is the screen height. For a height of 1920 where dp2Px(15) returns 45 and
		// dp2Px(65) returns 195, the bottom layout gets 1965 and 1725.
		int screenHeight = DisplayUtils.getScreenWH(context)[1];
		initBottomLayout(screenHeight+DisplayUtils.dp2Px(15),screenHeight-DisplayUtils.dp2Px(65));
	}
	
	private void initListView() {
		// A protected account shows the "already set" label and loses menu3's compound drawables,
		// which matches secretSettingListener ignoring clicks in that state.
		if(user.isHasPasswordProtection()){
			containerView.findViewById(RP.id(context, "hucn_account_has_setsecret_tv")).setVisibility(View.VISIBLE);
			((TextView) containerView.findViewById(RP.id(context, "hucn_account_menu3"))).setCompoundDrawables(null, null, null, null);
		}else{
			containerView.findViewById(RP.id(context, "hucn_account_has_setsecret_tv")).setVisibility(View.GONE);
		}
		if(!TextUtils.isEmpty(user.getMobile())){
			TextView tv = (TextView) containerView.findViewById(RP.id(context, "hucn_account_mobile_tv"));
			String mobile = user.getMobile();
			// Mask the middle digits of the bound mobile number
			if (!TextUtils.isEmpty(mobile) && mobile.length() > 7) {
				// Keeps the first three characters and everything from index 7, replacing the four
				// between them, so 13812345678 becomes 138****5678. Numbers of seven or fewer
				// characters are shown unmasked.
				mobile = mobile.substring(0, 3) + "****" + mobile.substring(7);
			}
			tv.setText(mobile);
			((TextView) containerView.findViewById(RP.id(context, "hucn_account_menu2"))).setCompoundDrawables(null, null, null, null);
			tv.setVisibility(View.VISIBLE);
			containerView.findViewById(RP.id(context, "hucn_account_mobile_tip_tv")).setVisibility(View.GONE);
		}else{
			containerView.findViewById(RP.id(context, "hucn_account_mobile_tv")).setVisibility(View.GONE);
			containerView.findViewById(RP.id(context, "hucn_account_mobile_tip_tv")).setVisibility(View.VISIBLE);
		}
	}

	private View.OnClickListener changePasswordListener = new View.OnClickListener() {
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("fragment", TAG);
			if (user != null) {
				bundle.putString("username", user.getName());
			}
			// The password page opens on every click. The username is added only when a user is
			// cached.
			PageManager.go2ActivityForResult(context, bundle,UpdatePwdFragment.TAG);
		}
	};
	private View.OnClickListener bindMobileListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The binding page opens only when no mobile number is stored.
			if(HucnValidate.isEmpty(user.getMobile())){
				Bundle bundle = new Bundle();
				bundle.putString("fragment", TAG);
				bundle.putString("username", user.getName());
				PageManager.go2ActivityForResult(context, bundle,BindingMobileFragment.TAG);
			}
		}
	};
	private View.OnClickListener secretSettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!user.isHasPasswordProtection()){
				Bundle bundle = new Bundle();
				bundle.putString("fragment", TAG);
				bundle.putString("username", user.getName());
				PageManager.go2ActivityForResult(context, bundle,SecretSettingFrgment.TAG);
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result of the binding / password protection pages
		switch (requestCode) {
		case HUCNExtra.REQUESTCODE:
			if(resultCode==HUCNExtra.RESULTCODE){
				// The returned number is written into the shared login user rather than only the
				// local copy, so later reads of the data center see it too.
				if(!HucnValidate.isEmpty(data.getStringExtra("mobile"))){
					HucnDataCenter.getInstance().getLoginUser().setMobile(data.getStringExtra("mobile"));
				}
				// Any non-empty isPasswordProtection extra marks protection as set. The extra's
				// value is not otherwise used.
				if(!HucnValidate.isEmpty(data.getStringExtra("isPasswordProtection"))){
					HucnDataCenter.getInstance().getLoginUser().setHasPasswordProtection(true);
				}
				
				// The user is re-read and only the list rows are redrawn. The name, id and avatar
				// set in initView stay as they were.
				user = HucnDataCenter.getInstance().getLoginUser();
				initListView();
			}
			break;
		}
	}

	@Override
	protected void changeScreen() {
		super.changeScreen();
		// A screen change can alter the height, so the bottom layout is positioned again.
		initBottom();
	}

	@Override
	protected void destroy() {
		// Drops the cached user when the fragment is destroyed.
		user = null;
	}
}
