/*
 * Builds the chat log as nested LinearLayouts. addItem makes a row with an avatar and a Bubble,
 * bindContent fills the Bubble from its MessageInfo, and updateItemView later finds a Bubble by
 * its tag and rebinds it. Each Bubble keeps its message and its touch and long-press listeners, so
 * every rebuild of its inner view wires up the same handlers again. A long press opens showMenu,
 * which reports copy or delete to the LongClickListener. Date labels are DateView children that
 * are found again by their time.
 */
package cn.selrilor.common.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.common.bitmap.ImageLoadCallBack;
import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.model.MessageInfo;
import cn.selrilor.common.utils.DisplayUtils;
import cn.selrilor.common.utils.HtmlRegexpUtil;
import cn.selrilor.common.utils.RP;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Chat page content: a vertical list of message rows, date labels and tips, built in code.
 * A row is [upload spinner][bubble][avatar] for own messages (right) and [avatar][bubble] for the
 * other side (left). The bubble carries the caller's tag and holds either the HTML text or, for
 * content {@code <img src="..."/>}, an ImageView with id hucn_chating_iv; the spinner has id
 * hucn_chating_upload_progress. A long press on a bubble offers copy and delete.
 */
public class HucnChatView extends LinearLayout {

	/**
	 * When this is null, showMenu returns at once, so a long press is still consumed but shows
	 * nothing.
	 */
	private LongClickListener longClickListener;

