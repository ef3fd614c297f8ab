/*
 * Adds pull-to-refresh to a vertical layout that holds one scrollable child. onInflateFinish()
 * must run after that child is added; until then, touch handling stays off. Interception decides
 * when a drag becomes a pull by checking the child's scroll edge and the enable flags, and it
 * records a mode. onTouchEvent then scrolls this layout by half the drag and moves the header or
 * footer through the pull, release and refreshing states. A refresh keeps its bar open and blocks
 * new pulls until the matching complete method resets the state and the scroll.
 */
package cn.selrilor.common.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selrilor.common.utils.DisplayUtils;

/**
 * Vertical layout around one scrollable child (a ListView or a ScrollView). Pulling down while the
 * child is at its top reveals a header and, when released past the header height, calls
 * OnHeaderRefreshListener; pulling up at the bottom does the same with a footer and
 * OnFooterRefreshListener. The header sits above the child (negative top margin) and the footer
 * below it; both are revealed by scrolling this view.
 */
public class PullToRefreshView extends LinearLayout {

	/**
	 * Bar states: PULL below the threshold, RELEASE past it, and REFRESHING from release until the
	 * matching complete call.
	 */
	private static final int STATE_PULL = 0;
	private static final int STATE_RELEASE = 1;
	private static final int STATE_REFRESHING = 2;

