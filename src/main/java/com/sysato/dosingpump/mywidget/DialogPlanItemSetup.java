/*
 * Collects one dosing plan entry, a start time typed as hh:mm and a volume, and hands it to a
 * caller-supplied listener instead of sending it itself. The owner builds the dialog, calls
 * setConfirmCancelOperate and, once show() has run onCreate, setPlanIndex. onCreate inflates the
 * layout, wires both buttons to onClick and sizes the window. On Save, editEmptyCheck gates the
 * input, then onClick parses it into a map passed to confirmOperate with the stored dialog id.
 * dataOperate and errorOperate are the CommandBackOperate callbacks that report a communication
 * result by toast.
 */
package com.sysato.dosingpump.mywidget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.comman.MyApplication;
import com.sysato.dosingpump.comman.MyHandler;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class DialogPlanItemSetup extends Dialog implements View.OnClickListener,CommandBackOperate {
    private static final String TAG = "WorkActivity";
    private Context context         = null;
    private Button btnCancel        = null;
    private Button btnSave          = null;
    private TextView tvTitle        = null;
    private TextView tvTitleContent = null;
    private TextView tvPlanIndex    = null;
    private EditText etStartTime    = null;
    private EditText etVolume       = null;
    private SharePreferenceUtil spUtil = null;
    private Communication comm      = null;
    private ModbusCommand command   = null;
    private InterfaceDialogConfirmCancel confirmCancel = null;
    /**
     * Passed back unchanged as the first argument of confirmOperate, so one listener serving
     * several dialogs can tell which one confirmed.
     */
    private int dialogID            = 0;
    private int pumpIndex           = 0;
    /**
     * Zero-based; both the on-screen number and the map's "index" entry use this value plus one.
     */
    private int planIndex           = 0;
    private MyHandler handler = new MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0) {
                Toast.makeText(DialogPlanItemSetup.this.getContext(), "failed!", Toast.LENGTH_SHORT).show();
            }else if(msg.what == 1) {
                Toast.makeText(DialogPlanItemSetup.this.getContext(), "success!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    public DialogPlanItemSetup(Context context) {
        super(context);
        this.context = context;
        spUtil = new SharePreferenceUtil(context,"ksp_f04a_plus");
    }

    public DialogPlanItemSetup(Context context, int theme) {
        super(context, theme);
        this.context = context;
        spUtil = new SharePreferenceUtil(context,"ksp_f04a_plus");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_auto_plan_seutp);

        btnCancel = (Button)findViewById(R.id.btn_dialog_cancel);
        btnSave = (Button)findViewById(R.id.btn_dialog_confirm);
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        tvTitle = (TextView)findViewById(R.id.tv_dialog_title);
        tvTitleContent =(TextView)findViewById(R.id.tv_dialog_title_content);

        tvTitle.setText(context.getResources().getString(R.string.tv_plan_setup_title));
        tvTitleContent.setText(context.getResources().getString(R.string.tv_plan_setup_title_content));

        tvPlanIndex = (TextView)findViewById(R.id.tv_dialog_auto_plan_index);

        etStartTime = (EditText)findViewById(R.id.et_auto_dialog_start_time);
        etVolume = (EditText)findViewById(R.id.et_auto_dialog_volume);

        //-- set title bar --
        Spanned spanned = Html.fromHtml(context.getResources().getString(R.string.tv_password_setup_title), new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String s) {
                Drawable  da ;
                // Html.fromHtml calls this for each img tag in the title string and passes its
                // src, which getResourceID maps to a drawable id in R.
                int id = getResourceID(s);
                da = MyApplication.getContext().getResources().
                        getDrawable(id);

                //后续会设置成level值为0，即显示level为0的图标
                LevelListDrawable lld = new LevelListDrawable();
                lld.addLevel(0, 0, da);
                // An image span sizes itself from the drawable's bounds, so without this the icon
                // would take no space; intrinsic size keeps it at its natural pixel size.
                lld.setBounds(0, 0, da.getIntrinsicWidth(), da.getIntrinsicHeight());
                return lld;
            }
        }, null);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // The window is 90 percent of the screen width, e.g. a 1080 px wide screen gives 972 px;
        // the cast truncates any fraction.
        p.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);
        dialogWindow.setAttributes(p);
        // The parsed title, with its inline icons, becomes the window title.
        dialogWindow.setTitle(spanned);

        comm = Communication.getInstance();
        command = ModbusCommand.getInstance();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_dialog_cancel){
            confirmCancel.cancelOperate(1);
            this.dismiss();
        }else if(v.getId() == R.id.btn_dialog_confirm){
            String time[];
            // A true result means the input was rejected and a toast was already shown, so the
            // dialog stays open for the user to correct it.
            if(editEmptyCheck()){
                return ;
            }
            // editEmptyCheck has already ensured exactly two numeric parts, so "08:30" gives hour
            // 8 and minute 30.
            time = etStartTime.getText().toString().split(":");
            int starthour = Integer.valueOf(time[0]);
            int startminu = Integer.valueOf(time[1]);
            Map<String,Object> argument = new HashMap<>();
            // The listener receives the one-based plan number, e.g. planIndex 2 is sent as 3,
            // together with hour, minute and the volume parsed as an integer.
            argument.put("index",planIndex+1);
            argument.put("timeh",starthour);//pump start time hour
            argument.put("timem",startminu);//pump start time minute
            argument.put("volume",Integer.valueOf(etVolume.getText().toString()));  //pump start volume

            // The dialog does not talk to the pump here; what happens to the entry is up to the
            // listener, and the dialog closes right after it returns.
            confirmCancel.confirmOperate(dialogID,argument);
            this.dismiss();
        }
    }

    /**
     * Finds a public static field of R.drawable by name through reflection and returns its int
     * value; if the lookup fails, the exception is caught, its stack trace printed and 0 returned.
     */
    public int getResourceID(String name) {
        int drawableId = 0;
        try {
            Class drawable = R.drawable.class;
            Field field = drawable.getField(name);
            drawableId = Integer.parseInt(field.get(null).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawableId;
    }

    @Override
    public void dataOperate() {
        // Reports success and closes the dialog.
        Toast.makeText(context, R.string.toa_net_communication_success, Toast.LENGTH_SHORT).show();
        this.dismiss();
    }

    @Override
    public void errorOperate(int errcode) {
        // errcode is inserted into the failure string by String.format, so it appears only where
        // that resource holds a matching format specifier.
        Toast.makeText(context,
                String.format(context.getResources().getString(R.string.toa_net_communication_failed), errcode),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Must be called before either button is clicked, because onClick calls the listener without
     * checking it.
     */
    public void setConfirmCancelOperate(InterfaceDialogConfirmCancel confirmCancel,int dialogID) {
        this.confirmCancel = confirmCancel;
        this.dialogID = dialogID;
    }

    public void setPumpIndex(int pumpIndex) {
        this.pumpIndex = pumpIndex;
    }

    public void setPlanIndex(int planIndex) {
        this.planIndex = planIndex;
        // tvPlanIndex is assigned in onCreate, so this has to run after the dialog is created; it
        // shows the one-based number, e.g. 0 is shown as "1".
        this.tvPlanIndex.setText(String.format("%d",planIndex+1));
    }

    /**
     * Returns true when the input is rejected. Each rejection shows exactly one toast: the else-if
     * reports only the first empty field, and the format check runs only when both fields are
     * filled.
     */
    boolean editEmptyCheck(){
        boolean retFlag = false;
        String errorMsg = context.getResources().getString(R.string.toa_input_is_none);
        if (etStartTime.getText().length() == 0){
            Toast.makeText(context, context.getResources().getString(R.string.tv_dialog_plan_start_time)+" "+errorMsg, Toast.LENGTH_SHORT).show();
            retFlag = true;
        }else if (etVolume.getText().length() == 0) {
            Toast.makeText(context, context.getResources().getString(R.string.tv_dialog_plan_volume)+" "+errorMsg, Toast.LENGTH_SHORT).show();
            retFlag = true;
        }

        // -- check time format (hh:mm) --
        if (retFlag == false){
            String time[] = etStartTime.getText().toString().split(":");
            String errMsg = context.getResources().getString(R.string.toa_input_is_error);
            boolean badTime;
            try {
                // The length test comes first and short-circuits, so time[1] is never read when
                // there is no colon. "24:00" fails on the hour and "8:75" on the minute;
                // non-digits such as "ab:cd" throw NumberFormatException, which counts as a bad
                // time.
                badTime = (time.length != 2) || (Integer.valueOf(time[0]) > 23) || (Integer.valueOf(time[1]) > 59);
            } catch (NumberFormatException e) {
                badTime = true;
            }
            if (badTime){
                retFlag = true;
                Toast.makeText(context,context.getResources().getString(R.string.tv_dialog_plan_start_time)+" "+errMsg,Toast.LENGTH_SHORT).show();
            }
        }
        return retFlag;
    }

}
