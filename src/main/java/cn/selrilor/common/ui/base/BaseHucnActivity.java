/*
 * Base activity that sets up the window from intent extras and hosts fragments in the container
 * frame. onCreate first calls initScreen, because window features must be requested before content
 * is set. It then calls the subclass initView, which must set the content and container before
 * replace or add is used. initTitle comes last and installs the custom title layout. Fragments are
 * created from a class name through ReflexHelper and tagged with that name, so the same name later
 * finds them for removal, back-key handling and result routing.
 */
package cn.selrilor.common.ui.base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.selrilor.app.Fragment;
import cn.selrilor.app.FragmentActivity;
import cn.selrilor.app.FragmentTransaction;
import cn.selrilor.common.utils.L;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ReflexHelper;

import java.util.List;

public abstract class BaseHucnActivity extends FragmentActivity {
	protected FrameLayout container;
	protected abstract void initView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 initScreen();
		initView();
		initTitle();
	}
	
	/**
	 * "Fullscreen" wins over "IsCustomTitle", and with neither extra the title bar is removed. The
	 * screen is portrait unless "Landscape" is true.
	 */
	private void initScreen(){
		if(getIntent().getBooleanExtra("Fullscreen",false)){
			requestWindowFeature(Window.FEATURE_NO_TITLE);  
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}else if(getIntent().getBooleanExtra("IsCustomTitle",false)){
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}else{
			// 消除标题栏
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		if(getIntent().getBooleanExtra("Landscape",false)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	private void initTitle() {
		if (getIntent().getBooleanExtra("IsCustomTitle",false)) {
			// setFeatureInt for a custom title has to come after the content view is set, which is
			// why initTitle runs after initView.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, RP.layout(this, "hucn_title_layout"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public Fragment getFragmentByTag(String tag) {
		return getSupportFragmentManager().findFragmentByTag(tag);
	}
	
	/**
	 * tagFragment is both the fragment tag and the back-stack name, so Back pops this replacement.
	 * When animation is on, the four animations are the enter, exit, pop-enter and pop-exit
	 * slides.
	 */
	public void replace(Fragment fragment, Bundle bundle, String tagFragment,boolean animation) {
		L.i(">>>HUCNBASE replace " + tagFragment);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (animation) {
			ft.setCustomAnimations(RP.anim(this, "hucn_push_left_in"), RP.anim(this, "hucn_push_left_out"), RP.anim(this, "hucn_push_right_out"), RP.anim(this, "hucn_push_right_in"));
		}
		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		ft.replace(container.getId(), fragment, tagFragment);
		ft.addToBackStack(tagFragment);
		ft.commit();
	}
	
	public void replace(String fragmentName) {
		replace(null, fragmentName,true);
	}
	
	public void replace(String fragmentName, boolean animation) {
		replace(null, fragmentName,animation);
	}
	
	public void replace(Bundle bundle, String fragmentName) {
		replace(bundle, fragmentName,true);
	}
	
	/**
	 * The class name also becomes the tag. If ReflexHelper returns null, nothing is shown and
	 * nothing is reported.
	 */
	public void replace(Bundle bundle, String fragmentName,boolean animation) {
		Fragment f = (Fragment) ReflexHelper.createInstance(fragmentName);
		if (f != null) {
			replace(f, bundle, fragmentName,animation);
		}
	}

	public void add(String fragmentName, Bundle bundle) {
		Fragment f = (Fragment) ReflexHelper.createInstance(fragmentName);
		if (f != null) {
			add(f, fragmentName, bundle);
		}
	}

	public void add(String fragmentName) {
		add(fragmentName, null);
	}

	/**
	 * Unlike replace, add puts nothing on the back stack, so Back does not undo it.
	 */
	public void add(Fragment fragment, String tagFragment, Bundle bundle) {
		L.i(">>>HUCNBASE add " + tagFragment);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		ft.add(container.getId(), fragment, tagFragment);
		ft.commit();
	}

	public void remove(String fragmentName) {
		if (getSupportFragmentManager().findFragmentByTag(fragmentName) != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.remove(getSupportFragmentManager().findFragmentByTag(fragmentName));
			ft.commit();
		}
	}
	
	/**
	 * The "module" extra names the fragment that gets the back key first; a fragment under that
	 * tag must be a HucnFragment for the cast. Returns false when no fragment has that tag.
	 */
	private boolean onKeyBack(){
		String module = getIntent().getStringExtra("module");
		HucnFragment fragment = (HucnFragment) getSupportFragmentManager().findFragmentByTag(module);
		if(fragment != null){
		return	fragment.onKeyBack();
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with no "fragment" extra goes to every fragment in the manager, skipping null
		// entries. A result with that extra goes only to the fragment with that tag, and is
		// dropped if there is none.
		if (data == null || TextUtils.isEmpty(data.getStringExtra("fragment"))) {
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			for (int i = 0; i < fragments.size(); i++) {
				Fragment fragment = fragments.get(i);
				if (fragment != null) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		} else {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(data.getStringExtra("fragment"));
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			boolean key = onKeyBack();
			// A true from the module fragment consumes the key; otherwise the default handling
			// runs.
			if(key){
				return key;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void defaultFinish() {
		// Calls the superclass finish directly, so the slide-out animation set in finish is
		// skipped.
		super.finish();//不附带动画
	}
	
	@Override
	public void finish() {
		super.finish();
		// Set right after finish so that it becomes this activity's exit animation.
		overridePendingTransition(RP.anim(this, "hucn_push_right_in"), RP.anim(this, "hucn_push_right_out"));
	}

}
