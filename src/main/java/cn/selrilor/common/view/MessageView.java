/*
 * Shows the current user's messages in a MessageListView, fetched page by page through
 * HucnDataCenter. initData builds the list and adapter once and loads page 1. Header refresh
 * resets page to 1 and footer load advances it, both through getDataFromWeb. Its callback replaces
 * the rows on page 1, appends on later pages, and turns further loading off when a page brings
 * fewer than pageSize records. Rows are deleted either from the swipe button through ICallBack or
 * from a long-press confirmation dialog, and both paths go through deleteData. showDialog holds
 * back taps and long presses while the dialog is up. After onDestroy the network callbacks find
 * listView null and do nothing.
 */
package cn.selrilor.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.model.MessageInfo;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.response.MessageResponse;
import cn.selrilor.common.ui.MessageDetailsFragment;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.view.adapter.MessageAdapter;

import java.util.ArrayList;
import java.util.List;

public class MessageView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private Context mContext;
	private MessageListView listView;
	private MessageAdapter adapter;
	private List<MessageInfo> list; // 消息内容列表

	private int page; // 页数
	private int pageSize = 20; // 每页条数
	/**
	 * Id of the current user, compared with message senders to find the other party.
	 */
	private long uid ;

	public MessageView(Context context) {
		super(context);
		this.mContext = context;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		listView = new MessageListView(context);
		initListViewListener();
		addView(listView, params);
		listView.setCallBack(callBack);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		setBackgroundColor(getResources().getColor(RP.color(mContext, "hucn_bg")));
	}

	public void onDestroy() {
		if (list != null) {
			list.clear();
			list = null;
		}
		adapter = null;
		listView = null;
	}

	public void initData(long id, String userName) {
		// Runs only while list is null, so later calls keep the first id and do not reload.
		if (list == null) {
			page = 1;
			uid = id;
			list = new ArrayList<MessageInfo>();
			adapter = new MessageAdapter(mContext, uid, list);
			listView.setAdapter(adapter);

			// The first load passes true and refresh or load-more pass false; the flag goes to
			// getListMessages unchanged.
			getDataFromWeb(true);
		}
	}

	private void refresh() {
		page = 1;
		getDataFromWeb(false);
	}

	private void loadMore() {
		// page is raised before the request, and updateView reads it when the reply arrives.
		page++;
		getDataFromWeb(false);
	}

	private void getDataFromWeb(boolean flag) {
		HucnDataCenter.getInstance().getListMessages(mContext, new AjaxCallBack() {
			@Override
			public <T> void updateView(T result) {
				// onDestroy() may have cleared the views while the request was in flight.
				if (listView == null) {
					return;
				}
				int length = 0;
				if (result instanceof MessageResponse) {
					MessageResponse r = (MessageResponse) result;
					if (r.getPageBean() != null && r.getPageBean().getRecordList() != null) {
						// Page 1 replaces the old rows; later pages append.
						if (page == 1) {
							list.clear();
						}
						length = r.getPageBean().getRecordList().size();
						list.addAll(r.getPageBean().getRecordList());
						adapter.notifyDataSetChanged();
					}
				}
				// A short page ends loading: 12 records with pageSize 20 disables the footer. A
				// result that is not a MessageResponse also leaves length at 0 and disables it.
				if (length < pageSize) {
					listView.setPullLoadEnable(false);
				}
			}

			@Override
			public void onFinish() {
				if (listView != null) {
					listView.loadComplete();
				}
			}
		}, page, pageSize,flag);
	}

	private void initListViewListener() {
		listView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				refresh();
			}
		});
		listView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				loadMore();
			}
		});
	}

	@Override
	public void onClick(View v) {
		listView.onClick();
	}

	public void deleteData(int position) {
		// position indexes list directly. The id is read before the row is removed.
		MessageInfo mo = list.get(position);
		int id = mo.getId();
		list.remove(position);
		adapter.notifyDataSetChanged();
		// The row is already gone locally before the server delete is requested.
		HucnDataCenter.getInstance().deleteDialogMessage(mContext,id);
	}

	private MessageListView.ICallBack callBack = new MessageListView.ICallBack() {
		@Override
		public void delete(int position) {
			deleteData(position);
		}
	};

	private boolean showDialog = false;

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		if (!showDialog) {
			showDeleteDialog(position);
		}
		// Returning false leaves the long press unconsumed. showDialog, already set by
		// showDeleteDialog, keeps onItemClick from opening details meanwhile.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// Taps are ignored while a swipe delete button is open or the dialog is up.
		if (!listView.isShowDeleteBtn() && !showDialog) {
				long touid = 0;
				String avator = "";
				String userName = "";
				// The message is flagged with setIsView(1) and the list redrawn before the detail
				// page opens.
				list.get(position).setIsView(1);
				adapter.notifyDataSetChanged();
				MessageInfo mo = list.get(position);
				// touid and username describe the other party. url holds the photo from the
				// current user's side. If the needed user is missing, touid stays 0 and both
				// strings stay empty; a missing receiver of a received message leaves url empty.
				if(mo.getSendUser()!=null && mo.getSendUser().getId()==uid){
					if(mo.getTakeUser() !=null){
						touid = mo.getTakeUser().getId();
						avator = mo.getSendUser().getPhotoUrl();
						userName = mo.getTakeUser().getNickName();
					}
				}else{
					if(mo.getSendUser()!=null){
						touid = mo.getSendUser().getId();
						if(mo.getTakeUser() !=null){
							avator = mo.getTakeUser().getPhotoUrl();
						}
						userName = mo.getSendUser().getNickName();
					}
				}
				Bundle bundle = new Bundle();
				bundle.putLong("touid", touid);
				bundle.putLong("uid", uid);
				bundle.putString("url", avator);
				bundle.putString("username", userName);
				// MessageDetailsFragment.TAG selects the page opened by PageManager, with the
				// bundle keys touid, uid, url and username.
				PageManager.go2Activity(mContext,bundle, MessageDetailsFragment.TAG);
			}
	}

	private void showDeleteDialog(final int position) {
		// The title formats in the other party's nickname from getLoginName.
		HucnDialog dialog = new HucnDialog.Builder(mContext).setTitle(HucnString.Lang("确认删除与 {0} 对话？", getLoginName(position)), Gravity.CENTER)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDialog = false;
					}
				}).setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Deletes through deleteData, the same path the swipe button uses.
						deleteData(position);
						showDialog = false;
					}
				}).create();
		// Set until the dialog closes in any way, so taps and long presses wait for it.
		showDialog = true;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Also covers closing by back press or outside touch, which skip both buttons.
				showDialog = false;
			}
		});
		dialog.show();
	}

	private String getLoginName(int position) {
		// Returns the other party's nickname: the receiver's when the current uid sent the
		// message, otherwise the sender's.
		MessageInfo mo =  list.get(position);
		if(mo.getSendUser().getId() ==uid){
			return  mo.getTakeUser().getNickName();
		}else{
			return  mo.getSendUser().getNickName();
		}
	}

}
