/*
 * Draws a rounded horizontal progress bar. setProgress clamps the percentage to 0..100 and
 * invalidates, and onDraw then paints the full-width track and over it a fill whose right edge is
 * the width times progress over 100.
 */
package com.sysato.dosingpump.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plain horizontal bar: a grey track and a blue part filled to the percentage.
 */
public class ProgressbarView extends View {
	private int progress = 0;
	private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public ProgressbarView(Context context) {
		this(context, null);
	}

	public ProgressbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		trackPaint.setColor(0xFFDDDDDD);
		fillPaint.setColor(0xFF33B5E5);
	}

	public void setProgress(int percent) {
		progress = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The preferred height is 8 dp, e.g. 24 px at density 3, unless the parent's spec forces
		// another.
		int height = (int) (8 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A corner radius of half the height gives each end a full semicircle.
		float radius = getHeight() / 2f;
		rect.set(0, 0, getWidth(), getHeight());
		canvas.drawRoundRect(rect, radius, radius, trackPaint);
		// At 0 the fill is skipped entirely.
		if (progress > 0) {
			// Float division keeps fractional widths: 37 percent of a 300 px bar ends at 111 px.
			rect.right = getWidth() * progress / 100f;
			canvas.drawRoundRect(rect, radius, radius, fillPaint);
		}
	}
}
