/*
 * Maps resource names to ids at run time, with one method per resource type, all going through
 * getId.
 */
package cn.selrilor.common.utils;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's own package, so the SDK needs no R class. A name
 * that does not exist gives 0.
 */
public class RP {

	private RP() {
	}

	public static int layout(Context context, String name) {
		return getId(context, name, "layout");
	}

	public static int id(Context context, String name) {
		return getId(context, name, "id");
	}

	public static int string(Context context, String name) {
		return getId(context, name, "string");
	}

	public static int drawable(Context context, String name) {
		return getId(context, name, "drawable");
	}

	public static int anim(Context context, String name) {
		return getId(context, name, "anim");
	}

	public static int color(Context context, String name) {
		return getId(context, name, "color");
	}

	public static int style(Context context, String name) {
		return getId(context, name, "style");
	}

	public static int dimen(Context context, String name) {
		return getId(context, name, "dimen");
	}

	private static int getId(Context context, String name, String type) {
		// Searches the context's own package, so resources merged into the app are found, e.g.
		// style(ctx, "HUCNCommonDialog") gives that style's id, or 0 when it is absent.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
