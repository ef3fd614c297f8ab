/*
 * Forwards each call to the wrapped platform transaction and returns this for chaining. Only
 * setCustomAnimations alters its input. Nothing happens until commit, which returns the back stack
 * entry id, or a negative number without addToBackStack.
 */
package cn.selrilor.app;

import android.content.res.Resources;

/**
 * A platform fragment transaction taking {@link Fragment} pages.
 */
public class FragmentTransaction {
	private final android.app.FragmentTransaction ft;
	private final Resources resources;

	FragmentTransaction(android.app.FragmentTransaction ft, Resources resources) {
		this.ft = ft;
		this.resources = resources;
	}

	public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
		ft.setCustomAnimations(animator(enter), animator(exit), animator(popEnter), animator(popExit));
		return this;
	}

	// The platform loads these ids with AnimatorInflater, which throws on a view animation
	// (res/anim, e.g. <translate>), so only animator resources are passed and any other id becomes
	// 0: the page then changes without a transition animation.
	private int animator(int id) {
		// For example, an id of type anim becomes 0 and an animator id passes through; an id the
		// resources do not know makes getResourceTypeName throw.
		return id != 0 && "animator".equals(resources.getResourceTypeName(id)) ? id : 0;
	}

	public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
		ft.add(containerViewId, fragment, tag);
		return this;
	}

	public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
		ft.replace(containerViewId, fragment, tag);
		return this;
	}

	public FragmentTransaction remove(Fragment fragment) {
		ft.remove(fragment);
		return this;
	}

	public FragmentTransaction addToBackStack(String name) {
		ft.addToBackStack(name);
		return this;
	}

	public int commit() {
		return ft.commit();
	}
}
