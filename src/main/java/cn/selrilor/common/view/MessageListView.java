/*
 * Wraps a SwipeListView inside a PullToRefreshView, switching header refresh off and footer
 * loading on at construction. A touch listener on the list compares each gesture's down and up
 * points. A still tap is handed on as an item click. A leftward drag of more than 20 px within one
 * row either closes an open delete button with disappear() or opens one on that row with appear().
 * The fields progress, isOnClick, swipeButton, delBtn and timeView describe the one open row, and
 * its SwipeDeleteButton animates in steps up to MAX or back down to zero. Pressing delBtn reports
 * the row position through ICallBack.
 */
package cn.selrilor.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.common.utils.DisplayUtils;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.view.adapter.MessageAdapter;

public class MessageListView extends LinearLayout implements View.OnClickListener {

	private Context mContext;
	private PullToRefreshView mPullToRefreshView;
	private SwipeListView mSwipeListView;
	private LinearLayout.LayoutParams params;
	/**
	 * Animation step shared by appear() and disappear(). It ends at MAX after opening and at -1
	 * after closing.
	 */
	private int progress = 0;
	private float upX;
	private float upY;
	private float downX;
	private float downY;
	private TextView timeView;

	private Button delBtn = null;
	private SwipeDeleteButton swipeButton;
	/**
	 * Number of animation steps. It is also passed to SwipeDeleteButton.setMax so that progress
	 * MAX draws the whole button.
	 */
	private static final int MAX = 15;
	/**
	 * False from appear() until disappear(), that is, while a row's delete button is open.
	 */
	private boolean isOnClick = true;

	public MessageListView(Context context) {
		super(context);
		this.mContext = context;
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		initSwipeListView();
		initPullRefreshView();
		mPullToRefreshView.setPullRefreshEnable(false);
		mPullToRefreshView.setOrientation(LinearLayout.VERTICAL);

		mPullToRefreshView.addView(mSwipeListView, params);
		addView(mPullToRefreshView, params);
		// Called directly because these children are added in code, so no XML inflation triggers
		// it.
		mPullToRefreshView.onFinishInflate();
		mPullToRefreshView.setPullLoadEnable(true);

		// A click on this layout goes to onClick(), which closes an open row when the list has
		// been disabled.
		setOnClickListener(this);
	}

