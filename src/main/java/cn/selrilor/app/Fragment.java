/*
 * Gives SDK pages a type of their own over the platform Fragment, which FragmentManager and
 * FragmentTransaction take and return.
 */
package cn.selrilor.app;

/**
 * A page hosted by {@link FragmentActivity}. It is the platform's own fragment, so lifecycle,
 * back stack, configuration changes and results of its own startActivityForResult calls are
 * handled by the platform.
 */
public class Fragment extends android.app.Fragment {

	public Fragment() {
	}
}
