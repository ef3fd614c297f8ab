/*
 * Draws a right-aligned slice of a bitmap whose width grows with progress out of max, sized
 * exactly to the bitmap, so setting progress step by step reveals it from right to left.
 */
package cn.selrilor.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.selrilor.common.utils.RP;

public class SwipeDeleteButton extends View {
	private int progress = 0;
	private Bitmap bitmap;
	private int height;
	private int width;
	/**
	 * Default of 10 steps; setMax changes it.
	 */
	private int max = 10;

	public SwipeDeleteButton(Context context) {
		this(context, null);
	}

	public SwipeDeleteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		bitmap = BitmapFactory.decodeResource(getResources(), RP.drawable(context, "hucn_red_del_btn"));
		height = bitmap.getHeight();
		width = bitmap.getWidth();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		// postInvalidate is used, so the redraw request may come from any thread.
		postInvalidate();
	}

	public void setMax(int max) {
		this.max = max;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.RED);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1);

		Rect srcRect, destRect = null;
		// Progress 0 draws nothing.
		if (progress == 0) {
			return;
		} else {
			// Left edge = width - progress * width / max in integer math. Width 60, max 15,
			// progress 5 gives 60 - 20 = 40, so the rightmost 20 px show. The same rectangle
			// serves as source and destination, so the slice stays in place.
			destRect = new Rect((width - (progress * width / max)), 0, width, height);
			srcRect = new Rect((width - (progress * width / max)), 0, width, height);
			canvas.drawBitmap(bitmap, srcRect, destRect, p);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's constraints and always takes the bitmap's pixel size.
		setMeasuredDimension(width, height);
	}
}
