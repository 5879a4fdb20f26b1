// Stand-in for WaveView (com.john.waveview.WaveView): not served by any registry here; members the app calls only.
// No wave is animated: the level is a solid fill from the bottom, the rest a lighter colour.
package com.john.waveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class WaveView extends LinearLayout {
    private static final int FILL_COLOR = 0xFF2196F3;
    private static final int EMPTY_COLOR = 0xFFE3F2FD;
    private final Paint mPaint = new Paint();
    private int mProgress;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Fill level in percent; values outside 0..100 are clamped. */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float top = h - h * mProgress / 100f;
        mPaint.setColor(EMPTY_COLOR);
        canvas.drawRect(0, 0, w, top, mPaint);
        mPaint.setColor(FILL_COLOR);
        canvas.drawRect(0, top, w, h, mPaint);
    }
}
