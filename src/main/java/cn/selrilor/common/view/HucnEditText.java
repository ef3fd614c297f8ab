/*
 * Input field that fills its placeholder and can show a clear icon at its right edge. One method
 * decides whether the icon shows, from the enable flag, focus and text length, and both the focus
 * and text callbacks call it on every change. A touch that ends over the icon empties the text,
 * and that change hides the icon again.
 */
package cn.selrilor.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.selrilor.common.utils.DisplayUtils;

/**
 * Input field placed into the placeholder LinearLayouts of the account pages. With
 * setDeleteEnable(true) a "×" is shown at the right while the field has focus and holds text;
 * tapping it clears the text.
 */
public class HucnEditText extends EditText {

	private Drawable deleteDrawable;
	private boolean deleteEnable;

	public HucnEditText(Context context) {
		super(context);
		// Fills the placeholder it is added to; the placeholder draws the frame.
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		setBackgroundColor(Color.TRANSPARENT);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	public void setMaxLength(int length) {
		// setFilters replaces the whole filter array, so any filter set earlier on this field is
		// dropped.
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
	}

	public void setDeleteEnable(boolean enable) {
		deleteEnable = enable;
		// The drawable is made only once and kept after disabling, so switching the icon on and
		// off does not rebuild it.
		if (enable && deleteDrawable == null) {
			deleteDrawable = createDeleteDrawable();
		}
		updateDeleteIcon();
	}

	/**
	 * A grey "×" of 16dp drawn with two strokes.
	 */
	private Drawable createDeleteDrawable() {
		int size = DisplayUtils.dp2Px(16);
		Path path = new Path();
		path.moveTo(0, 0);
		path.lineTo(size, size);
		path.moveTo(size, 0);
		path.lineTo(0, size);
		// The path's standard width and height equal the drawable size, so the strokes map one to
		// one onto the bounds.
		ShapeDrawable drawable = new ShapeDrawable(new PathShape(path, size, size));
		drawable.getPaint().setColor(Color.GRAY);
		drawable.getPaint().setStyle(Paint.Style.STROKE);
		drawable.getPaint().setStrokeWidth(DisplayUtils.dp2Px(2));
		drawable.getPaint().setAntiAlias(true);
		drawable.setIntrinsicWidth(size);
		drawable.setIntrinsicHeight(size);
		// Bounds must be set here because setCompoundDrawables draws each drawable at its own
		// bounds.
		drawable.setBounds(0, 0, size, size);
		return drawable;
	}

	private void updateDeleteIcon() {
		Drawable[] drawables = getCompoundDrawables();
		boolean show = deleteEnable && isFocused() && length() > 0;
		// The left, top and bottom drawables are passed back unchanged; only the right slot is
		// switched between the icon and null.
		setCompoundDrawables(drawables[0], drawables[1], show ? deleteDrawable : null, drawables[3]);
	}

	// Focus changes are taken here, not through setOnFocusChangeListener, which the pages use themselves.
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateDeleteIcon();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		updateDeleteIcon();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// A tap on the area right of the text, where the "×" sits, clears the field.
			int left = getWidth() - getPaddingRight() - getCompoundDrawables()[2].getBounds().width();
			if (event.getX() >= left) {
				// Clearing fires onTextChanged, which hides the icon; returning true keeps the tap
				// from also reaching the text handling.
				setText("");
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
