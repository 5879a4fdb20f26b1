/*
 * A non-cancelable progress dialog that the caller shows and then closes after a delay.
 * dissmissDialog posts the close on a Handler, and the dialog is dismissed only if it is still
 * showing when the delay runs out.
 */
package com.sysato.dosingpump.mywidget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import com.sysato.dosingpump.R;

public class DialogWaiting extends Dialog {

    private Context context = null;
    private ProgressBar progressBar = null;

    public DialogWaiting(Context context) {
        super(context);
        this.context = context;
    }

    public DialogWaiting(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_waiting);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        // Back presses do not close it, so only a dismiss call ends the wait.
        setCancelable(false);
    }


    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the UI thread. Even a delay of 0 closes the dialog asynchronously.
     */
    public void dissmissDialog(int delayMillis) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (DialogWaiting.this.isShowing()) {
                    DialogWaiting.this.dismiss();
                }
            }
        }, delayMillis);
    }

}
