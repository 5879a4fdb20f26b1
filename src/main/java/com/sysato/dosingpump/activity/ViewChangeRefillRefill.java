/*
 * Shows and edits the refill settings held in the shared ModbusCommand arrays: coils 36, 37, 38
 * and 40, holding register 134, and coil 10 for starting and stopping a refill. The constructor
 * finds the widgets, copies the array values into fields and then into the widgets. Each button
 * press first checks command.canWrite, records the request in funcCode, queues command strings,
 * registers this view as command.operate and calls comm.startWrite. dataOperate and errorOperate
 * then use funcCode to tell which request ended, and both reset it to 0.
 */
package com.sysato.dosingpump.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.util.SharePreferenceUtil;

public class ViewChangeRefillRefill extends LinearLayout implements
		View.OnClickListener, CommandBackOperate {
	private Context context = null;
	private CheckBox cbRefillEnable = null;
	private EditText etRefillTime = null;
	private CheckBox cbOpticalSensor = null;
	private CheckBox cbUperSenor = null;
	private CheckBox cbShortBeep = null;
	private Button btnRead = null;
	private Button btnSave = null;
	private Button btnRefillStart = null;

	/**
	 * Pending request for the callbacks: 1 read, 2 save, 3 refill start/stop, 0 none, in which
	 * case dataOperate changes nothing.
	 */
	private int funcCode = 0;

	private int refillEnable = 0;
	private int refillTime = 0;
	private int opticalSenor = 0;
	private int uperSensor = 0;
	private int shortBeep = 0;
	/**
	 * Flipped in dataOperate after a confirmed write, not on the press, so onClick uses it to
	 * choose the next value of coil 10.
	 */
	private boolean refillStart = false;

	SharePreferenceUtil spUtil = null;
	ModbusCommand command = null;
	Communication comm = null;

	private Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (1 == msg.what) {
				refillStart = false;
				btnRefillStart.setText(R.string.btn_refill_start);
				command.valueCoil[10] = 0;
			}
		}
	};

	public ViewChangeRefillRefill(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewChangeRefillRefill(Context context) {
		super(context);
		inflate(context, R.layout.main_change_refill_refill, this);

		this.context = context;

		command = ModbusCommand.getInstance();
		comm = Communication.getInstance();

		spUtil = new SharePreferenceUtil(context, "ksp_f04a_plus");

		// initView needs both the widgets found by initUiData and the fields filled by initData,
		// so it runs last.
		initUiData();
		initData();
		initView();
	}

	public void initUiData() {
		cbRefillEnable = (CheckBox) findViewById(R.id.cb_refill_enable);
		etRefillTime = (EditText) findViewById(R.id.et_refill_time);
		cbOpticalSensor = (CheckBox) findViewById(R.id.cb_optical_sensor_enable);
		cbUperSenor = (CheckBox) findViewById(R.id.cb_uper_sensor_enable);
		cbShortBeep = (CheckBox) findViewById(R.id.cb_shortbeep_after_refill);
		btnRead = (Button) findViewById(R.id.btn_refill_read);
		btnSave = (Button) findViewById(R.id.btn_refill_save);
		btnRefillStart = (Button) findViewById(R.id.btn_refill_start);

		btnRead.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnRefillStart.setOnClickListener(this);
	}

	public void initData() {
		// Copies what the shared arrays hold right now; dataOperate calls this again after a read
		// so the fields pick up the read values.
		refillEnable = command.valueCoil[36];
		refillTime = command.valueHold[134];
		opticalSenor = command.valueCoil[38];
		uperSensor = command.valueCoil[40];
		shortBeep = command.valueCoil[37];
	}

	public void initView() {
		// Any nonzero value counts as checked, not just 1.
		if (0 == refillEnable) {
			cbRefillEnable.setChecked(false);
		} else {
			cbRefillEnable.setChecked(true);
		}

		etRefillTime.setText(String.format("%d", refillTime));

		if (0 == opticalSenor) {
			cbOpticalSensor.setChecked(false);
		} else {
			cbOpticalSensor.setChecked(true);
		}

		if (0 == uperSensor) {
			cbUperSenor.setChecked(false);
		} else {
			cbUperSenor.setChecked(true);
		}

		if (0 == shortBeep) {
			cbShortBeep.setChecked(false);
		} else {
			cbShortBeep.setChecked(true);
		}
	}

	@Override
	public void onClick(View v) {
		if (R.id.btn_refill_read == v.getId()) {
			if (!command.canWrite)
				return;

			funcCode = 1;
			// Function 0x01 reads 7 coils starting at 36, covering 36 to 42 and so all four flags;
			// the second string reads the single register 134 with function 0x03.
			String cmd = String.format("%d %d %d %d", 0x01, 0x01, 36, 0x07);
			command.addCommand(cmd);
			cmd = String.format("%d %d %d %d", 0x01, 0x03, 134, 0x01);
			command.addCommand(cmd);

			command.operate = this;
			comm.startWrite();
		} else if (R.id.btn_refill_save == v.getId()) {
			if (!command.canWrite)
				return;

			funcCode = 2;
			if (cbRefillEnable.isChecked())
				refillEnable = 1;
			else
				refillEnable = 0;

			// An empty or non-numeric time shows a toast and returns before any shared array is
			// written or any command is queued.
			try {
				refillTime = Integer.parseInt(etRefillTime.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(context, R.string.toa_input_is_error, Toast.LENGTH_SHORT).show();
				return;
			}

			if (cbOpticalSensor.isChecked())
				opticalSenor = 1;
			else
				opticalSenor = 0;

			if (cbUperSenor.isChecked())
				uperSensor = 1;
			else
				uperSensor = 0;

			if (cbShortBeep.isChecked())
				shortBeep = 1;
			else
				shortBeep = 0;

			// The queued strings carry only addresses, so the values to send are put into the
			// arrays first.
			command.valueCoil[36] = refillEnable;
			command.valueCoil[37] = shortBeep;
			command.valueCoil[38] = opticalSenor;
			command.valueCoil[40] = uperSensor;

			command.valueHold[134] = refillTime;

			// Function 0x0f writes all 7 coils 36 to 42 at once, so coils 39, 41 and 42 go out
			// with whatever the array holds for them.
			String cmd = String.format("%d %d %d %d", 0x01, 0x0f, 36, 0x07);
			command.addCommand(cmd);
			cmd = String.format("%d %d %d", 0x01, 0x06, 134);
			command.addCommand(cmd);

			// Coil 34 is set to 1 and written last, after the settings.
			command.valueCoil[34] = 1;
			cmd = String.format("%d %d %d", 0x01, 0x05, 34);
			command.addCommand(cmd);

			command.operate = this;
			comm.startWrite();
		} else if (R.id.btn_refill_start == v.getId()) {
			if (!command.canWrite)
				return;

			funcCode = 3;

			// The new coil value is the opposite of the confirmed state; errorOperate puts it back
			// if the write fails.
			if (!refillStart)
				command.valueCoil[10] = 1;
			else
				command.valueCoil[10] = 0;

			String cmd = String.format("%d %d %d", 0x01, 0x05, 10);
			command.addCommand(cmd);

			command.operate = this;
			comm.startWrite();
		}
	}

	@Override
	public void dataOperate() {
		if (1 == funcCode) {
			initData();
			initView();

			Toast.makeText(context, R.string.toa_net_communication_success,
					Toast.LENGTH_SHORT).show();
		} else if (2 == funcCode) {
			Toast.makeText(context, R.string.toa_net_communication_success,
					Toast.LENGTH_SHORT).show();
		} else if (3 == funcCode) {
			if (!refillStart) {
				// With either sensor enabled, only a prompt is shown and the label stays on start.
				// The pump stops by itself, so refillStart stays false and the next press starts
				// it again.
				if (uperSensor != 0 || opticalSenor != 0) {
					Toast.makeText(this.context,
							R.string.toa_auto_stop_prompt, Toast.LENGTH_SHORT)
							.show();
				} else {
					refillStart = true;
					btnRefillStart.setText(R.string.btn_refill_stop);
				}
			} else {
				// A confirmed stop returns the label to start.
				refillStart = false;
				btnRefillStart.setText(R.string.btn_refill_start);
			}
		}

		// Cleared so a later callback with no request of this view behind it changes no widgets.
		funcCode = 0;
	}

	@Override
	public void errorOperate(int error) {
		// restore the refill coil to the state before the failed write
		if (3 == funcCode) {
			if (!refillStart) {
				command.valueCoil[10] = 0;
			} else {
				command.valueCoil[10] = 1;
			}
		}

		// The error code is filled into the failure text through String.format.
		Toast.makeText(
				context,
				String.format(getResources().getString(
						R.string.toa_net_communication_failed), error),
				Toast.LENGTH_SHORT).show();

		funcCode = 0;
	}
}
