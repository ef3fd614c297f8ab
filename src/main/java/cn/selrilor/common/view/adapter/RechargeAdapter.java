/*
 * Adapter that turns a list of RechargModel into grid cells. Each cell is built in code, and
 * recycled cells are reused through a holder stored in the view's tag.
 */
package cn.selrilor.common.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.common.model.RechargModel;
import cn.selrilor.common.utils.DisplayUtils;

import java.util.List;

/**
 * Grid of the recharge channels: each cell shows the channel icon above its name.
 */
public class RechargeAdapter extends BaseAdapter {

	private Context mContext;
	private List<RechargModel> list;

	public RechargeAdapter(Context context, List<RechargModel> list) {
		this.mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be created before any data arrives.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an id follows the slot, not the item, when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new cell is built only when no view is recycled; otherwise the holder gives back the
		// cell's existing icon and name views.
		if (convertView == null) {
			holder = new ViewHolder();
			LinearLayout cell = new LinearLayout(mContext);
			cell.setOrientation(LinearLayout.VERTICAL);
			cell.setGravity(Gravity.CENTER);
			int pad = DisplayUtils.dp2Px(8);
			cell.setPadding(pad, pad, pad, pad);

			holder.icon = new ImageView(mContext);
			cell.addView(holder.icon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			holder.name = new TextView(mContext);
			holder.name.setGravity(Gravity.CENTER);
			holder.name.setTextColor(Color.DKGRAY);
			holder.name.setPadding(0, DisplayUtils.dp2Px(4), 0, 0);
			cell.addView(holder.name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			convertView = cell;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every call rebinds both the icon and the name, so a recycled cell never keeps the
		// previous item's values.
		RechargModel model = list.get(position);
		holder.icon.setImageResource(model.getResId());
		holder.name.setText(model.getName());
		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
	}
}
