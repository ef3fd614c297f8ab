/*
 * Base class for the SDK's fragments. A subclass builds its layout once in initView, and
 * onCreateView caches that view in containerView and detaches it from any earlier parent so the
 * same view can be returned again. onAttach stores the host activity in context and onCreate fills
 * mBundle, so the helpers that look up title, step and bottom views in the host activity's layout
 * (not the fragment's own view) work only after attach. setResult and goBack end the page through
 * the activity's onBackPressed, and onDestroy clears the cached state before calling the destroy
 * hook.
 */
package cn.selrilor.common.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selrilor.app.Fragment;
import cn.selrilor.common.constans.HUCNExtra;
import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.utils.AppHelper;
import cn.selrilor.common.utils.DisplayUtils;
import cn.selrilor.common.utils.HucnValidate;
import cn.selrilor.common.utils.L;
import cn.selrilor.common.utils.RP;

public abstract class HucnFragment extends Fragment {
	/**
	 * Host activity, set in onAttach; the helpers do all view lookups and resource queries through
	 * it.
	 */
	protected Activity context;
	/**
	 * The fragment's arguments, or an empty Bundle when none were given. Subclasses also write
	 * into it to pass data on, and onDestroy sets it to null.
	 */
	protected Bundle mBundle;
	protected LayoutInflater inflater;
	/**
	 * View built by initView and kept when the fragment's view is created again, so the layout is
	 * inflated only once per fragment instance.
	 */
	protected View containerView;

	/**
	 * init Fragment view
	 * 
	 * @return
	 */
	protected abstract View initView();

	/**
	 * Release the resource
	 */
	protected void destroy() {

	}

	/**
	 * Set title name
	 * 
	 * @param title
	 */
	protected void setTitle(String title) {
		// Does nothing when the host layout has no title text view.
		int id = RP.id(context, "hucn_title_tv");
		if (context.findViewById(id) != null) {
			((TextView) context.findViewById(id)).setText(title);
		}
	}

	/**
	 * A resid of 0 hides the left title button; any other value becomes its background and shows
	 * it with the given listener.
	 */
	protected void setLeftButton(int resid, OnClickListener l) {
		Button left = (Button) context.findViewById(RP.id(context, "hucn_title_left_btn"));
		if (left != null) {
			if (resid != 0) {
				left.setOnClickListener(l);
				left.setBackgroundResource(resid);
				left.setVisibility(View.VISIBLE);
			} else {
				left.setVisibility(View.GONE);
			}
		}
	}

	protected void setRightButton(int resid, OnClickListener l) {
		// Uses a 30 by 30 dp size and no text.
		setRightButton(resid, null, 30, 30, l);
	}

