/*
 * Shows local images in a GridView with at most one selected at a time. The constructor fixes each
 * cell's height from the screen width. Selection is kept in two places: selectTag holds the
 * selected image's path and each HucnImage holds its own flag. Every flag view is tagged with its
 * image path, so a click can find the previous selection's flag through gridView.findViewWithTag
 * and reset it. The context must be an Activity for the screen-size call.
 */
package cn.selrilor.common.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.model.HucnImage;
import cn.selrilor.common.utils.DisplayUtils;
import cn.selrilor.common.utils.RP;

import java.util.List;

public class ImagesAdapter extends BaseAdapter {

	private List<HucnImage> list;
	private Context mContext;
	private ImageLoader loader;
	private int itemHeight;
	private GridView gridView;
	/**
	 * Path of the selected image, or null when none is selected.
	 */
	private String selectTag;

	public ImagesAdapter(Context context, GridView gridView,
			List<HucnImage> list) {
		this.list = list;
		this.mContext = context;
		this.gridView = gridView;
		loader = ImageLoader.getInstance(mContext);
		// A third of the screen width minus 20dp, with height 1.5 times that: on a 1080px screen
		// where 20dp is 60px, width is 360 - 60 = 300 and height 450.
		int width = DisplayUtils.getScreenWH((Activity) mContext)[0] / 3
				- DisplayUtils.dp2Px(20);
		itemHeight = (int) (width * 1.5);
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	public String getSelectPath() {
		return selectTag;
	}

	/**
	 * Changes only the stored path; no HucnImage flag or flag icon is updated.
	 */
	public void setSelectPath(String path) {
		selectTag = path;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHold hold = null;
		if (convertView == null) {
			hold = new ViewHold();
			convertView = LayoutInflater.from(mContext).inflate(
					RP.layout(mContext, "hucn_images_item"), null);
			hold.imageView = (ImageView) convertView.findViewById(RP.id(
					mContext, "hucn_images_item_iv"));
			hold.flagView = (ImageView) convertView.findViewById(RP.id(mContext,
					"hucn_images_item_flag_iv"));
			convertView.setTag(hold);
		} else {
			hold = (ViewHold) convertView.getTag();
		}

		// Height is forced on every bind so all cells keep the size computed in the constructor.
		ViewGroup.LayoutParams params = hold.imageView.getLayoutParams();
		params.height = itemHeight;
		hold.imageView.setLayoutParams(params);

		HucnImage image = list.get(position);
		if (image != null) {
			if (image.getPath() != null) {
				// The path tag lets a later click find this flag view again with findViewWithTag.
				hold.flagView.setTag(image.getPath());
				// The returned bitmap is set directly, so decoding happens inside getView.
				Bitmap bitmap = loader.decodeToBitmap(image.getPath(), 480, 800);
				hold.imageView.setImageBitmap(bitmap);
			}
			if (image.isSelect()) {
				hold.flagView.setImageResource(RP.drawable(mContext,
						"hucn_btn_selected"));
			} else {
				hold.flagView.setImageResource(RP.drawable(mContext,
						"hucn_btn_unselect"));
			}
			// The listener carries this image and its flag view, so a click updates the right
			// model even on a recycled view.
			hold.imageView.setOnClickListener(new ClickListener(hold.flagView,
					image));
		}
		return convertView;
	}

	private class ClickListener implements View.OnClickListener {

		private ImageView flagView;
		private HucnImage image;

		public ClickListener(ImageView iv, HucnImage image) {
			flagView = iv;
			this.image = image;
		}

		@Override
		public void onClick(View v) {
			// Clicking the selected image clears the selection entirely.
			if (image.isSelect()) {
				selectTag = null;
				flagView.setImageResource(RP.drawable(mContext,
						"hucn_btn_unselect"));
			} else {
				// The previous flag is found by its path tag and is only reset when that view is
				// still attached to the grid. The previous image itself is unselected too, so a
				// later rebind shows it unselected.
				if (selectTag != null) {
					ImageView tempView = (ImageView) gridView
							.findViewWithTag(selectTag);
					if (tempView != null) {
						tempView.setImageResource(RP.drawable(mContext,
								"hucn_btn_unselect"));
					}
					for (HucnImage other : list) {
						if (other != null && selectTag.equals(other.getPath())) {
							other.setSelect(false);
						}
					}
				}

				selectTag = image.getPath();
				flagView.setImageResource(RP.drawable(mContext,
						"hucn_btn_selected"));
			}
			// Both branches end by flipping this image's own flag.
			image.setSelect(!image.isSelect());

			// Replaces the click listener with a new one holding the same flag view and image.
			v.setOnClickListener(new ClickListener(flagView, image));
		}
	}

	private class ViewHold {
		ImageView imageView, flagView;
	}

}
