/*
 * A URL span that keeps the link color but draws no underline.
 */
package com.sysato.dosingpump.mywidget;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class NoUnderLineURLSpan extends URLSpan{

    public NoUnderLineURLSpan(String url){
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint textPaint){
        // The paint is set here directly instead of calling super, which leaves the underline off.
        textPaint.setColor(textPaint.linkColor);
        textPaint.setUnderlineText(false);
    }

}
