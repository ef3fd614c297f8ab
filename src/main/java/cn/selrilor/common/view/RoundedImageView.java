/*
 * ImageView that, when given a positive corner radius, clips its drawing to a rounded rectangle of
 * its current size.
 */
package cn.selrilor.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * ImageView whose drawing is clipped to a rounded rectangle (used for the user avatar).
 */
public class RoundedImageView extends ImageView {

	private float cornerRadius;
	private final Path clipPath = new Path();
	private final RectF rect = new RectF();

	public RoundedImageView(Context context) {
		super(context);
	}

	public void setCornerRadius(float radius) {
		this.cornerRadius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt on each draw from the current width and height, so size changes need
		// no extra call; a zero or negative radius draws without clipping.
		if (cornerRadius > 0) {
			rect.set(0, 0, getWidth(), getHeight());
			clipPath.reset();
			clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
			// Saving and restoring confine the clip to the image's own drawing.
			canvas.save();
			canvas.clipPath(clipPath);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}
}
