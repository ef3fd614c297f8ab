/*
 * Builds the SDK's styled dialog entirely in code. The Builder only stores the title, its gravity,
 * the optional views and the button texts with their listeners. create() then stacks the parts
 * into one white, rounded vertical panel, in a fixed order: title text, title view, content view
 * and the button row, skipping any part that is unset. A button click runs the caller's listener
 * with the dialog and a DialogInterface button constant, then dismisses the dialog. Setters called
 * after create() do not change a dialog that has already been made.
 */
package cn.selrilor.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.common.utils.DisplayUtils;
import cn.selrilor.common.utils.RP;

/**
 * Dialog of the SDK. Used directly with a custom content view, or made by {@link Builder}: title,
 * title view, content view and a row of negative/positive buttons.
 */
public class HucnDialog extends Dialog {

	public HucnDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	public static class Builder {

		private Context context;
		private String title;
		/**
		 * Default alignment for the title; setTitle(String) leaves whatever gravity was set
		 * earlier in place.
		 */
		private int titleGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		private View titleView;
		private View contentView;
		private String negativeText;
		private String positiveText;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnClickListener positiveListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(String title, int gravity) {
			this.title = title;
			this.titleGravity = gravity;
			return this;
		}

		/**
		 * Shown under the title text.
		 */
		public Builder setTitleView(View view) {
			this.titleView = view;
			return this;
		}

		public Builder setContentView(View view) {
			this.contentView = view;
			return this;
		}

		/**
		 * A null text hides the button.
		 */
		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		/**
		 * A null text hides the button.
		 */
		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public HucnDialog create() {
			final HucnDialog dialog = new HucnDialog(context, RP.style(context, "HUCNCustomDialog"));
			// The no-title feature has to be requested before setContentView below, because the
			// framework rejects window features once content has been added.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			// One padding value spaces the panel edges, the gap under the title and the gap above
			// the buttons.
			int pad = DisplayUtils.dp2Px(12);
			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setPadding(pad, pad, pad, pad);
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(Color.WHITE);
			bg.setCornerRadius(DisplayUtils.dp2Px(6));
			root.setBackgroundDrawable(bg);

			if (title != null) {
				TextView titleTv = new TextView(context);
				titleTv.setText(title);
				titleTv.setTextSize(18);
				titleTv.setTextColor(Color.BLACK);
				titleTv.setGravity(titleGravity);
				titleTv.setPadding(0, 0, 0, pad);
				root.addView(titleTv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			// Every optional part fills the panel width and wraps its height, so the dialog grows
			// with its content.
			if (titleView != null) {
				root.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			if (contentView != null) {
				root.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			// The row exists only if at least one text is set; when both are set, the negative
			// button is added first and so sits to the left of the positive one.
			if (negativeText != null || positiveText != null) {
				LinearLayout buttons = new LinearLayout(context);
				buttons.setOrientation(LinearLayout.HORIZONTAL);
				buttons.setPadding(0, pad, 0, 0);
				if (negativeText != null) {
					buttons.addView(createButton(dialog, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE));
				}
				if (positiveText != null) {
					buttons.addView(createButton(dialog, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE));
				}
				root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			// The width is fixed at 300dp converted by DisplayUtils, while the height wraps the
			// panel.
			dialog.setContentView(root, new ViewGroup.LayoutParams(DisplayUtils.dp2Px(300),
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return dialog;
		}

		/**
		 * Like AlertDialog: the listener gets (dialog, which), then the dialog is dismissed.
		 */
		private Button createButton(final HucnDialog dialog, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = new Button(context);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null listener is allowed; the button then only dismisses the dialog.
					if (listener != null) {
						listener.onClick(dialog, which);
					}
					dialog.dismiss();
				}
			});
			// Zero width with weight 1 makes the buttons share the row equally, whether one or two
			// are shown.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			button.setLayoutParams(params);
			return button;
		}
	}
}
