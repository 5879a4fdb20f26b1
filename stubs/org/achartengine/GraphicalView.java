// Stand-in for achartengine (org.achartengine.GraphicalView): not served by any registry here; members the app calls only.
// A renderer is not rebuilt: each series is drawn as a plain polyline in its renderer's colour.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * No touch input is handled here, so taps and drags do nothing, whereas the library's view pans,
 * zooms and reports clicks according to the renderer's flags.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    /** Redraws with the dataset's and renderer's current values; safe from any thread. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The margins are a fixed 24 dp on every side, not taken from the renderer's margins
        // setting as in the library.
        float margin = 24 * mDensity;
        int w = getWidth();
        int h = getHeight();
        RectF plot = new RectF(margin, margin, w - margin, h - margin);
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mRenderer.getMarginsColor());
        canvas.drawRect(0, 0, w, plot.top, mPaint);
        canvas.drawRect(0, plot.bottom, w, h, mPaint);
        canvas.drawRect(0, plot.top, plot.left, plot.bottom, mPaint);
        canvas.drawRect(plot.right, plot.top, w, plot.bottom, mPaint);

        // Only two bare axis lines are drawn, with no tick labels, grid, legend or title, all of
        // which the library draws from the renderer's settings.
        mPaint.setStrokeWidth(mDensity);
        mPaint.setColor(mRenderer.getAxesColor());
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, mPaint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, mPaint);

        // X comes from the data (the app sets no X range); Y from the renderer, or the data where it is unset.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                minY = Math.min(minY, series.getY(i));
                maxY = Math.max(maxY, series.getY(i));
            }
        }
        if (minX > maxX) {
            return;
        }
        if (!Double.isNaN(mRenderer.getYAxisMin())) {
            minY = mRenderer.getYAxisMin();
        }
        if (!Double.isNaN(mRenderer.getYAxisMax())) {
            maxY = mRenderer.getYAxisMax();
        }
        double spanX = maxX > minX ? maxX - minX : 1;
        double spanY = maxY > minY ? maxY - minY : 1;

        canvas.save();
        canvas.clipRect(plot);
        mPaint.setStrokeWidth(2 * mDensity);
        int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
        for (int s = 0; s < count; s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            mPaint.setColor(mRenderer.getSeriesRendererAt(s).getColor());
            Path path = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = (float) (plot.left + (series.getX(i) - minX) / spanX * plot.width());
                float y = (float) (plot.bottom - (series.getY(i) - minY) / spanY * plot.height());
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                if (series.getItemCount() == 1) {
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x, y, 3 * mDensity, mPaint);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, mPaint);
        }
        canvas.restore();
    }
}
