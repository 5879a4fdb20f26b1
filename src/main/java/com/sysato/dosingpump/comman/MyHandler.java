/*
 * Handler subclass that passes each of its four constructor forms straight to Handler and adds
 * nothing. The forms without a Looper bind to the looper of the thread that creates the handler.
 */
package com.sysato.dosingpump.comman;

import android.os.Handler;
import android.os.Looper;

public class MyHandler extends Handler {

    public MyHandler() {
        super();
    }

    public MyHandler(Callback callback) {
        super(callback);
    }

    public MyHandler(Looper looper) {
        super(looper);
    }

    public MyHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }

}
