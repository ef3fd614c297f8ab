/*
 * Adds getSupportFragmentManager, which wraps the platform manager anew on each call, and a back
 * press that pops the fragment back stack before finishing.
 */
package cn.selrilor.app;

import android.app.Activity;

/**
 * Activity that hosts {@link Fragment} pages through the platform's fragment manager. Results of
 * requests started by the activity come to onActivityResult; results of requests a fragment
 * started itself are delivered by the platform to that fragment only, so nothing is forwarded here.
 */
public class FragmentActivity extends Activity {

	public FragmentManager getSupportFragmentManager() {
		return new FragmentManager(getFragmentManager(), getResources());
	}

	/**
	 * Goes back one page when the back stack has one, otherwise closes the activity (pages call
	 * this to close themselves after setting a result).
	 */
	@Override
	public void onBackPressed() {
		android.app.FragmentManager fm = getFragmentManager();
		// Popping is skipped once state is saved, because the platform throws then; the activity
		// finishes instead.
		if (!fm.isStateSaved() && fm.popBackStackImmediate()) {
			return;
		}
		finish();
	}
}
