/*
 * Asks the user to confirm removing one plan entry and reports the answer to a caller-supplied
 * listener. The owner sets the listener and dialog id with setConfirmCancelOperate and the entry
 * with setPlanIndex. Save then passes the dialog id and the stored index to confirmOperate, while
 * Cancel just closes without calling the listener. onCreate inflates the layout, sets the texts,
 * builds an HTML title with inline icons and sizes the window. dataOperate and errorOperate are
 * the CommandBackOperate callbacks that report a communication result by toast.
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

public class DialogRemovePlanItem extends Dialog implements View.OnClickListener,CommandBackOperate {

    private Context context         = null;
    private Button btnCancel        = null;
    private Button btnSave          = null;
    private TextView tvTitle        = null;
    private TextView tvTitleContent = null;
    private SharePreferenceUtil spUtil = null;
    private Communication comm      = null;
    private ModbusCommand command   = null;
    /**
     * Passed back unchanged as the first argument of confirmOperate, so the listener can tell
     * which dialog confirmed.
     */
    private int dialogID            = 0;
    /**
     * Sent exactly as given, without the plus one that the plan setup dialog adds.
     */
    private int planIndex           = 0;

    private InterfaceDialogConfirmCancel confirmCancel = null;

    public DialogRemovePlanItem(Context context) {
        super(context);
        this.context = context;
        spUtil = new SharePreferenceUtil(context,"ksp_f04a_plus");
    }

    public DialogRemovePlanItem(Context context, int theme) {
        super(context, theme);
        this.context = context;
        spUtil = new SharePreferenceUtil(context,"ksp_f04a_plus");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_restore_system);

        btnCancel = (Button)findViewById(R.id.btn_dialog_cancel);
        btnSave = (Button)findViewById(R.id.btn_dialog_confirm);
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        tvTitle = (TextView)findViewById(R.id.tv_dialog_title);
        tvTitleContent =(TextView)findViewById(R.id.tv_dialog_title_content);

        // The title and the body both show the same delete_plan string.
        tvTitle.setText(R.string.delete_plan);
        tvTitleContent.setText(R.string.delete_plan);

        //-- set title bar --
        Spanned spanned = Html.fromHtml(context.getResources().getString(R.string.tv_factory_restore_title), new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String s) {
                Drawable  da ;
                // Html.fromHtml passes each img tag's src here, and getResourceID maps it to a
                // drawable id in R.
                int id = getResourceID(s);

                da = MyApplication.getContext().getResources().
                        getDrawable(id);

                //后续会设置成level值为0，即显示level为0的图标
                LevelListDrawable lld = new LevelListDrawable();
                lld.addLevel(0, 0, da);
                // An image span sizes itself from these bounds; the intrinsic size keeps the icon
                // at its natural pixel size.
                lld.setBounds(0, 0, da.getIntrinsicWidth(), da.getIntrinsicHeight());
                return lld;
            }
        }, null);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // The window is 90 percent of the screen width, e.g. 1080 px becomes 972 px.
        p.width = (int) (context.getResources().getDisplayMetrics().widthPixels*0.9);
        dialogWindow.setAttributes(p);
        dialogWindow.setTitle(spanned);
        comm = Communication.getInstance();
        command = ModbusCommand.getInstance();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_dialog_cancel){
            this.dismiss();
        }else if(v.getId() == R.id.btn_dialog_confirm){
            // The listener gets the same index the owner passed to setPlanIndex, as a plain int
            // and not a map; the dialog itself removes nothing.
            confirmCancel.confirmOperate(dialogID,planIndex);
            this.dismiss();
        }
    }

    /**
     * Finds a public static field of R.drawable by name through reflection; if the lookup fails,
     * the exception is caught, its stack trace printed and 0 returned.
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


    private MyHandler handler = new MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0) {
                Toast.makeText(DialogRemovePlanItem.this.getContext(), "failed!", Toast.LENGTH_SHORT).show();
            }else if(msg.what == 1) {
                Toast.makeText(DialogRemovePlanItem.this.getContext(), "success!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void dataOperate() {
        // Reports success and closes the dialog.
        Toast.makeText(context, R.string.toa_net_communication_success, Toast.LENGTH_SHORT).show();
        this.dismiss();
    }

    @Override
    public void errorOperate(int errcode) {
        // errcode is inserted by String.format and appears only where the resource has a matching
        // format specifier.
        Toast.makeText(context,
                String.format(context.getResources().getString(R.string.toa_net_communication_failed), errcode),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Must be called before Save is clicked, because onClick calls the listener without checking
     * it.
     */
    public void setConfirmCancelOperate(InterfaceDialogConfirmCancel confirmCancel,int dialogID) {
        this.confirmCancel = confirmCancel;
        this.dialogID = dialogID;
    }

    /**
     * Only stores the value, with no view update, so unlike the setup dialog this can be called
     * before the dialog is shown.
     */
    public void setPlanIndex(int planIndex) {
        this.planIndex = planIndex;
    }
}
