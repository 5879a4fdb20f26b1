/*
 * Edits the automatic water change settings: an enable flag in coil 0x23 and two 32-bit values,
 * aquarium volume and weekly change, each split across a pair of holding registers (0x8e/0x8f and
 * 0x90/0x91), high word first, in thousandths. initData copies these from the shared ModbusCommand
 * mirror into fields, and initView displays them with figures derived from them. Read queues a
 * coil read and a four-register read; save puts the fields into the mirror and queues the writes.
 * Either way this view becomes command.operate, and funcCode tells dataOperate which request
 * finished.
 */
package com.sysato.dosingpump.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.util.SharePreferenceUtil;

public class ViewChangeRefillChange extends LinearLayout implements View.OnClickListener, CommandBackOperate, CompoundButton.OnCheckedChangeListener
{
	Context context = null;
	
	CheckBox cbAWCEnable = null;
	EditText etAquarimVolume = null;
	EditText etWeeklyChange = null;
	TextView tvWeeklyChangePer = null;
	TextView tvDailyChange = null;
	TextView tvSingleChange = null;
	Button btnRead = null;
	Button btnWrite = null;
	
	int aquarimVolume;
	int weeklyChange;
	int awcEnable;
	
	/**
	 * 0 idle, 1 read pending, 2 save pending; both callbacks reset it to 0.
	 */
	int funcCode = 0;
	SharePreferenceUtil spUtil = null;
	ModbusCommand command = null;
	Communication comm = null;
	
	public ViewChangeRefillChange(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ViewChangeRefillChange(Context context)
	{
		super(context);
		inflate(context, R.layout.main_change_refill_change, this);
		this.context = context;
		command = ModbusCommand.getInstance();
		comm = Communication.getInstance();
		spUtil = new SharePreferenceUtil(context, "ksp_f04a_plus");
		// The widgets must be found before initView fills them.
		initUiData();
		initData();
		initView();
	}
	
	public void initUiData()
	{
		cbAWCEnable = (CheckBox) findViewById(R.id.cb_awc_enable);
		cbAWCEnable.setOnCheckedChangeListener(this);
		etAquarimVolume = (EditText) findViewById(R.id.et_aquarius_capacity);
		etWeeklyChange = (EditText) findViewById(R.id.et_weekly_change);
		tvWeeklyChangePer = (TextView) findViewById(R.id.tv_weekly_change_percent);
		tvDailyChange = (TextView) findViewById(R.id.tv_change_daily_dose);
		tvSingleChange = (TextView) findViewById(R.id.tv_change_per_dose);
		btnRead = (Button) findViewById(R.id.btn_change_read);
		btnWrite = (Button) findViewById(R.id.btn_change_save);
		
		btnRead.setOnClickListener(this);
		btnWrite.setOnClickListener(this);
	}
	
	public void initData()
	{
		awcEnable = command.valueCoil[0x23];
		// High word shifted up plus low word: registers 0x0000 and 0x30d4 give 12500, shown as
		// 12.5.
		aquarimVolume = (command.valueHold[0x8e] << 16) + command.valueHold[0x8f];
		weeklyChange = (command.valueHold[0x90] << 16) + command.valueHold[0x91];
	}
	
	public void initView()
	{
		if (awcEnable == 0) {
			cbAWCEnable.setChecked(false);
		}else {
			cbAWCEnable.setChecked(true);
		}
		etAquarimVolume.setText(String.format("%.1f", ((double)aquarimVolume/1000.0)));
		etWeeklyChange.setText(String.format("%.1f", ((double)weeklyChange/1000.0)));
		// The derived figures use int division on the raw thousandth values: volume 200000 and
		// weekly 20000 give 10 percent, 2857 daily and 119 per dose. A zero volume leaves the
		// percent text as it was, and weeklyChange*100 wraps above 21474836.
		if (aquarimVolume != 0) {
			tvWeeklyChangePer.setText(String.format(" %d", weeklyChange*100/aquarimVolume));
		}
		tvDailyChange.setText(String.format(" %d", weeklyChange/7));
		tvSingleChange.setText(String.format(" %d", weeklyChange/7/24));
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_change_read:
			{
				if (command.canWrite == false) {
					return;
				}
				this.funcCode = 1;
				
				// The hex values are printed in decimal, "1 1 35 1" and then "1 3 142 4", covering
				// coil 0x23 and the four registers of both 32-bit values.
				String cmd1 = String.format("%d %d %d %d", 1, 1, 0x23, 0x01);
				command.addCommand(cmd1);
				
				String cmd2 = String.format("%d %d %d %d", 1, 3, 0x8e, 0x04);
				command.addCommand(cmd2);
				
				command.operate = this;
				comm.startWrite();
			}
			break;
			
			case R.id.btn_change_save:
			{
				if (command.canWrite == false) {
					return;
				}
				this.funcCode = 2;
				
				if (cbAWCEnable.isChecked()) {
					awcEnable = 1;
				}else {
					awcEnable = 0;
				}
				// Text is scaled to thousandths: "12.5" becomes 12500. Empty or non-numeric text
				// is refused with a toast before any register is touched.
				try {
					aquarimVolume = (int)(Float.parseFloat(etAquarimVolume.getText().toString())*1000);
					weeklyChange = (int)(Float.parseFloat(etWeeklyChange.getText().toString())*1000);
				} catch (NumberFormatException e) {
					Toast.makeText(context, R.string.toa_input_is_error, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The write commands carry only addresses and counts, so the values to send go
				// into the shared mirror first; >>16 gives the high word and the mask keeps the
				// low 16 bits.
				command.valueCoil[0x23] = awcEnable;
				command.valueHold[0x8e] = aquarimVolume>>16;
				command.valueHold[0x8f] = aquarimVolume & 0xffff;
				command.valueHold[0x90] = weeklyChange>>16;
				command.valueHold[0x91] = weeklyChange & 0xffff;
				
				String cmd1 = String.format("%d %d %d %d", 1, 0x10, 0x8e, 0x04);
				command.addCommand(cmd1);
				
				String cmd2 = String.format("%d %d %d", 1, 5, 0x23);
				command.addCommand(cmd2);
				
				// Coil 0x22 is set to 1 and written after the register and enable writes.
				command.valueCoil[0x22] = 1;
				String cmd3 = String.format("%d %d %d", 1, 5, 0x22);
				command.addCommand(cmd3);
				
				command.operate = this;
				comm.startWrite();
			}
			break;
			
			default:
			break;
		}
	}
	
	@Override
	public void dataOperate()
	{
		// After a read the fields are reloaded from the refreshed mirror; after a save they
		// already hold what was written, so only the display is redone.
		switch (this.funcCode)
		{
			case 1:
			{
				initData();
				initView();
			}
			break;
			
			case 2:
			{
				initView();
			}
			break;
			
			default:
			break;
		}
		Toast.makeText(context, R.string.toa_net_communication_success, Toast.LENGTH_SHORT).show();
		this.funcCode = 0;
	}
	
	@Override
	public void errorOperate(int errorCode)
	{
		Toast.makeText(context, 
				String.format(getResources().getString(R.string.toa_net_communication_failed), errorCode), 
				Toast.LENGTH_SHORT).show();
		this.funcCode = 0;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch (buttonView.getId())
		{
			case R.id.cb_awc_enable:
			{
				// Tracks the checkbox as it changes; the save path reads isChecked again anyway.
				if (isChecked) {
					awcEnable = 1;
				}else {
					awcEnable = 0;
				}
			}
			break;
			
			default:
			break;
		}
	}
}
