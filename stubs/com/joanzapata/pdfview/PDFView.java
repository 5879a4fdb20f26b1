// Stand-in for android-pdfview (com.joanzapata.pdfview.PDFView): not served by any registry here; members the app calls only.
// A PDF renderer is not rebuilt: the view opens the asset, counts its pages and draws the document name and
// "page i / n" as text. With swipe enabled, a tap on the right half goes to the next page, on the left half back.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mName = "";
    private int mPageCount;
    private int mCurrentPage;
    private boolean mSwipeEnabled;
    private OnPageChangeListener mListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(16 * context.getResources().getDisplayMetrics().density);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public class Configurator {
        private final String assetName;
        private int defaultPage = 1;
        private boolean swipe;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        /**
         * The flag is ignored and no minimap is ever drawn, whereas the library overlays a small
         * page map when it is set to true.
         */
        public Configurator showMinimap(boolean show) {
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            swipe = enable;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChangeListener = listener;
            return this;
        }

        /** Opens the asset now; a missing or unreadable one throws a RuntimeException with the IOException as cause. */
        public void load() {
            byte[] data;
            try (InputStream in = getContext().getAssets().open(assetName)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                data = out.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException("Cannot open PDF asset " + assetName, e);
            }
            mName = assetName;
            mPageCount = countPages(new String(data, StandardCharsets.ISO_8859_1));
            mSwipeEnabled = swipe;
            mListener = onPageChangeListener;
            mCurrentPage = 0;
            showPage(Math.max(1, Math.min(mPageCount, defaultPage)));
        }
    }

    /** Page objects outside compressed streams; failing that, the largest /Count (the root /Pages node). */
    private static int countPages(String pdf) {
        int pages = 0;
        Matcher m = PAGE.matcher(pdf);
        while (m.find()) {
            pages++;
        }
        if (pages == 0) {
            m = COUNT.matcher(pdf);
            while (m.find()) {
                pages = Math.max(pages, Integer.parseInt(m.group(1)));
            }
        }
        return pages;
    }

    private void showPage(int page) {
        if (mPageCount == 0 || page < 1 || page > mPageCount || page == mCurrentPage) {
            return;
        }
        mCurrentPage = page;
        invalidate();
        if (mListener != null) {
            mListener.onPageChanged(mCurrentPage, mPageCount);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSwipeEnabled) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Paging is by tap only, one page per tap on either half, with no drag, fling or zoom;
            // the library instead scrolls its rendered pages by dragging and zooms them by
            // pinching.
            showPage(event.getX() < getWidth() / 2f ? mCurrentPage - 1 : mCurrentPage + 1);
            performClick();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mName.isEmpty()) {
            return;
        }
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        canvas.drawText(mName, x, y, mPaint);
        canvas.drawText("page " + mCurrentPage + " / " + mPageCount, x, y + mPaint.getTextSize() * 1.5f, mPaint);
    }
}