	/**
	 * Hides the button and returns when resid is 0. Otherwise the button's layout params must be
	 * RelativeLayout.LayoutParams, and width and height are taken in dp and converted with
	 * DisplayUtils.dp2Px.
	 */
	protected void setRightButton(int resid, String name, int width, int height, OnClickListener l) {
		Button right = (Button) context.findViewById(RP.id(context, "hucn_title_right_btn"));
		if (right == null || resid == 0) {
			if (right != null) {
				right.setVisibility(View.GONE);
			}
			return;
		}
		if (!HucnValidate.isEmpty(name)) {
			right.setText(name);
		} else {
			right.setText("");
		}
		right.setOnClickListener(l);
		right.setBackgroundResource(resid);
		right.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) right.getLayoutParams();
		lp1.width = DisplayUtils.dp2Px(width);
		lp1.height = DisplayUtils.dp2Px(height);
		right.setLayoutParams(lp1);
	}

	/**
	 * 设置当前步骤和总步数
	 * 
	 * @param current
	 * @param total
	 */
	public void setCurrentPage(int current, int total) {

		// Existing step views are reused. Otherwise, if the title layout is present, the step
		// layout is inflated into it, centered vertically at the right edge with a 10 dp margin,
		// so a second call finds those views and adds nothing. With neither view present the call
		// has no effect.
		TextView cur = null;
		TextView all = null;
		if (context.findViewById(RP.id(context, "hucn_setting_current_page")) != null) {
			cur = (TextView) context.findViewById(RP.id(context, "hucn_setting_current_page"));
			all = (TextView) context.findViewById(RP.id(context, "hucn_setting_total_page"));
		} else if (context.findViewById(RP.id(context, "hucn_title_layout")) != null) {

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.rightMargin = DisplayUtils.dp2Px(10);

			RelativeLayout layout = (RelativeLayout) context.findViewById(RP.id(context, "hucn_title_layout"));
			View view = LayoutInflater.from(context).inflate(RP.layout(context, "hucn_step_layout"), null);
			layout.addView(view, layoutParams);

			cur = (TextView) context.findViewById(RP.id(context, "hucn_setting_current_page"));
			all = (TextView) context.findViewById(RP.id(context, "hucn_setting_total_page"));
		}

		if (cur != null) {
			// Appending an empty string makes setText show the number as text rather than treat it
			// as a resource id.
			cur.setText(current + "");
		}
		if (all != null) {
			all.setText(total + "");
		}

	}

	public void initBottomLayout(int w, int h) {
		if (context.findViewById(RP.id(context, "hucn_bottom_layout")) != null) {
			LinearLayout bottomLayout = (LinearLayout) context.findViewById(RP.id(context, "hucn_bottom_layout"));
			ViewGroup bootomContainer = (ViewGroup) bottomLayout.getParent();
			ViewGroup.LayoutParams lp = bootomContainer.getLayoutParams();
			// The container's height is h in portrait and w in any other orientation, so callers
			// pass the landscape height as w.
			int mCurrentOrientation = getResources().getConfiguration().orientation;
			switch (mCurrentOrientation) {
				case Configuration.ORIENTATION_PORTRAIT:
					lp.height = h;
					break;
				default:
					lp.height = w;
					break;
			}
			bootomContainer.setLayoutParams(lp);
			// Tapping the service-number text calls PageManager.call with the host activity.
			bottomLayout.findViewById(RP.id(context, "hucn_service_num_no_tv")).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					PageManager.call(context, false);
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		L.i(">>>Fragment onCreateView()");
		this.inflater = inflater;
		// initView runs only on the first view creation; later calls reuse the cached view.
		if (containerView == null)
			containerView = initView();
		// An Android view can have only one parent, so a cached view still attached to an earlier
		// container would fail when the framework adds it again.
		removeParent(containerView);
		return containerView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		L.i(">>>Fragment onViewCreated()");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
		L.i(">>>Fragment onAttach()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps mBundle non-null from here until onDestroy.
		mBundle = (getArguments() != null) ? getArguments() : new Bundle();
		L.i(">>>Fragment onCreate()");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets subclasses re-layout for the new orientation through the changeScreen hook.
		changeScreen();
		L.i(">>>Fragment onConfigurationChanged()");
	}

	@Override
	public void onDestroy() {
		// Fields are cleared before destroy() runs, so a subclass's destroy hook already sees
		// mBundle, inflater and containerView as null.
		mBundle = null;
		inflater = null;
		containerView = null;
		destroy();
		super.onDestroy();
		L.i(">>>Fragment onDestroy()");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		L.i(">>>Fragment onDetach()");
	}

	@Override
	public void onPause() {
		super.onPause();
		L.i(">>>Fragment onPause()");
	}

	@Override
	public void onResume() {
		super.onResume();
		L.i(">>>Fragment onResume()");
	}

	@Override
	public void onStart() {
		super.onStart();
		L.i(">>>Fragment onStart()");
	}

	@Override
	public void onStop() {
		super.onStop();
		L.i(">>>Fragment onStop()");
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		L.i(">>>Fragment startActivity()");
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		L.i(">>>Fragment startActivityForResult()");
	}

	/**
	 * remove form parent
	 * 
	 * @param view
	 */
	protected void removeParent(View view) {
		if (view != null && view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/**
	 * 获取父布局
	 * 
	 * @param view
	 * @return
	 */
	protected ViewGroup getParent(View view) {
		return (ViewGroup) view.getParent();
	}

	public boolean onKeyBack() {
		// By default the back key is not claimed; subclasses may override this.
		return false;
	}

	/**
	 * 根据orientation改变布局参数
	 */
	protected void changeScreen() {

	}

	/**
	 * 更新页面布局
	 */
	protected void updateView() {
		// Acts only when the view is attached. The view is removed, containerView is cleared and
		// initView's return value is ignored, so initView must assign containerView itself, as
		// RechargCenter's does, before it is added back to the same parent.
		if (containerView != null && containerView.getParent() != null) {
			ViewGroup group = (ViewGroup) containerView.getParent();
			group.removeView(containerView);
			containerView = null;
			initView();
			group.addView(containerView);
		}
	}

	/**
	 * Data is read as key and value pairs: setResult("finish", "1") adds the extra finish=1. An
	 * odd count adds no extras, and pairs with a null key are skipped. The "fragment" value is
	 * copied when mBundle exists, the result code is HUCNExtra.RESULTCODE, and the page then
	 * closes through onBackPressed unless the activity is already finishing.
	 */
	protected void setResult(String... data) {
		Intent intent = new Intent();
		if (mBundle != null) {
			intent.putExtra("fragment", mBundle.getString("fragment"));
		}
		if (data != null && data.length % 2 == 0) {
			for (int i = 0; i < data.length - 1; i += 2) {
				if (data[i] != null) {
					L.i("data :key =" + data[i] + " ,val= " + data[i + 1]);
					intent.putExtra(data[i], data[i + 1]);
				}
			}
		}

		context.setResult(HUCNExtra.RESULTCODE, intent);
		if (!context.isFinishing()) {
			context.onBackPressed();
		}
	}

	/**
	 * Back-button listener that hides the soft keyboard, then closes the page the same way
	 * setResult does.
	 */
	protected OnClickListener goBack = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			AppHelper.hideSoftInput(context);
			if (!context.isFinishing()) {
				context.onBackPressed();
			}
		}
	};
}
