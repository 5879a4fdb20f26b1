// Stand-in for achartengine (org.achartengine.renderer.XYMultipleSeriesRenderer): not served by any registry here; members the app calls only.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps what the app sets. Only the Y range, the series colours, the axes colour and the margins colour are drawn
 * by the stand-in GraphicalView; an unset Y bound (NaN) falls back to the data.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> mRenderers = new ArrayList<>();
    private final Map<Integer, Integer> mYLabelsColors = new HashMap<>();
    private double mYAxisMin = Double.NaN;
    private double mYAxisMax = Double.NaN;
    /**
     * These values are stored and never read, so setting them changes nothing on screen here,
     * while the library applies each one when it draws.
     */
    private boolean mShowGrid;
    private boolean mPanEnabled = true;
    private boolean mClickEnabled;
    private float mAxisTitleTextSize;
    private float mLabelsTextSize;
    private float mChartTitleTextSize;
    private float mLegendTextSize;
    private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
    private int mXLabelsColor = Color.LTGRAY;
    private int mAxesColor = Color.LTGRAY;
    private int mMarginsColor = Color.TRANSPARENT;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public void setYAxisMin(double min) {
        mYAxisMin = min;
    }

    public double getYAxisMin() {
        return mYAxisMin;
    }

    public void setYAxisMax(double max) {
        mYAxisMax = max;
    }

    public double getYAxisMax() {
        return mYAxisMax;
    }

    public void setShowGrid(boolean showGrid) {
        mShowGrid = showGrid;
    }

    public void setPanEnabled(boolean enabled) {
        mPanEnabled = enabled;
    }

    public void setClickEnabled(boolean enabled) {
        mClickEnabled = enabled;
    }

    public void setAxisTitleTextSize(float size) {
        mAxisTitleTextSize = size;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public void setChartTitleTextSize(float size) {
        mChartTitleTextSize = size;
    }

    public void setLegendTextSize(float size) {
        mLegendTextSize = size;
    }

    public void setYLabelsAlign(Paint.Align align) {
        mYLabelsAlign = align;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public void setYLabelsColor(int scale, int color) {
        mYLabelsColors.put(scale, color);
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public int getAxesColor() {
        return mAxesColor;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }
}
