/*
 * ScrollView with only the context constructor; it adds no behaviour of its own.
 */
package cn.selrilor.common.view;

import android.content.Context;
import android.widget.ScrollView;

/**
 * Scroll container of the chat page (holds the HucnChatView inside a PullToRefreshView).
 */
public class HucnScrollView extends ScrollView {

	public HucnScrollView(Context context) {
		super(context);
	}
}