	public HucnChatView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
	}

	public interface LongClickListener {
		public void delete(MessageInfo data);

		public void copy(String text);
	}

	/**
	 * Overloads View.setOnLongClickListener by parameter type; it sets the chat menu callbacks,
	 * not this view's own long press.
	 */
	public void setOnLongClickListener(LongClickListener listener) {
		this.longClickListener = listener;
	}

	/**
	 * Own message, shown on the right. position 0 inserts at the top, -1 appends.
	 */
	public void addRightItem(MessageInfo info, String tag, int position, View.OnTouchListener l) {
		// Give each own message a distinct tag, because updateItemView finds the bubble by it.
		addItem(info, tag, position, l, true);
	}

	/**
	 * Message of the other side, shown on the left. position 0 inserts at the top, -1 appends.
	 */
	public void addLeftItem(MessageInfo info, int position, View.OnTouchListener l) {
		// Left bubbles get a null tag, so updateItemView cannot reach them.
		addItem(info, null, position, l, false);
	}

	/**
	 * Replaces the data of the bubble tagged tag with the server's copy of the message. An image
	 * already shown in the bubble is kept.
	 */
	public void updateItemView(String tag, MessageInfo serverMessage) {
		// Searches this view and all its descendants; with duplicate tags only the first match is
		// updated.
		View view = findViewWithTag(tag);
		if (!(view instanceof Bubble)) {
			return;
		}
		Bubble bubble = (Bubble) view;
		bubble.info = serverMessage;
		ImageView iv = (ImageView) bubble.findViewById(RP.id(getContext(), "hucn_chating_iv"));
		// When the new content is also an image and the old ImageView already has a picture, the
		// view is not rebuilt and the shown picture stays.
		if (getImageSrc(serverMessage.getContent()) != null && iv != null && iv.getDrawable() != null) {
			return;
		}
		bindContent(bubble);
	}

	public void addTip(String tip) {
		TextView tv = new TextView(getContext());
		tv.setText(tip);
		tv.setTextSize(12);
		tv.setTextColor(Color.GRAY);
		tv.setGravity(Gravity.CENTER);
		int pad = DisplayUtils.dp2Px(5);
		tv.setPadding(pad, pad, pad, pad);
		// Tips always go to index 0, the top of the list.
		addView(tv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * A centred time label. removeDate(String.valueOf(time)) removes it again.
	 */
	public void addDate(long time, int position) {
		// DateView keeps the raw time so removeDate can match it; the label uses the default
		// locale and time zone.
		DateView tv = new DateView(getContext(), time);
		tv.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time)));
		tv.setTextSize(12);
		tv.setTextColor(Color.GRAY);
		tv.setGravity(Gravity.CENTER);
		int pad = DisplayUtils.dp2Px(5);
		tv.setPadding(pad, pad, pad, pad);
		// position is a child index: -1 appends and 0 puts the label first.
		addView(tv, position, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Removes the date label added with addDate(time, ...) where String.valueOf(time) equals tag.
	 */
	public void removeDate(String tag) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof DateView && String.valueOf(((DateView) child).time).equals(tag)) {
				// Only the first matching label is removed.
				removeViewAt(i);
				return;
			}
		}
	}

	/**
	 * Shows the image full-size; path is a local file or an image URL. A tap closes it.
	 */
	public void go2Detail(ImageView iv, String path) {
		final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		ImageView image = new ImageView(getContext());
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setBackgroundColor(Color.BLACK);

		Bitmap bitmap = null;
		// Sources are tried in order: the local file if it exists, then a fresh drawable from the
		// small image, then loading path through ImageLoader.
		if (!TextUtils.isEmpty(path) && new File(path).exists()) {
			bitmap = ImageLoader.getInstance(getContext()).decodeToBitmap(path, 0, 0);
		}
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else if (iv != null && iv.getDrawable() != null && iv.getDrawable().getConstantState() != null) {
			// newDrawable gives a separate Drawable instance, since one instance should not be
			// attached to two views.
			image.setImageDrawable(iv.getDrawable().getConstantState().newDrawable());
		} else {
			ImageLoader.getInstance(getContext()).display(image, path);
		}

		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.show();
	}

	private void addItem(MessageInfo info, String tag, int position, View.OnTouchListener l, boolean right) {
		Context ctx = getContext();
		int pad = DisplayUtils.dp2Px(8);

		final LinearLayout row = new LinearLayout(ctx);
		row.setOrientation(LinearLayout.HORIZONTAL);
		// Right gravity pushes own rows to the right edge; TOP aligns the avatar and bubble at
		// their tops.
		row.setGravity((right ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
		row.setPadding(pad, pad / 2, pad, pad / 2);

		final Bubble bubble = new Bubble(ctx, info);
		bubble.setTag(tag);
		GradientDrawable bg = new GradientDrawable();
		// Own bubbles are green and others white, both with rounded corners and a grey 1 px
		// border.
		bg.setColor(right ? Color.parseColor("#9EEA6A") : Color.WHITE);
		bg.setCornerRadius(DisplayUtils.dp2Px(6));
		bg.setStroke(1, Color.parseColor("#c2c2c2"));
		bubble.setBackgroundDrawable(bg);
		bubble.setPadding(pad, pad, pad, pad);
		// Stored on the bubble before bindContent runs, because bindContent copies them onto the
		// inner text or image view.
		bubble.touchListener = l;
		bubble.longClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The whole row is passed so that a delete removes the avatar and spinner along
				// with the bubble.
				showMenu(row, bubble);
				return true;
			}
		};
		bubble.setOnTouchListener(l);
		bubble.setOnLongClickListener(bubble.longClickListener);
		bindContent(bubble);

		LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		bubbleParams.leftMargin = pad;
		bubbleParams.rightMargin = pad;

		ImageView avatar = createAvatar(info);
		int avatarSize = DisplayUtils.dp2Px(40);
		// Children are laid out left to right, so the order here decides which side the avatar is
		// on.
		if (right) {
			// Spinner shown by the page while an image is uploading.
			ImageView progress = new ImageView(ctx);
			progress.setId(RP.id(ctx, "hucn_chating_upload_progress"));
			progress.setImageResource(android.R.drawable.ic_popup_sync);
			progress.setVisibility(View.GONE);
			LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(DisplayUtils.dp2Px(20),
					DisplayUtils.dp2Px(20));
			progressParams.gravity = Gravity.CENTER_VERTICAL;
			row.addView(progress, progressParams);
			row.addView(bubble, bubbleParams);
			row.addView(avatar, new LinearLayout.LayoutParams(avatarSize, avatarSize));
		} else {
			row.addView(avatar, new LinearLayout.LayoutParams(avatarSize, avatarSize));
			row.addView(bubble, bubbleParams);
		}
		// The row takes the same touch listener so touches on its empty area also reach the page.
		row.setOnTouchListener(l);

		// Date labels and tips share the same child indices, so callers counting positions must
		// include them.
		addView(row, position, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private ImageView createAvatar(MessageInfo info) {
		final Context ctx = getContext();
		final ImageView avatar = new ImageView(ctx);
		avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The default avatar shows until loading finishes and is put back if loading fails.
		avatar.setImageResource(RP.drawable(ctx, "hucn_default_avator"));
		String url = info.getSendUser() == null ? null : info.getSendUser().getPhotoUrl();
		ImageLoader.getInstance(ctx).display(ctx, avatar, url, 0, new ImageLoadCallBack() {
			@Override
			public void onCompleted(Bitmap result) {
				avatar.setImageBitmap(result);
			}

			@Override
			public void onFailed() {
				avatar.setImageResource(RP.drawable(ctx, "hucn_default_avator"));
			}
		});
		return avatar;
	}

	/**
	 * Fills the bubble from its message: an ImageView for {@code <img src="..."/>}, else the HTML text.
	 */
	private void bindContent(Bubble bubble) {
		Context ctx = getContext();
		// Clears the old view so rebinding replaces the content instead of stacking it.
		bubble.removeAllViews();
		// Null content is shown as empty text.
		String content = bubble.info.getContent() == null ? "" : bubble.info.getContent();
		final String src = getImageSrc(content);
		View view;
		if (src != null) {
			final ImageView iv = new ImageView(ctx);
			iv.setId(RP.id(ctx, "hucn_chating_iv"));
			iv.setAdjustViewBounds(true);
			iv.setMaxWidth(DisplayUtils.dp2Px(150));
			iv.setMaxHeight(DisplayUtils.dp2Px(150));
			// An empty src leaves a blank ImageView that neither loads nor opens the detail view.
			if (src.length() > 0) {
				ImageLoader.getInstance(ctx).display(iv, src);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						go2Detail(iv, src);
					}
				});
			}
			view = iv;
		} else {
			TextView tv = new TextView(ctx);
			// Content is read as HTML, so markup such as <b> is rendered and entities are decoded.
			tv.setText(Html.fromHtml(content));
			tv.setTextColor(Color.BLACK);
			tv.setMaxWidth(DisplayUtils.dp2Px(220));
			view = tv;
		}
		// The image takes its own clicks, so it gets the bubble's touch and long-press handling too.
		view.setOnTouchListener(bubble.touchListener);
		view.setOnLongClickListener(bubble.longClickListener);
		bubble.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * The src of content of the form {@code <img src="..."/>}, "" for an empty src, null for text.
	 */
	private static String getImageSrc(String content) {
		// Only content that starts with <img after trimming counts, so "hi <img .../>" stays text.
		if (content == null || !content.trim().startsWith("<img")) {
			return null;
		}
		List<String> images = HtmlRegexpUtil.getImages(content, 1);
		// When no src is found, the content is treated as text.
		return images.isEmpty() ? null : images.get(0);
	}

	private void showMenu(final View row, final Bubble bubble) {
		if (longClickListener == null) {
			return;
		}
		final String content = bubble.info.getContent() == null ? "" : bubble.info.getContent();
		final boolean isImage = getImageSrc(content) != null;
		// Item indices differ: for text, 0 is copy and 1 is delete; for images, the single item 0
		// is delete. The check in onClick relies on this.
		String[] items = isImage ? new String[] { "删除" } : new String[] { "复制", "删除" };
		new AlertDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!isImage && which == 0) {
					// Copies the HTML as plain text, e.g. "<b>hi</b>" becomes "hi".
					longClickListener.copy(Html.fromHtml(content).toString());
				} else {
					// The listener hears of the delete first; the row is then removed from the
					// view whatever the listener does.
					longClickListener.delete(bubble.info);
					removeView(row);
				}
			}
		}).show();
	}

	/** A message bubble and the message it shows. */
	private static class Bubble extends LinearLayout {
		/**
		 * Replaced by updateItemView; showMenu and bindContent read the current value.
		 */
		MessageInfo info;
		View.OnTouchListener touchListener;
		View.OnLongClickListener longClickListener;

		Bubble(Context context, MessageInfo info) {
			super(context);
			this.info = info;
		}
	}

	/** A date label and the time it shows. */
	private static class DateView extends TextView {
		final long time;

		DateView(Context context, long time) {
			super(context);
			this.time = time;
		}
	}
}
