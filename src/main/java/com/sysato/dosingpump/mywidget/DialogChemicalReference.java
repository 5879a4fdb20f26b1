/*
 * Shows a dialog for four chemical times held in registers 106 to 109 of the shared ModbusCommand.
 * When the dialog is created it fills its fields from those registers, and on save it writes them
 * back as one block. onClick checks that all four fields are filled and that their sum is at most
 * 55, copies the current registers into oldTimes, writes the new values into the shared array,
 * queues the write and makes this dialog the command's callback target. The callbacks finish the
 * exchange: success closes the dialog, while failure restores the saved values and shows the
 * error, leaving the dialog open.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.comman.MyApplication;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import java.lang.reflect.Field;

public class DialogChemicalReference extends Dialog implements android.view.View.OnClickListener, CommandBackOperate {

	private final static String TAG = "WorkActivity";
	
	private Context context = null;
	
	private Button btnCancel = null;
	private Button btnSave = null;
	private TextView tvTitle = null;
	private TextView tvTitleContent = null;
	
	private EditText etChemicalTime1 = null;
	private EditText etChemicalTime2 = null;
	private EditText etChemicalTime3 = null;
	private EditText etChemicalTime4 = null;

	private CheckBox cbPump4 = null;
	private CheckBox cbPump5 = null;

	private SharePreferenceUtil spUtil = null;
	private ModbusCommand command = null;
	private Communication comm = null;

	public DialogChemicalReference(Context context) {
		super(context);
		
		this.context = context;
		spUtil = new SharePreferenceUtil(context, "ksp_f04a_plus");	
	}
	
	public DialogChemicalReference(Context context, int theme) {
		super(context, theme);

		this.context = context;								
		spUtil = new SharePreferenceUtil(context, "ksp_f04a_plus");	
	}

	private int funcCode = 0;
	// The times before a write, put back if the device does not take it.
	private int[] oldTimes = new int[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_chemical_reference);

		comm = Communication.getInstance();
		command = ModbusCommand.getInstance();

		btnCancel = (Button) findViewById(R.id.btn_dialog_cancel);
		btnSave = (Button)findViewById(R.id.btn_dialog_confirm);
		btnCancel.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		
		tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
		tvTitleContent = (TextView) findViewById(R.id.tv_dialog_title_content);
		tvTitle.setText(context.getResources().getText(R.string.tv_chemical_reference_title));
		tvTitleContent.setText(context.getResources().getText(R.string.tv_chemical_reference_title_content));

        etChemicalTime1 = (EditText)findViewById(R.id.et_chemical_time1);
		etChemicalTime2 = (EditText)findViewById(R.id.et_chemical_time2);
		etChemicalTime3 = (EditText)findViewById(R.id.et_chemical_time3);
		etChemicalTime4 = (EditText)findViewById(R.id.et_chemical_time4);

		// The fields are filled in onCreate, so they reflect the shared array at the moment the
		// dialog is first created.
		etChemicalTime1.setText(String.format("%d", command.valueHold[106]));
		etChemicalTime2.setText(String.format("%d", command.valueHold[107]));
		etChemicalTime3.setText(String.format("%d", command.valueHold[108]));
		etChemicalTime4.setText(String.format("%d", command.valueHold[109]));

        Spanned spanned = Html.fromHtml(context.getResources().getString(R.string.tv_chemical_reference_title), 	// 字符源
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
		lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);

		window.setAttributes(lp);	// 加载对话框宽度属性
		window.setTitle(spanned);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_dialog_cancel) {
			DialogChemicalReference.this.dismiss();
		} else if(view.getId() == R.id.btn_dialog_confirm) {

			if(editEmptyCheck())
				return;
			
			// The four times must sum to 55 or less: 10, 15, 20 and 10 give 55 and pass, while 10,
			// 15, 20 and 11 give 56 and are rejected with a toast.
			if(Integer.valueOf(etChemicalTime1.getText().toString()) + 
					Integer.valueOf(etChemicalTime2.getText().toString()) +
					Integer.valueOf(etChemicalTime3.getText().toString()) +
					Integer.valueOf(etChemicalTime4.getText().toString()) > 55) {

				Toast.makeText(context, context.getResources().getString(R.string.toa_chemical_total_time_overload), Toast.LENGTH_SHORT).show();
				return;
			}

			funcCode = 1;
			// The copy must come before the four assignments below; otherwise oldTimes would hold
			// the new values and a failed write could not undo them.
			System.arraycopy(command.valueHold, 106, oldTimes, 0, 4);
			command.valueHold[106] = Integer.valueOf(etChemicalTime1.getText().toString());
			command.valueHold[107] = Integer.valueOf(etChemicalTime2.getText().toString());
			command.valueHold[108] = Integer.valueOf(etChemicalTime3.getText().toString());
			command.valueHold[109] = Integer.valueOf(etChemicalTime4.getText().toString());

			// One command writes all four registers: 16 is the Modbus code for writing several
			// holding registers, here 4 starting at 106.
			String cmd = String.format("%d %d %d %d", 1, 16, 106, 4);
			command.addCommand(cmd);
			// Making this dialog the command's operate target routes the result to dataOperate or
			// errorOperate below, and funcCode 1 marks which request they answer.
			command.operate = this;
			comm.startWrite();
		}
	}

	public int getResourceID(String name) {
		int iResID = 0;
		try {
			Field field = R.drawable.class.getField(name);
			iResID = Integer.parseInt(field.get(null).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return iResID;	
	}

	@Override
	public void dataOperate() {
		// Only funcCode 1 is handled, so a callback that arrives before any save, while funcCode
		// is still 0, does nothing.
		switch (funcCode){
			case 1:
				DialogChemicalReference.this.dismiss();
				break;
		}
	}

	@Override
	public void errorOperate(int error) {
		switch (funcCode){
			case 1:
				// Restores the shared registers to their values from before the save, while the
				// fields keep the user's input so it can be corrected and sent again.
				System.arraycopy(oldTimes, 0, command.valueHold, 106, 4);
				Toast.makeText(context, String.format(context.getResources().getString(R.string.toa_net_communication_failed), error),
						Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/**
	 * Checks every field even after finding an empty one, so exactly one toast is shown however
	 * many fields are empty; returns true when any field is empty.
	 */
	boolean editEmptyCheck() {
		boolean result = false;
		String msgNoneStr = context.getResources().getString(R.string.toa_input_is_none);
		
		if(etChemicalTime1.getText().length() == 0)
			result = true;
				
		if(etChemicalTime2.getText().length() == 0)
			result = true;
		
		if(etChemicalTime3.getText().length() == 0)
			result = true;

		if(etChemicalTime4.getText().length() == 0)
			result = true;

		if(result) {
			Toast.makeText(context, context.getResources().getString(R.string.tv_chemical_time) + " " + msgNoneStr, Toast.LENGTH_SHORT).show();
		}

		return result;
	}
}
