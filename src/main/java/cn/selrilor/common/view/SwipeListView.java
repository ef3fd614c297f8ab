/*
 * ListView with only the context constructor; it adds no behaviour of its own.
 */
package cn.selrilor.common.view;

import android.content.Context;
import android.widget.ListView;

/**
 * The conversation list inside MessageListView; the swipe detection lives in MessageListView's
 * touch listener.
 */
public class SwipeListView extends ListView {

	public SwipeListView(Context context) {
		super(context);
	}
}
