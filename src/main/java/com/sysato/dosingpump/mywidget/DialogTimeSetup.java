/*
 * A dialog that lets the user pick a time in 24-hour format and hands it back to the caller.
 * Callers configure it through the setters and receive the chosen hour and minute through
 * InterfaceDialogConfirmCancel.confirmOperate, tagged with the dialog ID they set. When a fixed
 * minute is enabled, each time change snaps the minute back to that value, so only the hour can
 * effectively change. The views are created in onCreate, so setCurrentTime, setTvTitle and
 * setTvTitleContent need the dialog to have been created first.
 */
package com.sysato.dosingpump.mywidget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.comman.MyApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class DialogTimeSetup extends Dialog implements View.OnClickListener, TimePicker.OnTimeChangedListener {

    private static final String TAG = "WorkActivity";
    private Context context = null;

    private Button btnCancel = null;
    private Button btnSave = null;
    private TextView tvTitle = null;
    private TextView tvTitleContent = null;
    private TimePicker timePicker = null;
    InterfaceDialogConfirmCancel operate = null;
    private int minuteFixed = 0;
    private boolean isMinuteFixed = false;
    private int dialogID = 0;

    public DialogTimeSetup(Context context) {
        super(context);
        this.context = context;
    }

    public DialogTimeSetup(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_time_setup);

        btnCancel = (Button) findViewById(R.id.btn_dialog_cancel);
        btnSave = (Button) findViewById(R.id.btn_dialog_confirm);

        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
        tvTitleContent = (TextView) findViewById(R.id.tv_dialog_title_content);
        // Fixed default texts; callers can replace them through setTvTitle and setTvTitleContent
        // once the views exist.
        tvTitle.setText("Time Setup");
        tvTitleContent.setText("Time Setup Content");

        Html.ImageGetter imgGetter = new Html.ImageGetter() {

            @Override
            public Drawable getDrawable(String source) {

                Drawable drawable = MyApplication.getContext().getResources().getDrawable(getResourceID(source));
                LevelListDrawable d = new LevelListDrawable();
                d.addLevel(0, 0, drawable);
                d.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
                return d;
            }
        };

        // The window title is built from the factory-restore title string, with any image tags
        // resolved by imgGetter.
        Spanned span = Html.fromHtml(context.getResources().getString(R.string.tv_factory_restore_title), imgGetter, null);

        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        /*
         * /设置宽度
         */
        params.width = (int) (metrics.widthPixels * 0.9);
        dialogWindow.setAttributes(params);

        dialogWindow.setTitle(span);

        timePicker = (TimePicker) findViewById(R.id.tp_dialog_time_setup);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(this);
    }

    @Override
    public void onClick(View view) {
        // Cancel only dismisses the dialog; cancelOperate is not called from here.
        if (view.getId() == R.id.btn_dialog_cancel) {
            DialogTimeSetup.this.dismiss();
        } else if (view.getId() == R.id.btn_dialog_confirm) {
            // The map holds boxed integers under the keys "hour" (0–23 in 24-hour view) and
            // "minute". confirmOperate dereferences operate, so setConfirmCancel must be called
            // before confirm is pressed.
            Map<String, Integer> map = new HashMap<String, Integer>();
            map.put("hour", timePicker.getCurrentHour());
            map.put("minute", timePicker.getCurrentMinute());
            operate.confirmOperate(dialogID, map);
            DialogTimeSetup.this.dismiss();
        }
    }

    public int getResourceID(String name) {
        try {
            Field field = R.drawable.class.getField(name);
            return Integer.parseInt(field.get(null).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

        // The minute is forced back after every change. For example, with minuteFixed set to 30,
        // scrolling to 12:45 ends up showing 12:30.
        if (isMinuteFixed) {
            timePicker.setCurrentMinute(minuteFixed);
        }

    }

    public void setCurrentTime(int hour, int minute) {
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    /**
     * Only affects later time changes; the minute already shown is not adjusted when the flag is
     * set.
     */
    public void setMinuteIsFixed(boolean value) {
        isMinuteFixed = value;
    }

    public void setMinuteFixedValue(int value) {
        minuteFixed = value;
    }

    public void setDialogID(int id) {
        dialogID = id;
    }

    public void setConfirmCancel(InterfaceDialogConfirmCancel operate) {
        this.operate = operate;
    }

    public void setTvTitle(String title) {
        tvTitle.setText(title);
    }

    public void setTvTitleContent(String content) {
        tvTitleContent.setText(content);
    }

}
