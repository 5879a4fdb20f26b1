/*
 * Shows a dialog where the user enters a bottle volume for one pump, and sends that volume to the
 * device through the shared ModbusCommand and Communication singletons. setPumpIndex should be
 * called before save is pressed, because the index picks which holding registers are written; it
 * starts at 0. onCreate wires the buttons, sizes the window and fetches the singletons. onClick
 * checks the input, stores the scaled volume in the shared register array, queues the writes and
 * starts them, then closes the dialog without waiting for the result.
 */
package com.sysato.dosingpump.mywidget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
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
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;

import java.lang.reflect.Field;

public class DialogBottleSetup extends Dialog implements android.view.View.OnClickListener, CommandBackOperate {
    private static final String TAG = "WorkActivity";
    private Context context = null;

    private Button btnCancel = null;
    private Button btnSave = null;
    private TextView tvTitle = null;
    private TextView tvTitleContent = null;
    private EditText etBottleVolume = null;

    private Communication comm = null;
    private ModbusCommand command = null;

    private int pumpIndex = 0;

    public DialogBottleSetup(Context context) {
        super(context);

        this.context = context;
    }

    public DialogBottleSetup(Context context, int theme) {
        super(context, theme);

        this.context = context;
    }

    private int funcCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_bottle_setup);

        btnCancel = (Button) findViewById(R.id.btn_dialog_cancel);
        btnSave = (Button)findViewById(R.id.btn_dialog_confirm);
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
        tvTitleContent = (TextView) findViewById(R.id.tv_dialog_title_content);
        tvTitle.setText(context.getResources().getString(R.string.tv_dialog_bottle_setup_title));
        tvTitleContent.setText(context.getResources().getString(R.string.tv_dialog_bottle_setup_title_content));

        etBottleVolume = (EditText) findViewById(R.id.et_dialog_bottle_volume);
        
        // Html.fromHtml calls the ImageGetter for each img tag in the title, if any, passing its
        // src; getResourceID turns that into a drawable ID, and the drawable is wrapped in a level
        // list bounded to its own size so it can show inline.
        Spanned spanned = Html.fromHtml(context.getResources().getString(R.string.tv_dialog_bottle_setup_title), 	// 字符源
        		new Html.ImageGetter() { 															// ImageGetter
					
					@Override
					public Drawable getDrawable(String source) {
						Drawable drawable = MyApplication.getContext().getResources().getDrawable(getResourceID(source));
						LevelListDrawable draw = new LevelListDrawable();
						draw.addLevel(0, 0, drawable);
						draw.setBounds(0, 0, drawable.getIntrinsicWidth(), 
								drawable.getIntrinsicHeight());
						return draw;
					}
				}, null);

        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog takes 90% of the screen width, truncated: on a 1080-pixel-wide display that
        // is 972 pixels.
        lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);
        
        window.setAttributes(lp);	// 加载对话框宽度属性
        window.setTitle(spanned); 	// 加载对话框标题

        comm = Communication.getInstance();
        command = ModbusCommand.getInstance();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_dialog_cancel) {
            DialogBottleSetup.this.dismiss();
        } else if (view.getId() == R.id.btn_dialog_confirm) {
            // While the shared command object reports it cannot write, a save press is ignored and
            // the dialog stays open with no message.
            if (command.canWrite == false) {
                return;
            }

            if (etBottleVolume.getText().length() == 0) {
                Toast.makeText(context, context.getResources().getString(R.string.toa_input_is_none), Toast.LENGTH_SHORT).show();
                return;
            }

            String receive;
            float Value = 0;
            receive = etBottleVolume.getText().toString();
            if (receive != null) {
                // A lone "." is no number: the dialog stays open with a toast.
                try {
                    Value = Float.parseFloat(receive);
                } catch (NumberFormatException e) {
                    Toast.makeText(context, context.getResources().getString(R.string.toa_input_is_error), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // The volume is stored in tenths and the cast truncates, so 12.5 becomes 125 and 2.57
            // becomes 25; the same value goes into two registers offset from the pump index.
            command.valueHold[pumpIndex + 64] = (int)(Value * 10);
            command.valueHold[pumpIndex + 70] = (int)(Value * 10);

            funcCode = 2;
            // Each command string is 1, a function code and an address; 6 is the Modbus code for
            // writing one holding register, which is sent from the value now in valueHold.
            String cmd = String.format("%d %d %d", 1, 6, pumpIndex + 64);
            command.addCommand(cmd);

            cmd = String.format("%d %d %d", 1, 6, pumpIndex + 70);
            command.addCommand(cmd);

            // This register is queued with whatever valueHold already holds there, and the dialog
            // does not change that value.
            cmd = String.format("%d %d %d", 1, 6, pumpIndex + 75);
            command.addCommand(cmd);

            command.valueCoil[34] = 1;
            // Coil 34 is set to 1 in the shared coil array and then written with function code 5,
            // the Modbus single-coil write.
            cmd = String.format("%d %d %d", 1, 5, 34);
            command.addCommand(cmd);

            comm.startWrite();

            DialogBottleSetup.this.dismiss();
        }
    }

    public int getResourceID(String name) {
    	int iResID = 0;
    	try {
			// Looks up a static field of R.drawable by name through reflection; if no field has
			// that name or reading it fails, the stack trace is printed and 0 is returned.
			Field field = R.drawable.class.getField(name);
			iResID = Integer.parseInt(field.get(null).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return iResID;
    }


    @Override
    public void dataOperate() {
        Toast.makeText(context, context.getResources().getString(R.string.toa_net_communication_success),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void errorOperate(int error) {
        // The failure string is a format pattern whose placeholder is filled with the error code
        // from the communication layer.
        Toast.makeText(context, String.format(context.getResources().getString(R.string.toa_net_communication_failed), error),
                Toast.LENGTH_SHORT).show();
    }

    public void setPumpIndex(int index) {
        pumpIndex = index;
    }
}
