/*
 * A confirmation dialog that resets the pump controller and the app's stored pump settings to
 * fixed defaults. On confirm, onClick rewrites a few shared-preference entries and fills the
 * shared ModbusCommand coil and holding-register arrays through restoreRegister. It then queues a
 * series of write commands and starts the write on the shared Communication instance. The dialog
 * registers itself as command.operate, and dataOperate or errorOperate report the result: success
 * broadcasts an intent and closes the dialog, while failure only shows a toast. comm and command
 * are set in onCreate, so onClick relies on the dialog having been created first.
 */
package com.sysato.dosingpump.mywidget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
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
import java.util.ArrayList;
import java.util.List;

public class DialogRestoreSystem extends Dialog implements View.OnClickListener, CommandBackOperate {

    private Context context = null;
    private Button btnCancel = null;
    private Button btnSave = null;
    private TextView tvTitle = null;
    private TextView tvTitleContent = null;
    private SharePreferenceUtil spUtil = null;
    private Communication comm = null;
    private ModbusCommand command = null;

    /**
     * Shows a short toast for message codes 0 and 1 and ignores any other code.
     */
    private MyHandler handler = new MyHandler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Toast.makeText(getContext(), "failed!", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
                Toast.makeText(getContext(), "success!", Toast.LENGTH_SHORT).show();
            }

        }

    };

    public DialogRestoreSystem(Context context) {
        super(context);
        this.context = context;
        // Both constructors open the same preference file, so the pump entries reset in onClick
        // are the ones other screens read from that file.
        spUtil = new SharePreferenceUtil(context, "ksp_f04a_plus");
    }

    public DialogRestoreSystem(Context context, int theme) {
        super(context, theme);
        this.context = context;
        spUtil = new SharePreferenceUtil(context, "ksp_f04a_plus");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_restore_system);

        btnCancel = (Button) findViewById(R.id.btn_dialog_cancel);
        btnSave = (Button) findViewById(R.id.btn_dialog_confirm);

        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
        tvTitleContent = (TextView) findViewById(R.id.tv_dialog_title_content);
        tvTitle.setText(context.getResources().getString(R.string.tv_factory_restore_title));
        tvTitleContent.setText(context.getResources().getString(R.string.tv_factory_restore_title_content));

        // Resolves each image source named in the HTML to a drawable resource of the same name.
        // The drawable is wrapped at level 0 and bounded to its intrinsic size so it lays out
        // inline at its natural dimensions.
        Html.ImageGetter imgGetter = new Html.ImageGetter() {

            @Override
            public Drawable getDrawable(String source) {

                // getResourceID returns 0 when no drawable field matches the name.
                Drawable drawable = MyApplication.getContext().getResources().getDrawable(getResourceID(source));
                LevelListDrawable d = new LevelListDrawable();
                d.addLevel(0, 0, drawable);
                d.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
                return d;
            }
        };

        Spanned span = Html.fromHtml(context.getResources().getString(R.string.tv_factory_restore_title), imgGetter, null);

        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        /*
         * /设置宽度
         */
        params.width = (int) (metrics.widthPixels * 0.9);
        // The width set just above is 90% of the screen width, truncated to an int; for example,
        // 1080 px gives 972. setAttributes is what applies it to the window.
        dialogWindow.setAttributes(params);

        dialogWindow.setTitle(span);

        // Both are shared singletons, so the values and commands set in onClick go into the same
        // state the rest of the app uses.
        comm = Communication.getInstance();
        command = ModbusCommand.getInstance();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_dialog_cancel) {
            DialogRestoreSystem.this.dismiss();
        } else if (view.getId() == R.id.btn_dialog_confirm) {
            // If writing is not allowed, the click does nothing: no preferences change, no
            // commands are queued and the dialog stays open.
            if(!command.canWrite){
                return;
            }
            // The local defaults are written before any device write, so they are reset even if
            // the later communication fails.
            List<String> pumpNameList = new ArrayList<>();
            pumpNameList.add("Pump1");
            pumpNameList.add("Pump2");
            pumpNameList.add("Pump3");
            pumpNameList.add("Pump4");
            spUtil.putObject("sp_pump_name", pumpNameList);
            spUtil.putInt("sp_chemical_pump4", 0);
            spUtil.putInt("sp_chemical_pump5", 0);

            // restoreRegister must run before the commands are queued, so the arrays hold the
            // default values by the time the writes go out.
            restoreRegister();
            int i;
            // Two blocks of 22 are queued, starting at 0 and 22. After the loop i is 2, so the
            // tail command starts at 44 with 3, and the coil writes together cover indexes 0
            // through 46.
            for (i = 0; i < 2; i++) {
                String commands = String.format("%d %d %d %d", 1,15,(i*22),22);
                command.addCommand(commands);
            }
            String commands = String.format("%d %d %d %d", 1,15,(i*22),3);
            command.addCommand(commands);
            int j;
            // Fifteen blocks of 22 are queued, starting at 0, 22, up to 308. After the loop j is
            // 15, so the tail starts at 330 with 20, and the register writes cover indexes 0
            // through 349.
            for (j = 0; j < 15; j++) {
                String commandsWrite = String.format("%d %d %d %d", 1,16,(j*22),22);
                command.addCommand(commandsWrite);
            }
            String commandsWrite = String.format("%d %d %d %d", 1,16,(j*22),20);
            command.addCommand(commandsWrite);

            // restoreRegister set coils 33 and 34 to 0. Here they are set to 1 and queued again as
            // their own two-coil write at the end of the queue.
            command.valueCoil[33] = 1;
            command.valueCoil[34] = 1;
            String  commandWrite = String.format("%d %d %d %d", 1,15, 33, 2);
            command.addCommand(commandWrite);

            // The callback must be set before startWrite so that the result of this write sequence
            // reaches dataOperate or errorOperate on this dialog.
            command.operate = this;
            comm.startWrite();
        }
    }

    /**
     * Looks up a public static field of R.drawable by name through reflection and parses its value
     * as the resource id. Any failure, such as an unknown name, prints the stack trace and returns
     * 0.
     */
    public int getResourceID(String name) {
        try {
            Field field = R.drawable.class.getField(name);
            return Integer.parseInt(field.get(null).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Success path: shows the success toast, sends a broadcast with the given action string, and
     * closes the dialog.
     */
    @Override
    public void dataOperate() {
        Toast.makeText( context, R.string.toa_net_communication_success,  Toast.LENGTH_SHORT).show();
        Intent intent = new Intent("com.sysato.kspf04aplus.activity.WorkActivity");
        context.sendBroadcast(intent);
        dismiss();
    }

    /**
     * The failure text is a format resource filled with the error code. The dialog stays open, so
     * confirm can be pressed again.
     */
    @Override
    public void errorOperate(int error) {
        Toast.makeText( context, String.format(context.getResources().getString(R.string.toa_net_communication_failed), error),  Toast.LENGTH_SHORT).show();
    }

    /**
     * Only fills the shared arrays in memory and sends nothing by itself; the commands queued in
     * onClick and startWrite do the sending. Indexes not assigned here keep whatever values they
     * already held.
     */
    public void restoreRegister(){
        command.valueCoil[10] = 0;
        command.valueCoil[11] = 0;
        command.valueCoil[12] = 0;
        command.valueCoil[13] = 0;
        command.valueCoil[14] = 0;
        command.valueCoil[15] = 0;
        command.valueCoil[27] = 1;
        command.valueCoil[28] = 1;
        command.valueCoil[29] = 1;
        command.valueCoil[30] = 1;
        command.valueCoil[31] = 1;
        command.valueCoil[32] = 1;
        command.valueCoil[33] = 0;
        command.valueCoil[34] = 0;
        command.valueCoil[35] = 1;
        command.valueCoil[36] = 0;
        command.valueCoil[37] = 1;
        command.valueCoil[38] = 1;
        command.valueCoil[39] = 0;
        command.valueCoil[40] = 1;
        command.valueCoil[41] = 0;
        command.valueCoil[42] = 1;
        command.valueCoil[43] = 0;

        command.valueCoil[46] = 1;
        command.valueHold[1] = 1;
        command.valueHold[2] = 1;
        command.valueHold[3] = 1;
        command.valueHold[4] = 1;
        command.valueHold[5] = 1;
        command.valueHold[6] = 1;
        command.valueHold[9] = 3;
        command.valueHold[10] = 3;
        command.valueHold[11] = 3;
        command.valueHold[12] = 3;
        command.valueHold[13] = 3;
        command.valueHold[14] = 3;

        // register pairs 0x42C8 0x0000 hold the float 100.0
        command.valueHold[17] = 0x42C8;
        command.valueHold[18] = 0x0000;

        // The same two-register pattern repeats for the pairs starting at 19, 21, 23, 25 and 27.
        command.valueHold[19] = 0x42C8;
        command.valueHold[20] = 0x0000;
        command.valueHold[21] = 0x42C8;
        command.valueHold[22] = 0x0000;
        command.valueHold[23] = 0x42C8;
        command.valueHold[24] = 0x0000;

        command.valueHold[25] = 0x42C8;
        command.valueHold[26] = 0x0000;
        command.valueHold[27] = 0x42C8;
        command.valueHold[28] = 0x0000;


        command.valueHold[31] = 24;
        command.valueHold[32] = 24;
        command.valueHold[33] = 24;
        command.valueHold[34] = 24;
        command.valueHold[35] = 24;
        command.valueHold[36] = 24;
        command.valueHold[42] = 8;
        command.valueHold[43] = 0;
        command.valueHold[44] = 0;
        command.valueHold[45] = 8;
        command.valueHold[46] = 4;
        command.valueHold[47] = 0;
        command.valueHold[48] = 8;
        command.valueHold[49] = 8;
        command.valueHold[50] = 0;
        command.valueHold[51] = 8;
        command.valueHold[52] = 12;
        command.valueHold[53] = 0;
        command.valueHold[54] = 8;
        command.valueHold[55] = 16;
        command.valueHold[56] = 0;
        command.valueHold[57] = 0;
        command.valueHold[58] = 0;
        command.valueHold[59] = 0;
        command.valueHold[60] = 0;
        command.valueHold[61] = 0;
        command.valueHold[62] = 0;

        command.valueHold[63] = 10000;
        command.valueHold[64] = 10000;
        command.valueHold[65] = 10000;
        command.valueHold[66] = 10000;
        command.valueHold[67] = 10000;
        command.valueHold[68] = 10000;
        command.valueHold[69] = 10000;
        command.valueHold[70] = 10000;
        command.valueHold[71] = 10000;
        command.valueHold[72] = 10000;
        command.valueHold[73] = 10000;
        command.valueHold[74] = 10000;

        command.valueHold[79] = 1;
        command.valueHold[80] = 1;
        command.valueHold[81] = 1;
        command.valueHold[82] = 1;
        command.valueHold[83] = 1;
        command.valueHold[84] = 1;

        command.valueHold[111] = 10000;
        command.valueHold[112] = 10000;
        command.valueHold[113] = 10000;
        command.valueHold[114] = 10000;
        command.valueHold[115] = 10000;
        command.valueHold[116] = 10000;
        command.valueHold[117] = 10000;
        command.valueHold[118] = 10000;
        command.valueHold[119] = 10000;
        command.valueHold[120] = 10000;
        command.valueHold[121] = 10000;
        command.valueHold[122] = 10000;
        command.valueHold[123] = 10000;
        command.valueHold[124] = 10000;
        command.valueHold[125] = 10000;
        command.valueHold[126] = 10000;
        command.valueHold[127] = 10000;
        command.valueHold[128] = 10000;

        command.valueHold[132] = 6;
        command.valueHold[134] = 60;

        command.valueHold[142] = 3;
        command.valueHold[143] = 0x0D40;
        command.valueHold[144] = 0;

        command.valueHold[145] = 500;
        command.valueHold[146] = 650;
        command.valueHold[147] = 850;
    }

}
