/*
 * Shows one pump's manual dosing row and switches that pump on or off over Modbus. setItemData
 * fills the row from a map and fixes pumpId. A button click changes the shared ModbusCommand coil
 * and register arrays in place, queues write commands and starts Communication. The item registers
 * itself as command.operate, so the result comes back through dataOperate or errorOperate. Both
 * use funcCode to tell which operation was pending. Then they either copy the new values into the
 * map and arm or cancel an end-of-run message on the handler, or roll back the array entry.
 */
package com.sysato.dosingpump.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;

import java.util.Map;

class ViewManualManualItem extends LinearLayout implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, CommandBackOperate
{
	@SuppressWarnings("unused")
	private static final String TAG = "WorkActivity";

	private TextView tvTitle = null;
	private EditText etVolume = null;
	private Button btnStart = null;
	  
	private Handler handler = null;
	
	private int funcCode = 0; // 0:未定义, 1:启停, 2:档位
	private int pumpId = 0;
	/**
	 * Values saved just before a write, so errorOperate can put the array entry back if the write
	 * fails.
	 */
	private int tmpPumpGears = 0;
	private int tmpStartStop = 0;
	/**
	 * Delay in milliseconds for the end-of-run message, computed in onClick from the entered
	 * volume and the pump's current gear.
	 */
	private int runTime = 0;
    private boolean spFirstFlag = false;
	 
	private Map<String, Object> map = null;
	private ViewManualManual manual = null;
	private Context context = null;
	private ModbusCommand command = null;
	private Communication comm = null;

	
	public ViewManualManualItem(Context context, ViewManualManual manual)
	{
		super(context);
		inflate(context, R.layout.main_manual_view, this);
		this.manual = manual;
		this.context = context;
		initUiData();
		initData();
		initView();
	}

	public void initUiData()
	{
		tvTitle = (TextView)findViewById(R.id.tv_pump_name);
		btnStart = (Button)findViewById(R.id.btn_manual_start);
		btnStart.setOnClickListener(this);

		etVolume = (EditText)findViewById(R.id.et_manual_volume);
		ArrayAdapter<CharSequence> gearsAdapter = ArrayAdapter.createFromResource(
				context, R.array.sp_pump_gears, R.layout.simple_spinner_item);
		gearsAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
	}

	public void initData()
	{
		command = ModbusCommand.getInstance();
		comm = Communication.getInstance();
	}

	public void initView()
	{
		
	}

	public void setItemData(Map<String, Object> itemData)
	{
		map = itemData;
		// pumpId offsets every coil and register index used below, so the map must hold "index",
		// "name", "volume" and an Integer "startstop".
		pumpId = Integer.valueOf(itemData.get("index").toString());
		tvTitle.setText(itemData.get("name").toString());
		etVolume.setText(itemData.get("volume").toString());
		if ((Integer) itemData.get("startstop") == 1)
		{
			btnStart.setText(R.string.btn_manual_stop);
		}
		else
		{
			btnStart.setText(R.string.btn_manual_start);
		}
	}

	public void setName(String name)
	{
		tvTitle.setText(name);
	}
	
	public void setHandler (Handler handler)
	{
		this.handler = handler;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_manual_start)
		{
			// While the shared command object refuses writes, the click is ignored with no
			// feedback.
			if (!command.canWrite)
			{
				return;
			}
			if (etVolume.getText().length() == 0)
			{
				Toast.makeText(context, context.getResources().getString(R.string.toa_input_is_none), Toast.LENGTH_SHORT).show();
				return;
			}
			funcCode = 1;
			// Pre-write coil state kept for errorOperate, since the array itself is changed before
			// the device confirms anything.
			tmpStartStop = command.valueCoil[pumpId + 11];
			
			// coil pumpId + 11: start/stop, register pumpId + 58: volume, register pumpId + 80: gear
			if (command.valueCoil[pumpId + 11] == 0)
			{
				int volume = Integer.valueOf(etVolume.getText().toString());
				int gears = command.valueHold[pumpId + 80];
				
				command.valueCoil[pumpId + 11] = 1;
				command.valueHold[pumpId + 58] = volume;
				// Integer math: a volume of 50 with a register value of 300 at the gear's offset
				// gives 50 * 300 / 10 = 1500 ms, and the division truncates.
				runTime = volume * command.valueHold[pumpId + 114 + gears] / 10;
			}
			else
			{
				command.valueCoil[pumpId + 11] = 0;
				command.valueHold[pumpId + 58] = 0;
			}
			// A stop clears the volume, so only the coil is written then; on start the volume
			// register is queued ahead of the coil write.
			if (command.valueHold[pumpId + 58] > 0)
			{
				// 0x06: write single holding register
				String modbus = String.format("%d %d %d",1, 0x06, pumpId + 58);
				command.addCommand(modbus);
			}
			// 0x05: write single coil
			String modbus = String.format("%d %d %d",1, 0x05, pumpId + 11);
			command.addCommand(modbus);
			// Set before startWrite so the shared command object reports the outcome back to this
			// item.
			command.operate = this;
			comm.startWrite();
		}
	}
	 
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		parent.getId();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public void dataOperate()
	{
		switch (funcCode)
		{
		case 0:
			
			break;
		case 1: //start or stop 
			map.put("startstop", command.valueCoil[pumpId + 11]);
			map.put("volume", command.valueHold[pumpId + 58]);
			if (command.valueCoil[pumpId + 11] == 0)
			{
				btnStart.setText(R.string.btn_manual_start);
				// This cancels a pending end-of-run message, matched by what = pumpId and obj =
				// btnStart. A stop has already cleared the volume, so it is not asked here.
				handler.removeMessages(pumpId, btnStart);
			}
			else
			{
				btnStart.setText(R.string.btn_manual_stop);
				if (command.valueHold[pumpId + 58] > 0)
				{
					// notify the handler once the dosing run time has elapsed
					Message msg= handler.obtainMessage();
					msg.what = pumpId;
					msg.obj = btnStart;
					handler.sendMessageDelayed(msg, runTime);
				}
			
			}
			map.put("startstop", command.valueCoil[pumpId + 11]);
			map.put("volume", command.valueHold[pumpId + 58]);
			break;
		case 2: // gears
			map.put("gears", command.valueHold[pumpId + 80]);
			Toast.makeText(context, context.getResources().getString(R.string.toa_net_communication_success), Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
		// Resetting to idle means a later callback with nothing pending does nothing.
		funcCode = 0;
	}

	@Override
	public void errorOperate(int errCode)
	{
		switch (funcCode)
		{
		case 0:
			break;
		case 1: // start or stop
			// Only the coil is rolled back here; the toast then shows errCode through the format
			// string.
			command.valueCoil[pumpId + 11] = tmpStartStop;
			break;
		case 2: // gears
			command.valueHold[pumpId + 80] = tmpPumpGears;
			break;
		default:
			break;
		}
		Toast.makeText(context,
				String.format(getResources().getString(R.string.toa_net_communication_failed), errCode),
				Toast.LENGTH_SHORT).show();
		funcCode = 0;

	}
}