	/**
	 * Disables the list after a row opens; onClick() or disappear() enables it again.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mSwipeListView.setEnabled(false);
		}
	};

	private void initPullRefreshView() {
		mPullToRefreshView = new PullToRefreshView(mContext);
	}

	public void setOnHeaderRefreshListener(PullToRefreshView.OnHeaderRefreshListener headerRefreshListener) {
		mPullToRefreshView.setOnHeaderRefreshListener(headerRefreshListener);
	}

	public void setOnFooterRefreshListener(PullToRefreshView.OnFooterRefreshListener footerRefreshListener) {
		mPullToRefreshView.setOnFooterRefreshListener(footerRefreshListener);
	}

	public boolean isShowDeleteBtn() {
		// True while opening, while open and while closing; once closing ends, progress is -1 and
		// this returns false.
		if (progress > 0) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initSwipeListView() {
		mSwipeListView = new SwipeListView(mContext);
		mSwipeListView.setFadingEdgeLength(0);
		mSwipeListView.setDrawSelectorOnTop(false);
		mSwipeListView.setDivider(new ColorDrawable(Color.parseColor("#c2c2c2")));
		mSwipeListView.setDividerHeight(DisplayUtils.dp2Px(1));
		mSwipeListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a row is open, any touch on the list closes it and is consumed, so that
				// first touch never scrolls or clicks.
				if (!isOnClick && swipeButton != null && swipeButton.isShown() && delBtn.isShown()) {
					disappear();
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = event.getX();
					downY = event.getY();
					// The list gets DOWN too, so it can scroll, press and long-press the row.
					return false;
				}

				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					upX = event.getX();
					upY = event.getY();

					int position1 = mSwipeListView.pointToPosition((int) downX, (int) downY);
					int position2 = mSwipeListView.pointToPosition((int) upX, (int) upY);
					// INVALID_POSITION (-1) means the gesture started outside any row, so the event
					// is left to the list.
					if (position1 == AdapterView.INVALID_POSITION) {
						return false;
					}
					// A gesture with no movement counts as a tap. It is handed to the list's item click
					// handling here, and the list does not get its UP.
					if (downX == upX && downY == upY) {
						// getChildAt counts only visible rows, so the adapter position is shifted:
						// position 12 with first visible 10 gives child 2.
						return mSwipeListView.performItemClick(mSwipeListView.getChildAt(position1
								- mSwipeListView.getFirstVisiblePosition()), position1, mSwipeListView.getItemIdAtPosition(position1));
					}
					// downX - upX > 20 means the finger moved more than 20 px to the left. This
					// close case is checked before the open case, so a drag on a row with a
					// visible button does not reopen it.
					if (position1 == position2 && downX - upX > 20 && (swipeButton != null && swipeButton.isShown() && delBtn.isShown())) {
						disappear();
						return true;
					}

					if (position1 == position2 && downX - upX > 20) {
						appear(v, position1);
						// Returning false lets the list also receive the UP of an opening swipe.
						return false;
					}

				}
				return false;
			}
		});
	}

	private void appear(View v, final int position) {
		// Row 0 never gets a delete button.
		if (position == 0) {
			return;
		}
		isOnClick = false;
		// Assumes the swiped row is on screen, because the view is taken from the visible
		// children.
		final View view = mSwipeListView.getChildAt(position - mSwipeListView.getFirstVisiblePosition());
		delBtn = (Button) view.findViewById(RP.id(mContext, "hucn_delete_btn"));
		timeView = (TextView) view.findViewById(RP.id(mContext, "hucn_massage_post_time"));
		LinearLayout layout = (LinearLayout) view.findViewById(RP.id(mContext, "hucn_swipe_btn"));
		swipeButton = new SwipeDeleteButton(mContext);
		// Emptying the container first keeps repeated swipes on the same row from stacking
		// buttons.
		layout.removeAllViews();
		layout.addView(swipeButton);
		swipeButton.setMax(MAX);
		progress = 0;
		// The delete button stays hidden until the animation reaches MAX. The time label is GONE
		// while the row is open, and disappear() brings it back.
		delBtn.setVisibility(View.INVISIBLE);
		timeView.setVisibility(View.GONE);
		final Handler handler = new Handler();
		// The runnable reposts itself with no delay and draws one step per pass. With MAX 15 it
		// calls setProgress with 0 through 14, then on the next pass sees 15 and shows delBtn.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progress >= MAX) {
					delBtn.setVisibility(View.VISIBLE);
					return;
				}
				swipeButton.setProgress(progress++);
				swipeButton.invalidate();
				handler.postDelayed(this, 0);
			}
		});
		delBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				disappear();
				if (callBack != null) {
					// position is the adapter position captured when the row opened.
					callBack.delete(position);
				}
			}
		});
		// disable the list shortly after the swipe animation has started
		mHandler.sendEmptyMessageDelayed(0, 100);
	}

	private void disappear() {
		// Runs the steps backwards from MAX - 1: setProgress with 14 down to 0. The pass that
		// starts at 0 hides delBtn and shows the time label. The pass that starts at -1 repeats
		// that and then stops.
		progress = MAX - 1;
		delBtn.setVisibility(View.INVISIBLE);
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progress <= 0) {
					delBtn.setVisibility(View.GONE);
					timeView.setVisibility(View.VISIBLE);
				}
				if (progress < 0) {
					return;
				}
				swipeButton.setProgress(progress--);
				swipeButton.invalidate();
				handler.postDelayed(this, 0);
			}
		});
		// Clicks and the list are restored at once, without waiting for the closing animation.
		isOnClick = true;
		mSwipeListView.setEnabled(true);
	}

	/**
	 * 加载器
	 * 
	 * @param adapter
	 */

	public void setAdapter(MessageAdapter adapter) {
		mSwipeListView.setAdapter(adapter);
	}

	/**
	 * 通知刷新完成
	 */
	public void loadComplete() {
		mPullToRefreshView.onHeaderRefreshComplete();
		mPullToRefreshView.onFooterRefreshComplete();
	}

	/**
	 * 设置是否可以加载
	 * 
	 * @param isLoadEnable
	 */
	public void setPullLoadEnable(boolean isLoadEnable) {
		mPullToRefreshView.setPullLoadEnable(isLoadEnable);
	}

	/**
	 * 设置ListView Item点击事件
	 * 
	 * @param listener
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mSwipeListView.setOnItemClickListener(listener);
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		mSwipeListView.setOnItemLongClickListener(listener);
	}

	@Override
	public void onClick(View v) {
		onClick();
	}

	/**
	 * Acts only when mHandler has already disabled the list, that is, at least 100 ms after a row
	 * opened.
	 */
	public void onClick() {
		if (!mSwipeListView.isEnabled()) {
			disappear();
			mSwipeListView.setEnabled(true);
		}
	}

	public void setCallBack(ICallBack callBack) {
		this.callBack = callBack;
	}

	public interface ICallBack {
		public void delete(int position);
	}

	private ICallBack callBack;

}
