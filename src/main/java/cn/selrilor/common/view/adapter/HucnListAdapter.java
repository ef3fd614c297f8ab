/*
 * Generic list adapter that shows one text row per item, with an optional delete icon on every
 * row. When an IListListener is given, row text comes from its getValue and delete clicks call its
 * delete before notifyDataSetChanged; the listener, not this adapter, removes items from the list.
 * Without a listener each item's toString is shown. setItemHeight adds vertical margins around the
 * text.
 */
package cn.selrilor.common.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.common.utils.DisplayUtils;
import cn.selrilor.common.utils.RP;

import java.util.List;

public class HucnListAdapter<T> extends BaseAdapter {

	private List<T> list;
	/**
	 * Set once from the constructor's allDel and applied to every row alike.
	 */
	private boolean showDel;
	/**
	 * Zero keeps the text margins from the layout.
	 */
	private int itemHeight;
	private IListListener listener;

	private Context mContext;

	public HucnListAdapter(Context context, List<T> list,
			IListListener listener, boolean allDel) {
		this.listener = listener;
		this.list = list;
		this.mContext = context;
		this.showDel = allDel;
	}

	public IListListener getListener() {
		return listener;
	}

	public void setItemHeight(int height) {
		this.itemHeight = height;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, there is no null check on list here.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					RP.layout(mContext, "hucn_list_layout"), null);
			holder.view = convertView;
			holder.icon = (ImageView) convertView.findViewById(RP.id(mContext,
					"hucn_list_iv"));
			holder.delBtn = (ImageView) convertView.findViewById(RP.id(mContext,
					"hucn_list_del_iv"));
			holder.textView = (TextView) convertView.findViewById(RP.id(
					mContext, "hucn_list_tv"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The first row gets the top-style background and every other row the bottom-style one.
		if (position == 0) {
			holder.view.setBackgroundResource(RP.drawable(mContext,
					"hucn_selector_list_top"));
		} else {
			holder.view.setBackgroundResource(RP.drawable(mContext,
					"hucn_selector_list_bottom"));
		}
		// The height is split evenly into top and bottom margins: 30 gives 15 and 15. The cast
		// requires the text view's parent to be a LinearLayout.
		if (itemHeight != 0) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.textView
					.getLayoutParams();
			params.topMargin = itemHeight / 2;
			params.bottomMargin = itemHeight / 2;
			holder.textView.setLayoutParams(params);
		}
		// Padding is set on each bind, so it overrides whatever the layout defines.
		holder.view.setPadding(DisplayUtils.dp2Px(20), 0,
				DisplayUtils.dp2Px(14), 0);
		if (showDel) {
			holder.delBtn.setVisibility(View.VISIBLE);
		} else {
			holder.delBtn.setVisibility(View.GONE);
		}

		// A new listener captures this bind's final position, so recycled views delete the right
		// row.
		holder.delBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.delete(position);
				}
				// Refresh runs even without a listener, when nothing has been removed.
				notifyDataSetChanged();
			}
		});
		if (listener != null) {
			holder.textView.setText(listener.getValue(position));
		} else {
			holder.textView.setText(list.get(position).toString());
		}

		return convertView;
	}

	/**
	 * This adapter only calls getValue and delete; click and loadMoreDate are for callers.
	 */
	public interface IListListener {
		public String getValue(int position);

		public void delete(int position);

		public void click(int position);

		public void loadMoreDate();
	}

	class ViewHolder {
		View view;
		ImageView icon, delBtn;
		TextView textView;
	}

}
