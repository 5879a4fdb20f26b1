/*
 * Draws a vertical text wheel and handles its touches. selectedIndex is the item at the centre,
 * and offset is how far in pixels the content has been dragged away from it. A drag shifts offset
 * and steps selectedIndex each time offset passes half an item. On release, setSelectedIndex
 * resets offset to 0, which is the snap. onDraw paints the centre item and up to three neighbours
 * on each side, shifted by offset.
 */
package com.sysato.dosingpump.view.scrollpick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items. Dragging or flinging moves the selection, which snaps to a
 * whole item on release; a tap selects the tapped row.
 */
public class WheelView extends View {
	/**
	 * Five rows fill the measured height. Drawing reaches one row further so that rows can slide
	 * in during a drag.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private List<String> items = new ArrayList<String>();
	private int selectedIndex = 0;
	private float offset = 0;
	private float downY, lastY;
	private int itemHeight;
	private boolean lineVisible = true;
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private VelocityTracker tracker;

	/** Colour of the lines around the selected item. */
	public static class LineConfig {
		private int color = 0xFF83CDE6;

		public LineConfig() {
		}

		public void setColor(int color) {
			this.color = color;
		}
	}

	public WheelView(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		itemHeight = (int) (40 * density);
		textPaint.setTextSize(18 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(new LineConfig().color);
		linePaint.setStrokeWidth(density);
	}

	public void setItems(List<String> items) {
		this.items = items;
		// Re-applying the current index clamps it to the new list.
		setSelectedIndex(selectedIndex);
	}

	public void setSelectedIndex(int index) {
		// With an empty list the upper bound is -1 and the index ends as 0, so getSelectedItem
		// needs at least one item.
		selectedIndex = Math.max(0, Math.min(items.size() - 1, index));
		offset = 0;
		invalidate();
	}

	public String getSelectedItem() {
		return items.get(selectedIndex);
	}

	public void setLineVisible(boolean visible) {
		lineVisible = visible;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The preferred size is two items wide by five tall, i.e. 80 x 200 dp.
		setMeasuredDimension(resolveSize(itemHeight * 2, widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float center = getHeight() / 2f;
		if (lineVisible) {
			canvas.drawLine(0, center - itemHeight / 2f, getWidth(), center - itemHeight / 2f, linePaint);
			canvas.drawLine(0, center + itemHeight / 2f, getWidth(), center + itemHeight / 2f, linePaint);
		}
		// Subtracting the mean of ascent and descent centres the glyphs vertically on each row's
		// centre.
		float textOffset = (textPaint.ascent() + textPaint.descent()) / 2;
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = selectedIndex + i;
			if (index < 0 || index >= items.size()) {
				continue;
			}
			// Only the centre row is drawn dark.
			textPaint.setColor(i == 0 ? 0xFF333333 : 0xFFAAAAAA);
			canvas.drawText(items.get(index), getWidth() / 2f,
					center + i * itemHeight + offset - textOffset, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (tracker == null) {
			tracker = VelocityTracker.obtain();
		}
		tracker.addMovement(event);
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = lastY = y;
				if (getParent() != null) {
					// Stops a scrolling parent from taking over the vertical drag.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Moving the finger down makes offset positive.
				offset += y - lastY;
				lastY = y;
				// Moving the content down brings earlier items to the centre.
				while (offset > itemHeight / 2f && selectedIndex > 0) {
					selectedIndex--;
					offset -= itemHeight;
				}
				// Each crossing of half an item moves one index and offsets a full itemHeight.
				// With 40 px items, a 25 px drag upward selects the next item and leaves offset at
				// 15. At either end of the list the loops stop, so offset keeps growing until
				// release.
				while (offset < -itemHeight / 2f && selectedIndex < items.size() - 1) {
					selectedIndex++;
					offset += itemHeight;
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				// Velocity is in pixels per second. A fling of -2000 px/s with 40 px items moves
				// 2000 / 10 / 40 = 5 items further on.
				tracker.computeCurrentVelocity(1000);
				float velocity = tracker.getYVelocity();
				// Movement under the touch slop counts as a tap, and the tapped row is found from
				// its distance to the centre. For example, 90 px below the centre with 40 px items
				// rounds to 2 rows on.
				if (Math.abs(y - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					setSelectedIndex(selectedIndex + Math.round((y - getHeight() / 2f) / itemHeight));
					performClick();
				} else {
					// A fling travels on for about a tenth of a second.
					setSelectedIndex(selectedIndex - Math.round(velocity / 10 / itemHeight));
				}
				// The tracker goes back to its pool after each gesture, and the next touch obtains
				// a new one.
				tracker.recycle();
				tracker = null;
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture drops the partial drag and snaps back to the current item.
				setSelectedIndex(selectedIndex);
				tracker.recycle();
				tracker = null;
				break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
