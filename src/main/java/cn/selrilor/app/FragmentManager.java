/*
 * Wraps the platform fragment manager so callers deal only in Fragment. Transactions come back
 * carrying the resources needed to check animation ids, and lookups are cast to Fragment.
 */
package cn.selrilor.app;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity's platform fragment manager, seen through the page type {@link Fragment}.
 */
public class FragmentManager {
	private final android.app.FragmentManager fm;
	private final Resources resources;

	FragmentManager(android.app.FragmentManager fm, Resources resources) {
		this.fm = fm;
		this.resources = resources;
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(fm.beginTransaction(), resources);
	}

	public Fragment findFragmentByTag(String tag) {
		// An unknown tag gives null; a tag on a platform fragment of another type throws
		// ClassCastException.
		return (Fragment) fm.findFragmentByTag(tag);
	}

	/**
	 * The pages currently added to the activity.
	 */
	public List<Fragment> getFragments() {
		List<Fragment> list = new ArrayList<Fragment>();
		// Platform fragments of other types are skipped rather than cast.
		for (android.app.Fragment f : fm.getFragments()) {
			if (f instanceof Fragment) {
				list.add((Fragment) f);
			}
		}
		return list;
	}
}
