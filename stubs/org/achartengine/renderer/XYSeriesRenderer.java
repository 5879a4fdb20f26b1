// Stand-in for achartengine (org.achartengine.renderer.XYSeriesRenderer): not served by any registry here; members the app calls only.
package org.achartengine.renderer;

import android.graphics.Color;

public class XYSeriesRenderer {
    private int mColor = Color.BLUE;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }
}
