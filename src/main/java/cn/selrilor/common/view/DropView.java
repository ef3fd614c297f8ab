/*
 * Image button that opens a dropdown list in a PopupWindow anchored below another view. setAdapter
 * must run before a click, because it builds the ListView, stores the anchor and installs the
 * click listener. The popup is built on first show and reused afterwards. A tapped item sends its
 * position to the adapter's listener and closes the popup. Scrolling to the last row asks the
 * listener for more data until the row count reaches MaxDateNum + 1. The button drawable switches
 * to the up state while the popup shows and back on dismiss.
 */
package cn.selrilor.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.selrilor.common.utils.AppHelper;
import cn.selrilor.common.utils.DisplayUtils;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.view.adapter.HucnListAdapter;

public class DropView extends ImageButton implements View.OnClickListener, AbsListView.OnScrollListener {
    private ListView listView;
    private PopupWindow pop;
    private View view;
    private HucnListAdapter<?> adapter;
    private Context context;
    /**
     * Row limit: once the list reports exactly 5001 rows, loading more stops for good.
     */
    private int MaxDateNum = 5000;
    /**
     * Set by onScroll at the row limit and never cleared.
     */
    private boolean unload;
    /**
     * Index of the last visible row, refreshed on each scroll callback.
     */
    private int lastVisibleIndex;

    public DropView(Context context) {
        super(context);
        init(context);
    }

    public DropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setBackgroundResource(RP.drawable(context, "hucn_btn_drop"));
        // Stays hidden until setAdapter supplies at least one row.
        setVisibility(View.GONE);
    }

    /**
     * 
     * @param v
     *            用于定位
     * @param hucnAdapter
     */
    public void setAdapter(View v, final HucnListAdapter<?> hucnAdapter) {
        this.view = v;
        adapter = hucnAdapter;
        // Each call builds a new ListView with a transparent cache hint, no dividers and no scroll
        // bar.
        listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setCacheColorHint(0);
        listView.setDividerHeight(0);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (hucnAdapter.getListener() != null) {
                    hucnAdapter.getListener().click(position);
                }
                dismiss();
            }
        });
        // A null or empty adapter keeps the button hidden; the click listener below is installed
        // either way.
        if (adapter == null || adapter.getCount() == 0) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
        setOnClickListener(this);
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void dismiss() {
        if (pop != null) {
            pop.dismiss();
        }
    }

    public boolean isShowing() {
        if (pop != null) {
            return pop.isShowing();
        }
        return false;
    }


    private void createPopWindow() {
        // More than 3 items caps the height at 180 dp; for example, 4 items give 180 dp, and 3
        // items wrap their content.
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (adapter != null && adapter.getCount() > 3) {
            height = DisplayUtils.dp2Px(180);
        }
        // Width is taken from the anchor view when the popup is first created. Focusable true lets
        // the popup take focus.
        pop = new PopupWindow(listView, view.getWidth(), height, true);
        pop.setBackgroundDrawable(new ColorDrawable(0));
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // After dismissal the down drawable comes back if rows remain; otherwise the
                // button hides.
                if (adapter.getCount() > 0) {
                    setBackgroundResource(RP.drawable(context, "hucn_btn_drop"));
                } else {
                    setVisibility(View.GONE);
                }
            }
        });
        pop.setAnimationStyle(RP.style(context, "HUCNAnimationFade"));
    }

    public void show() {
        if (pop == null) {
            createPopWindow();
        }
        // Reuses the first popup, so its size stays as computed on the first show.
        pop.showAsDropDown(view);
        setBackgroundResource(RP.drawable(context, "hucn_btn_drop_up"));

    }

    public void onClick(View v) {
        // Casts the context to Activity, so the view must be created with an Activity context.
        AppHelper.hideSoftInput((Activity) context);
        show();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first visible row 10 with 6 rows visible gives last index 15.
        lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
        // Equality check: only a total of exactly 5001 rows sets the flag.
        if (totalItemCount == (MaxDateNum + 1)) {
            unload = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (unload) {

            return;
        }
        // Only the idle state triggers loading. With 16 rows and lastVisibleIndex 15, the last row
        // is visible, so more data is requested.
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            // 最后一条可见的就是最后一条，去请求后面的
            if (lastVisibleIndex + 1 == adapter.getCount()) {
                if (adapter.getListener() != null) {
                    adapter.getListener().loadMoreDate();

                }
            }
            break;
        }

    }

}