	/**
	 * Records which direction the current gesture was taken over for; NONE leaves the touches to
	 * the child.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_PULL_DOWN = 1;
	private static final int MODE_PULL_UP = 2;

	private View mHeaderView;
	private TextView mHeaderText;
	private ProgressBar mHeaderProgress;
	private View mFooterView;
	private TextView mFooterText;
	private ProgressBar mFooterProgress;
	private View mContentView;

	private int mHeaderHeight;
	private int mFooterHeight;
	private int mTouchSlop;

	private boolean mPullRefreshEnable = true;
	private boolean mPullLoadEnable = true;
	private boolean mOnlyProgress;

	private int mHeaderState = STATE_PULL;
	private int mFooterState = STATE_PULL;
	private int mMode = MODE_NONE;
	/**
	 * Reset to the current y when a pull is taken over, so the offset starts at zero instead of
	 * already including the slop.
	 */
	private float mDownY;

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		mHeaderHeight = DisplayUtils.dp2Px(50);
		mFooterHeight = DisplayUtils.dp2Px(50);
		// Minimum travel before a drag counts as a pull, so taps and small jitters still reach the
		// child.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		public void onFooterRefresh(PullToRefreshView view);
	}

	/**
	 * Called by hand once the child has been added: adds the header above and the footer below it.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		onInflateFinish();
	}

	/**
	 * Same as onFinishInflate(); adds the header and footer around the child once.
	 */
	public void onInflateFinish() {
		// An existing header marks setup as done, so repeated calls change nothing.
		if (mHeaderView != null) {
			return;
		}
		// The child must already be at index 0; the header is then inserted before it and the
		// footer appended after it.
		mContentView = getChildAt(0);

		mHeaderProgress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		mHeaderText = new TextView(getContext());
		mHeaderView = createBar(mHeaderProgress, mHeaderText);
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				mHeaderHeight);
		// A negative top margin equal to its height places the header just above the visible area,
		// so scrolling to minus its height reveals it.
		headerParams.topMargin = -mHeaderHeight;
		addView(mHeaderView, 0, headerParams);

		mFooterProgress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		mFooterText = new TextView(getContext());
		mFooterView = createBar(mFooterProgress, mFooterText);
		// Appended after the child and reached by scrolling to a positive y.
		addView(mFooterView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mFooterHeight));

		updateHeader(STATE_PULL);
		updateFooter(STATE_PULL);
	}

	private View createBar(ProgressBar progress, TextView text) {
		LinearLayout bar = new LinearLayout(getContext());
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER);
		bar.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		text.setTextColor(Color.GRAY);
		text.setPadding(DisplayUtils.dp2Px(8), 0, 0, 0);
		bar.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return bar;
	}

	/**
	 * Header and footer show only a spinner, no text.
	 */
	public void onlyShowProgress() {
		mOnlyProgress = true;
		if (mHeaderView != null) {
			updateHeader(mHeaderState);
			updateFooter(mFooterState);
		}
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefreshEnable = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	public void onHeaderRefreshComplete() {
		if (mHeaderView == null) {
			return;
		}
		updateHeader(STATE_PULL);
		// Scrolls back only while the header is showing, so a footer scroll is left alone.
		if (getScrollY() < 0) {
			scrollTo(0, 0);
		}
	}

	public void onFooterRefreshComplete() {
		if (mFooterView == null) {
			return;
		}
		updateFooter(STATE_PULL);
		// Scrolls back only while the footer is showing, so a header scroll is left alone.
		if (getScrollY() > 0) {
			scrollTo(0, 0);
		}
	}

	private void updateHeader(int state) {
		mHeaderState = state;
		mHeaderText.setText(state == STATE_REFRESHING ? "正在加载…" : state == STATE_RELEASE ? "松开刷新" : "下拉刷新");
		// In spinner-only mode the text is hidden and the spinner always shows; otherwise the
		// spinner shows only while refreshing.
		mHeaderText.setVisibility(mOnlyProgress ? View.GONE : View.VISIBLE);
		mHeaderProgress.setVisibility(mOnlyProgress || state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
	}

	private void updateFooter(int state) {
		mFooterState = state;
		mFooterText.setText(state == STATE_REFRESHING ? "正在加载…" : state == STATE_RELEASE ? "松开加载更多" : "上拉加载更多");
		mFooterText.setVisibility(mOnlyProgress ? View.GONE : View.VISIBLE);
		mFooterProgress.setVisibility(mOnlyProgress || state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
	}

	private boolean isRefreshing() {
		return mHeaderState == STATE_REFRESHING || mFooterState == STATE_REFRESHING;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Before setup there is nothing to pull, so every touch goes to the child.
		if (mHeaderView == null || mContentView == null) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mMode = MODE_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// While either bar is refreshing, no new pull starts and the child keeps receiving the
			// drag.
			if (isRefreshing()) {
				return false;
			}
			float deltaY = ev.getY() - mDownY;
			// A pull down is taken only when the child cannot scroll further up. With a slop of 8,
			// for example, a 9px drag down at the top switches to MODE_PULL_DOWN.
			if (deltaY > mTouchSlop && mPullRefreshEnable && !mContentView.canScrollVertically(-1)) {
				mMode = MODE_PULL_DOWN;
				mDownY = ev.getY();
				return true;
			}
			// Pull up works the same way and is taken only when the child is at its bottom.
			if (deltaY < -mTouchSlop && mPullLoadEnable && !mContentView.canScrollVertically(1)) {
				mMode = MODE_PULL_UP;
				mDownY = ev.getY();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that arrive without a pull mode get the default handling.
		if (mMode == MODE_NONE) {
			return super.onTouchEvent(event);
		}
		// Half of the finger's travel, so the pull feels resisted.
		int offset = (int) ((event.getY() - mDownY) / 2);
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (mMode == MODE_PULL_DOWN) {
				// Clamped at zero, so dragging back past the start never reveals the opposite bar.
				// With a 100px header, for example, the finger must travel 200px past the takeover
				// point to reach RELEASE.
				int distance = Math.max(0, offset);
				scrollTo(0, -distance);
				updateHeader(distance >= mHeaderHeight ? STATE_RELEASE : STATE_PULL);
			} else {
				int distance = Math.max(0, -offset);
				scrollTo(0, distance);
				updateFooter(distance >= mFooterHeight ? STATE_RELEASE : STATE_PULL);
			}
			break;
		case MotionEvent.ACTION_UP:
		// A cancel is handled like a release, so an interrupted pull past the threshold still
		// starts a refresh.
		case MotionEvent.ACTION_CANCEL:
			if (mMode == MODE_PULL_DOWN) {
				// A release in the RELEASE state parks the header fully shown and calls the
				// listener once; otherwise the layout springs back to zero.
				if (mHeaderState == STATE_RELEASE) {
					scrollTo(0, -mHeaderHeight);
					updateHeader(STATE_REFRESHING);
					if (mOnHeaderRefreshListener != null) {
						mOnHeaderRefreshListener.onHeaderRefresh(this);
					}
				} else {
					scrollTo(0, 0);
				}
			} else {
				// A release in the RELEASE state parks the footer fully shown and calls the
				// listener once; otherwise the layout springs back.
				if (mFooterState == STATE_RELEASE) {
					scrollTo(0, mFooterHeight);
					updateFooter(STATE_REFRESHING);
					if (mOnFooterRefreshListener != null) {
						mOnFooterRefreshListener.onFooterRefresh(this);
					}
				} else {
					scrollTo(0, 0);
				}
			}
			// Reset so that the next gesture has to pass interception again.
			mMode = MODE_NONE;
			break;
		}
		// Every event of a pull is consumed, so the child gets none of them until the gesture
		// ends.
		return true;
	}
}
