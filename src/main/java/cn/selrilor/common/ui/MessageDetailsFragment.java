package cn.selrilor.common.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.constans.HUCNExtra;
import cn.selrilor.common.constans.HucnConfig;
import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.model.MessageInfo;
import cn.selrilor.common.model.MessageSendResponse;
import cn.selrilor.common.model.UploadResponse;
import cn.selrilor.common.model.User;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.net.core.AsyncHttpResponseHandler;
import cn.selrilor.common.response.MessageResponse;
import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.AppHelper;
import cn.selrilor.common.utils.DisplayUtils;
import cn.selrilor.common.utils.HucnValidate;
import cn.selrilor.common.utils.L;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ToastUtil;
import cn.selrilor.common.view.HucnChatView;
import cn.selrilor.common.view.HucnScrollView;
import cn.selrilor.common.view.PullToRefreshView;
import cn.selrilor.sdk.URLs;

import java.io.File;
import java.util.Collections;
import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class MessageDetailsFragment extends HucnFragment {

	public static final String TAG = MessageDetailsFragment.class.getName();
	private long toUid, myUid;

	private int page = 1;
	private boolean sending;
	private final int NUM = 20;
	private final int initPage = 3;
	private int pageSize = initPage;
	private boolean isFirst = true;

	// 拖动滚动条的时候不隐藏键盘
	private boolean hideInput;

	// 是否显示轮序请求消息
	private boolean queryData;

	private HucnScrollView mScrollView;
	private HucnChatView mChatView;
	private PullToRefreshView mPullToRefreshView;

	private EditText conText;
	private LinearLayout imagesLayout;
	private RelativeLayout replyLayout;
	private TextView tipView;

	// 间隔时间 ：5分钟
	private long interval;
	private long nowTime;

	// 上次时间 用于刷历史记录时判断是否显示日期
	private long lastTime;
	private long initTimeTag;

	private long theLastTime;
	// 1天，24小时，86400秒，86400000毫秒
	private long day = 1 * 24 * 60 * 60 * 1000;

	private int delayMillis = HucnConfig.MESSAGE_FAST_DELAYMILLIS;

	@Override
	protected View initView() {
		toUid = mBundle.getLong("touid");
		this.myUid = mBundle.getLong("uid");
		String name = mBundle.getString("username");
		this.nowTime = System.currentTimeMillis();
		setTitle(name == null ? "" : name);
		this.setLeftButton(RP.drawable(context, "hucn_btn_back"), goBack);
		containerView = inflater.inflate(
				RP.layout(context, "hucn_message_details"), null);
		conText = (EditText) containerView.findViewById(RP.id(context,
				"hucn_reply_ev"));
		conText.setOnTouchListener(onTouchListener);
		containerView.findViewById(
				RP.id(context, "hucn_reply_btn")).setOnClickListener(
				sendListener);

		replyLayout = (RelativeLayout) containerView.findViewById(RP.id(
				context, "hucn_reply_lay"));
		initTipView();
		initPullView();
		initSendImagesLayout();
		getDataFromWeb(true);
		return containerView;
	}

	@Override
	protected void changeScreen() {
		super.changeScreen();

	}

	private void initTipView() {
		tipView = (TextView) containerView.findViewById(RP.id(context,
				"hucn_chat_message_tip_tv"));

		if (toUid == 1L) {
			if (mBundle.getBoolean("showTip")) {
				tipView.setVisibility(View.VISIBLE);
				tipView.setText(getString(RP.string(context,
						"hucn_question_descrip")));
			}
		} else if (toUid == 2L) {
			replyLayout.setVisibility(View.GONE);
		}

		handler.sendEmptyMessageDelayed(1, delayMillis);
	}

	private void initPullView() {
		LinearLayout.LayoutParams chatParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams pullParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		LinearLayout layout = (LinearLayout) containerView.findViewById(RP
				.id(context, "hucn_message_details_layout"));

		mPullToRefreshView = new PullToRefreshView(context);
		mPullToRefreshView.setOrientation(LinearLayout.VERTICAL);

		mScrollView = new HucnScrollView(context);
		mScrollView.setFadingEdgeLength(0);

		mChatView = new HucnChatView(context);
		mChatView.setPadding(0, 0, 0, DisplayUtils.dp2Px(50));

		mScrollView.addView(mChatView, chatParams);
		mPullToRefreshView.addView(mScrollView, pullParams);

		layout.addView(mPullToRefreshView);

		mPullToRefreshView.onInflateFinish();

		mPullToRefreshView.onlyShowProgress();
		mPullToRefreshView.setPullRefreshEnable(true);
		mPullToRefreshView.setPullLoadEnable(false);

		mPullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					public void onHeaderRefresh(PullToRefreshView view) {
						loadMore();
					}
				});
		mScrollView.setOnTouchListener(touchListener);

		mChatView.setOnLongClickListener(new HucnChatView.LongClickListener() {
			public void delete(MessageInfo data) {
				deleteById(data);
			}

			@Override
			public void copy(String text) {
				copyText(text);
			}
		});

	}

	private void initSendImagesLayout() {
		ImageView iv = (ImageView) containerView.findViewById(RP.id(context,
				"hucn_reply_img_btn"));
		imagesLayout = (LinearLayout) containerView.findViewById(RP.id(context,
				"hucn_reply_images_layout"));
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppHelper.hideSoftInput(context);
				go2Images();
			}
		});
	}

	private void go2Images() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, HUCNExtra.REQUESTCODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == HUCNExtra.REQUESTCODE && data != null) {
			if (resultCode == Activity.RESULT_OK) {
				String path = getPath(data.getData());
				L.i("图片路劲=" + path);
				if (!TextUtils.isEmpty(path)) {
					Bundle bundle = new Bundle();
					bundle.putString("url", path);
					bundle.putString("fragment", TAG);
					PageManager.go2ActivityForResult(context, bundle,
							ImagesFragment.TAG);

				}
			} else if (resultCode == HUCNExtra.RESULTCODE) {
				if (data.getStringExtra("fragment") != null) {
					String path = data.getStringExtra("url");
					if (!TextUtils.isEmpty(path)) {
						startUpload(path);
					}
				}

			}
		}
	}

	// 延迟提示语
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String tips = "正在连接客服，请稍后...";

			switch (msg.what) {
			case 0:
				tipView.setVisibility(View.GONE);
				break;

			case 1:
				if (queryData) {
					getUnReadMessage();
				}
				break;

			case 2:
				tipView.setText("当前客服坐席繁忙，请留言。");
				break;

			case 3:
				tipView.setText(tips);
				sendEmptyMessageDelayed(2, 30 * 1000);
				break;
			}
		}
	};

	private void getDataFromWeb(boolean showDialog) {
		HucnDataCenter.getInstance().getDialogMessages(context,
				new AjaxCallBack() {

					@Override
					public <T> void updateView(T t) {
						super.updateView(t);
						if (t instanceof MessageResponse) {
							initChatListView((MessageResponse) t);
						}

					}

					@Override
					public void onFinish() {
						super.onFinish();
						mPullToRefreshView.onHeaderRefreshComplete();
					}

				}, toUid, page, pageSize, showDialog);
	}

	/**
	 * 发送消息
	 * 
	 * @param content
	 */
	private void replyMessage(String content, final boolean add,
			final ImageView bar, String imgTag) {
		sending = true;
		final String tag = imgTag == null ? new StringBuilder().append(
				System.currentTimeMillis()).toString() : imgTag;
		final String message = getString(RP.string(context,
				"hucn_question_descrip"));

		if (add) {
			addTodayDate();
			mChatView.addRightItem(initMessageInfo(content), tag, -1,
					touchListener);
		}

		HucnDataCenter.getInstance().sendMessage(context,
				new AjaxCallBack() {
					@Override
					public <T> void updateView(T t) {
						super.updateView(t);

						if (t instanceof MessageSendResponse) {
							scrollToBottom(10);
							conText.setText("");
							MessageSendResponse response = (MessageSendResponse) t;
							if (response.getMessage() != null) {
								mChatView.updateItemView(tag,
										response.getMessage());
							}
						}

						if (tipView.getText().toString().equals(message)) {
							handler.sendEmptyMessage(3);
						}

					}

					@Override
					public void onFinish() {
						super.onFinish();
						sending = false;
						if (bar != null) {
							bar.clearAnimation();
							bar.setVisibility(View.GONE);
						}
					}
				}, toUid, content, 1);
	}

	/**
	 * 获取未读消息
	 */
	private void getUnReadMessage() {
		HucnDataCenter.getInstance().getUnReadMessage(context,
				new AjaxCallBack() {
					@Override
					public <T> void updateView(T t) {
						super.updateView(t);

						if (t instanceof MessageResponse) {

							MessageResponse response = (MessageResponse) t;

							if (response.getPageBean() != null) {

								List<MessageInfo> list = response.getPageBean()
										.getRecordList();

								if (list != null && list.size() > 0) {
									Collections.reverse(list);

									handler.sendEmptyMessage(0);

									initChatView(list, -1);
									scrollToBottom(10);
								}
							}
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						delayMillis = HucnConfig.MESSAGE_FAST_DELAYMILLIS;
						handler.sendEmptyMessageDelayed(1, delayMillis);
					}

				}, toUid);
	}

	private void deleteById(MessageInfo info) {
		if (info.getId() != 0) {
			ToastUtil.showMessage(context,
					getString(RP.string(context, "hucn_has_delete")));
			HucnDataCenter.getInstance().deleteMessageById(context,
					info.getId());
		}
	}

	/***
	 * 初始化历史记录
	 */
	private void initChatListView(MessageResponse response) {
		if (response.getPageBean() != null
				&& response.getPageBean().getRecordList() != null) {

			int temp = mChatView.getHeight();

			initChatView(response.getPageBean().getRecordList(), 0);

			scrollToTop(temp);

			if (response.getPageBean().getRecordList().size() < pageSize) {
				mPullToRefreshView.setPullRefreshEnable(false);
				mChatView.addTip("已加载全部历史记录");
			}

		} else {
			mPullToRefreshView.setPullRefreshEnable(false);
		}
	}

	private void initChatView(List<MessageInfo> list, int position) {
		for (int i = 0; i < list.size(); i++) {

			if (page == 1 && i < 3 && isFirst == false && position != -1) {
				if (i == 0) {
					theLastTime = list.get(i).getTime();
				}
				continue;
			}

			MessageInfo data = list.get(i);
			// 获取消息发送者id
			long id = data.getSendUser().getId();

			if (id == myUid) {
				mChatView.addRightItem(data, null, position, touchListener);
			} else {
				mChatView.addLeftItem(data, position, touchListener);
			}

			boolean flag = false;

			if (i == list.size() - 1) {
				flag = true;
			}

			if (position >= 0) {
				addDate(data.getTime(), flag);
			}
		}
		isFirst = false;
	}

	/**
	 * 添加最新一条消息的日期
	 */
	private void addTodayDate() {
		long temp = System.currentTimeMillis() - theLastTime;
		if (temp >= 5 * 60 * 1000) {
			mChatView.addDate(System.currentTimeMillis(), -1);
		}
		theLastTime = System.currentTimeMillis();
	}

	/**
	 * 向聊天界面添加时间
	 */
	private void addDate(long time, boolean end) {
		if (end) {
			initTimeTag = time;
			mChatView.addDate(time, 0);
		} else {
			mChatView.removeDate(new StringBuilder().append(initTimeTag)
					.toString());
			if (lastTime != 0 && (lastTime - time) > day) {
				mChatView.addDate(lastTime, 0);

				lastTime = time;

			} else {
				interval = nowTime - time;
				if (interval >= 5 * 60 * 1000) {
					mChatView.addDate(time, 0);
				}
				nowTime = time;
			}
		}
	}

	/**
	 * 加载更多
	 */
	private void loadMore() {
		if (pageSize != initPage) {
			page++;
		}
		if (page == 1 && pageSize == initPage) {
			pageSize = NUM;
		}

		getDataFromWeb(false);
	}

	@SuppressLint("HandlerLeak")
	private void scrollToBottom(long delayMillis) {

		hideInput = true;

		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case 0:
					hideInput = false;
					break;

				default:
					mScrollView.fullScroll(View.FOCUS_DOWN);
					sendEmptyMessageDelayed(0, 1000);
					break;
				}
			}
		};

		handler.sendEmptyMessage(1);
	}

	private void scrollToTop(final int temp) {
		mScrollView.post(new Runnable() {
			@Override
			public void run() {
				int height = mChatView.getHeight();
				int off = height - temp;
				mScrollView.scrollTo(0, off);
			}
		});
	}

	private MessageInfo initMessageInfo(String content) {
		MessageInfo info = new MessageInfo();
		info.setContent(content);
		User sendUser = new User();
		User takeUser = new User();
		sendUser.setId(myUid);
		sendUser.setPhotoUrl(mBundle.getString("url"));
		info.setSendUser(sendUser);
		info.setTakeUser(takeUser);
		info.setTime(System.currentTimeMillis());
		return info;
	}

	/**
	 * 触摸输入框时隐藏图片布局
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (imagesLayout.getVisibility() == View.VISIBLE) {
				imagesLayout.setVisibility(View.GONE);
			}
			return false;
		}
	};

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!hideInput) {
				AppHelper.hideSoftInput(context);
			}
			return false;
		}
	};

	private View.OnClickListener sendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String content = conText.getText().toString();
			if (sending || HucnValidate.isEmpty(content)) {
				return;
			}
			replyMessage(content, true, null, null);
		}
	};

	private void copyText(String string) {
		AppHelper.copyToBoard(context, string);
		ToastUtil.showMessage(context,
				context.getString(RP.string(context, "hucn_copy_success")));
	}

	@Override
	public void onResume() {
		super.onResume();
		queryData = true;
		delayMillis = HucnConfig.MESSAGE_SLOOW_DELAYMILLIS;
		// The poll ends when it comes due while the page is stopped; coming back starts it again.
		if (!handler.hasMessages(1)) {
			handler.sendEmptyMessageDelayed(1, delayMillis);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		queryData = false;
	}

	private String getPath(Uri uri) {
		if (uri == null) {
			return null;
		}
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.managedQuery(uri, proj, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			// A provider without the file path or without the row gives no path.
			if (column_index < 0 || !cursor.moveToFirst()) {
				return null;
			}
			return cursor.getString(column_index);
		}
		String path = uri.toString();
		return path.replace("file://", "");
	}

	/**
	 * 上传图片
	 */
	private void startUpload(final String path) {
		addTodayDate();
		final String tag = new StringBuilder().append(
				System.currentTimeMillis()).toString();
		mChatView.addRightItem(initMessageInfo("<img src=\"\" />"), tag, -1,
				touchListener);

		View view = mChatView.findViewWithTag(tag);

		final ImageView progressBar = (ImageView) ((ViewGroup) view.getParent())
				.findViewById(RP.id(context, "hucn_chating_upload_progress"));

		initUploadView(view, path);

		upload(path, view, progressBar, tag);

		scrollToBottom(10);
	}

	// 上传图片
	private void upload(final String fileName, final View view,
			final ImageView bar, final String tag) {
		File file = new File(fileName);
		RotateAnimation rotateAnimation = (RotateAnimation) AnimationUtils
				.loadAnimation(context,
						RP.anim(context, "hucn_refresh_rotate"));
		bar.setAnimation(rotateAnimation);
		bar.setVisibility(View.VISIBLE);
		bar.setOnClickListener(null);

		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

			@Override
			public <T> void onSuccess(T content) {
				super.onSuccess(content);

				if (content instanceof UploadResponse) {
					UploadResponse response = (UploadResponse) content;
					if (response.getUrl() != null) {
						String url = "<img src=\"" + URLs.SERVER
								+ response.getUrl() + "\" />";
						replyMessage(url, false, bar, tag);
					}
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, String content) {
				super.onFailure(statusCode, content);
				changeFlagView(view, bar, fileName, tag);
			}
		};

		HucnDataCenter.getInstance().upload(context, file, handler);
	}

	// 变换ImageView样式
	private void changeFlagView(final View view, final ImageView iv,
			final String path, final String tag) {
		iv.clearAnimation();
		iv.setImageResource(RP.drawable(context, "hucn_icon_warn"));

		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				upload(path, view, iv, tag);
			}
		});
	}

	private void initUploadView(final View view, final String path) {

		final ImageView iv = (ImageView) view.findViewById(RP.id(context,
				"hucn_chating_iv"));

		Bitmap bitmap = ImageLoader.getInstance(context).decodeToBitmap(path, 0,
				0);
		if (bitmap != null) {
			iv.setImageDrawable(new BitmapDrawable(bitmap));

			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mChatView.go2Detail(iv, path);
				}
			});
		}
	}

}
