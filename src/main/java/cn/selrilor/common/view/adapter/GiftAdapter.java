/*
 * Binds a list of Gift rows, each showing an icon, name, description, a remaining-percent label
 * with a progress bar, and either a get action or a copy action. Rows already taken show their
 * stored card with a copy button. Rows with stock left get a GetCodeListener that asks
 * HucnDataCenter for a card; on a non-empty reply it writes the first card into the Gift, marks it
 * taken and calls notifyDataSetChanged, so the next bind draws the taken layout. CopyListener puts
 * a card string on the clipboard and shows a toast. mContext is cast to Activity in the reply
 * handler, so it must be one.
 */
package cn.selrilor.common.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.model.Gift;
import cn.selrilor.common.model.Response;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.utils.AppHelper;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ToastUtil;

import java.util.List;

public class GiftAdapter extends BaseAdapter {

	/**
	 * May be null; getCount then reports 0, so getView is never asked for a row.
	 */
	private List<Gift> list;
	private Context mContext;

	public GiftAdapter(Context context, List<Gift> list) {
		this.list = list;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a null list; position is passed straight to List.get with no range
		// check.
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift when items are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Child lookups run only when a view is first inflated; later binds reuse them from the
		// tag.
		if (convertView == null) {
			holder = new ViewHolder();
			// Layout and ids are resolved by name through RP at runtime rather than through
			// generated constants.
			convertView = LayoutInflater.from(mContext).inflate(
					RP.layout(mContext, "hucn_gift_item"), null);
			holder.icon = (ImageView) convertView.findViewById(RP.id(mContext,
					"hucn_gift_item_iv"));
			holder.name = (TextView) convertView.findViewById(RP.id(mContext,
					"hucn_gift_item_name_tv"));
			holder.content = (TextView) convertView.findViewById(RP.id(
					mContext, "hucn_gift_item_content_tv"));
			holder.percent = (TextView) convertView.findViewById(RP.id(mContext,
					"hucn_gift_item_percent_tv"));
			holder.pb = (ProgressBar) convertView.findViewById(RP.id(mContext,
					"hucn_gift_item_count_pb"));
			holder.get = (TextView) convertView.findViewById(RP.id(mContext,
					"hucn_gift_item_get_tv"));
			holder.copy = (TextView) convertView.findViewById(RP.id(mContext,
					"hucn_gift_item_copy_tv"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ImageLoader.getInstance(mContext).display(holder.icon,
				list.get(position).getIconUrl());
		holder.name.setText(list.get(position).getName());
		holder.content.setText(list.get(position).getDescrip() + "");
		// One number drives both the label and the bar: a value of 35 fills {0} in the label and
		// sets progress to 35.
		int parts = list.get(position).getRePart();
		holder.percent.setText(HucnString
				.Lang("剩 {0}%", parts + ""));
		// Taken rows hide the get label, percentage and bar, and show the stored card in the
		// content view instead of the description.
		if (list.get(position).isAlready()) {
			holder.get.setVisibility(View.GONE);
			holder.copy.setVisibility(View.VISIBLE);
			holder.copy.setClickable(false);
			holder.percent.setVisibility(View.GONE);
			holder.pb.setVisibility(View.GONE);
			holder.content.setVisibility(View.VISIBLE);
			holder.copy.setText(mContext.getString(RP.string(mContext,
					"hucn_copy_card_no")));
			holder.content.setText("卡号："
					+ list.get(position).getCard());
			// A new listener is set on every bind, so a recycled view copies this row's card and
			// not the previous row's.
			holder.copy.setOnClickListener(new CopyListener(list.get(position)
					.getCard()));
		} else {
			// Zero remaining means nothing is left to claim, so the label shows the end-of-stock
			// string.
			if (parts == 0) {
				// A recycled view may come from a taken row: the label shows again and the
				// copy button goes.
				holder.get.setVisibility(View.VISIBLE);
				holder.get.setClickable(false);
				holder.get.setText(mContext.getString(RP.string(mContext,
						"hucn_has_send_end")));
				holder.copy.setVisibility(View.GONE);
				holder.percent.setVisibility(View.VISIBLE);
				holder.pb.setProgress(parts);
				holder.pb.setVisibility(View.VISIBLE);
			} else {
				// Stock remains: a fresh GetCodeListener is bound with this row's position,
				// replacing any listener a recycled view carried.
				holder.get.setVisibility(View.VISIBLE);
				holder.get.setText(mContext.getString(RP.string(mContext,
						"hucn_get_card_no")));
				holder.get.setOnClickListener(new GetCodeListener(position,
						holder.content, holder.copy, holder.copy));
				holder.copy.setVisibility(View.GONE);
				holder.percent.setVisibility(View.VISIBLE);
				holder.pb.setProgress(parts);
				holder.pb.setVisibility(View.VISIBLE);
				holder.content.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	/**
	 * Keeps the row index rather than the Gift, so the item is read from list when the click
	 * happens.
	 */
	private class GetCodeListener implements View.OnClickListener {

		private TextView tv, btn, getView;
		private int index;

		public GetCodeListener(int position, TextView tv, TextView getView,
				TextView btn) {
			this.tv = tv;
			this.btn = btn;
			this.getView = getView;
			this.index = position;
		}

		@Override
		public void onClick(View v) {
			// Skips the request when the list or this row's item is null.
			if (list != null && list.get(index) != null) {
				getCode();
			}
		}

		private void getCode() {
			int type = list.get(index).getType();
			int gameId = list.get(index).getGameId();
			int serverId = list.get(index).getServerId();
			// The reply is handled in updateView, which reads gameId, serverId and type from the
			// Gift at click time.
			HucnDataCenter.getInstance().getGameCard(mContext,
					new AjaxCallBack() {

						@SuppressWarnings("rawtypes")
						@Override
						public <T> void updateView(T t) {
							super.updateView(t);
							if (t instanceof Response) {
								Response response = (Response) t;
								// Only the first card of a non-empty gamecard list is used; a null
								// total, null list, empty list or null first entry leaves the row
								// unchanged.
								if (response.getTotal() != null
										&& response.getTotal().getGamecard() != null
										&& response.getTotal().getGamecard()
												.size() > 0) {
									if (response.getTotal().getGamecard()
											.get(0) != null) {
										String code = response
												.getTotal().getGamecard()
												.get(0).getCard();
										tv.setText("卡号：" + code);
										tv.setVisibility(View.VISIBLE);
										// Setting the label text is skipped once the Activity is
										// finishing.
										if (!((Activity) mContext)
												.isFinishing()) {
											btn.setText(mContext
													.getString(RP.string(
															mContext,
															"hucn_copy_card_no")));
										}
										btn.setVisibility(View.VISIBLE);
										getView.setVisibility(View.GONE);
										btn.setOnClickListener(new CopyListener(
												code));
										// Storing the card and the taken flag in the model makes
										// the rebind from notifyDataSetChanged take the taken
										// branch and show this card.
										list.get(index).setCard(code);
										list.get(index).setAlready(true);
										notifyDataSetChanged();
									}

								}
							}

						};
					}, gameId, serverId, type);
		}
	}

	/**
	 * Copies the string captured when the listener was built, not whatever the row shows later.
	 */
	private class CopyListener implements View.OnClickListener {

		private String text;

		public CopyListener(String text) {
			this.text = text;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			AppHelper.copyToBoard(mContext, text);
			ToastUtil.showMessage(
					mContext,
					mContext.getString(RP.string(mContext,
							"hucn_copy_card_no_success")));
		}
	}

	/**
	 * Caches the row's child views so getView does not search the tree on every bind.
	 */
	class ViewHolder {
		ImageView icon;
		TextView name;
		TextView content;
		TextView percent;
		ProgressBar pb;
		TextView get;
		TextView copy;
	}

}
