// Stand-in for android-pdfview (com.joanzapata.pdfview.listener.OnPageChangeListener): not served by any registry here; members the app calls only.
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {
    /** @param page the page now shown, counted from 1; @param pageCount the document's page count */
    void onPageChanged(int page, int pageCount);
}
