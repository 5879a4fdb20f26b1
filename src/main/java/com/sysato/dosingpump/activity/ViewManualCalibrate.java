/*
 * Runs a per-pump flow calibration and a check run through the shared ModbusCommand arrays. Start
 * turns on coil 11 + pump, and once that write is confirmed caliHandler counts seconds until the
 * entered time is reached, then queues the coil-off write itself. Save turns the measured volume
 * and counted seconds into holding register 114 + pump * 3 + gear and writes it, followed by coil
 * 34. Check writes a volume to register 58 + pump, runs the coil, and lets caliHandler reset the
 * state after a delay computed from the stored register. funcCode tells dataOperate which of these
 * a confirmed write finished.
 */
package com.sysato.dosingpump.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import java.util.ArrayList;

public class ViewManualCalibrate extends LinearLayout implements
		View.OnClickListener, AdapterView.OnItemSelectedListener,
		CommandBackOperate {
	private final static String TAG = "WorkActivity";
	private Context context = null;
	private Spinner spCaliPump = null;
	private EditText etCaliTime = null;
	private EditText etCaliVolume = null;
	private TextView tvWorkTime = null;
	private TextView tvFlow = null;
	private EditText etCheckVolume = null;
	private Button btnReadCali = null;
	private Button btnSaveCali = null;
	private Button btnCheck = null;
	private Button btnStartCali = null;
	private ArrayAdapter<CharSequence> spinAdapter = null;
	private DialogWaiting dialogWaiting = null;

	private ModbusCommand command = null;
	private Communication comm = null;

	SharePreferenceUtil spUtil = null;

	private Time time = null;

	private int funcCode = 0;

	/**
	 * Gear value of the selected pump, read from register 80 + pump; it offsets into the block of
	 * three registers per pump that starts at 114 + pump * 3.
	 */
	private int caliGears = 0;

	private int caliPump = 0;
	/**
	 * Seconds of the calibration run: set from the time field on each start or stop press, then
	 * replaced by the counted seconds when the run stops; it is 0 until the first press, which
	 * makes Save refuse.
	 */
	private long caliTime = 0;
	/**
	 * Used by both modes: seconds counted so far in a calibration run, or the check run's delay in
	 * milliseconds.
	 */
	private long checkTime = 0;
	private float caliVolmue = 10.0f;
	/**
	 * These two flags change in dataOperate and caliHandler, not on the button press.
	 */
	private boolean caliStartStop = false;
	private boolean checkStartStop = false;

	private boolean spFirstFlag = false;

	public ViewManualCalibrate(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewManualCalibrate(Context context) {
		super(context);

		inflate(context, R.layout.main_manual_calibrate, this);
		this.context = context;

		spUtil = new SharePreferenceUtil(context, "ksp_f04a_plus");

		command = ModbusCommand.getInstance();
		comm = Communication.getInstance();

		initUiData();
		initData();
		initView();
	}

	public void initView() {
		spCaliPump.setSelection(caliPump, true);
		spCaliPump.setOnItemSelectedListener(this);

		tvWorkTime.setText(String.format("%d", 0));
		tvFlow.setText(String.format("%.1f", 0.0));

		etCaliTime.setText("30");
		etCheckVolume.setText(String.format("%d", 15));
	}

	public void initUiData() {
		dialogWaiting = new DialogWaiting(context, R.style.dialog_wating_style);
		spCaliPump = (Spinner) findViewById(R.id.sp_pump_name);
		spinAdapter = new ArrayAdapter<CharSequence>(context,
				android.R.layout.simple_spinner_item);

		ArrayList<String> list = spUtil.getPumpNames();
		for (int i = 0; i < list.size(); i++) {
			spinAdapter.add(list.get(i));
		}

		spinAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spCaliPump.setAdapter(spinAdapter);

		etCaliTime = (EditText) findViewById(R.id.et_calibrate_time);
		etCaliVolume = (EditText) findViewById(R.id.et_get_cali_volume);
		btnSaveCali = (Button) findViewById(R.id.btn_cali_save);
		btnStartCali = (Button) findViewById(R.id.btn_cali_start);
		btnCheck = (Button) findViewById(R.id.btn_check_start);
		btnSaveCali.setOnClickListener(this);
		btnStartCali.setOnClickListener(this);
		btnCheck.setOnClickListener(this);

		tvWorkTime = (TextView) findViewById(R.id.tv_calibrate_time);
		tvFlow = (TextView) findViewById(R.id.tv_everage_flow);

		etCheckVolume = (EditText) findViewById(R.id.et_calibrate_volume);
	}

	public void initData() {
		time = new Time();
		// caliPump starts at 0, so this reads pump 0's gear; onItemSelected reads it again for any
		// other pump.
		caliGears = command.valueHold[80 + caliPump];
	}

	@Override
	public void onClick(View v) {

		String inputIsNone = context.getResources().getString(R.string.toa_input_is_none);

		if (R.id.btn_cali_save == v.getId()) {
			// 保存校准值
			if (!command.canWrite)
				return;

			// An empty field shows a toast naming it and returns before anything is queued.
			if (etCaliVolume.getText().length() == 0) {
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.toa_cali_volume)
								+ " "
								+ inputIsNone, Toast.LENGTH_SHORT).show();
				return;
			}

			// A measured volume that is no number or not above 0, or a save before any
			// calibration run, is refused with a toast.
			float volume;
			try {
				volume = Float.parseFloat(etCaliVolume.getText().toString());
			} catch (NumberFormatException e) {
				volume = 0;
			}
			if (volume <= 0 || caliTime == 0) {
				Toast.makeText(
						context,
						context.getResources().getString(
								volume <= 0 ? R.string.toa_cali_volume : R.string.toa_cali_time)
								+ " "
								+ context.getResources().getString(R.string.toa_input_is_error),
						Toast.LENGTH_SHORT).show();
				return;
			}

			dialogWaiting.show();

			funcCode = 2;

			// Register value is run seconds * 10000 / measured volume, capped at 65535 so it fits
			// a 16-bit Modbus holding register. Example: a 30 s run giving 15 stores 30 * 10000 /
			// 15 = 20000. Once a run has stopped, caliTime holds the seconds it ran.
			int caliValue = (int) (1.0f * caliTime * 10000 / volume);
			if (caliValue > 65535)
				caliValue = 65535;

			// Pump 1 on gear 2, for example, stores at 114 + 3 + 2 = 119.
			command.valueHold[114 + caliPump * 3 + caliGears] = caliValue;

			// Per-minute rate shown to the user: 15 in 30 s gives 60 * 15 / 30 = 30.0; caliTime
			// was checked nonzero above, so there is no division by zero.
			float flow = (60.0f * volume) / (1.0f * caliTime);
			tvFlow.setText(String.format("%.1f", flow));

			// Function 0x06 writes the single register just set in the array; coil 34 then follows
			// with function 0x05.
			String cmd = String.format("%d %d %d", 0x01, 0x06,
					114 + caliPump * 3 + caliGears);
			command.addCommand(cmd);

			command.valueCoil[34] = 1;
			cmd = String.format("%d %d %d", 0x01, 0x05, 34);
			command.addCommand(cmd);

			command.operate = this;
			comm.startWrite();
		} else if (R.id.btn_cali_start == v.getId()) {
			// 校准
			if (!command.canWrite)
				return;

			if (etCaliTime.getText().length() == 0) {
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.toa_cali_time)
								+ " "
								+ inputIsNone, Toast.LENGTH_SHORT).show();
				return;
			}

			funcCode = 3;

			// One button both starts and stops: the coil goes to 1 when no run is active, else to
			// 0.
			if (!caliStartStop)
				command.valueCoil[11 + caliPump] = 1;
			else
				command.valueCoil[11 + caliPump] = 0;

			// Read from the field on every press; when the press stops a run, dataOperate
			// overwrites it with the counted seconds.
			caliTime = Integer.parseInt(etCaliTime.getText().toString());

			String cmd = String.format("%d %d %d", 0x01, 0x05, 11 + caliPump);
			command.addCommand(cmd);

			command.operate = this;
			comm.startWrite();
		} else if (R.id.btn_check_start == v.getId()) {
			// 验证
			if (!command.canWrite)
				return;

			if (etCheckVolume.getText().length() == 0) {
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.toa_cali_check_volume)
								+ " "
								+ inputIsNone, Toast.LENGTH_SHORT).show();
				return;
			}

			funcCode = 4;

			// Starting writes the check volume to register 58 + pump and stopping zeroes it, and
			// in both cases that register is queued before the coil.
			int checkVolume = Integer.parseInt(etCheckVolume.getText().toString());

			if (!checkStartStop) {
				command.valueCoil[11 + caliPump] = 1;
				command.valueHold[58 + caliPump] = checkVolume;
			} else {
				command.valueCoil[11 + caliPump] = 0;
				command.valueHold[58 + caliPump] = 0;
			}

			String cmd = String.format("%d %d %d", 0x01, 0x06, 58 + caliPump);
			command.addCommand(cmd);
			cmd = String.format("%d %d %d", 0x01, 0x05, 11 + caliPump);
			command.addCommand(cmd);

			command.operate = this;
			comm.startWrite();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (R.id.sp_pump_name == parent.getId()) {
			// A running calibration or check keeps its pump until it is stopped.
			if ((caliStartStop || checkStartStop) && position != caliPump) {
				spCaliPump.setSelection(caliPump);
				return;
			}
			caliPump = position;
			spFirstFlag = false;

			// The gear is kept per pump, so a new pump needs its own gear before Save or Check use
			// it in the register index.
			caliGears = command.valueHold[caliPump + 80];
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void dataOperate() {
		if (1 == funcCode) {
		} else if (2 == funcCode) {
			Toast.makeText(this.context, R.string.toa_net_communication_success,
					Toast.LENGTH_SHORT).show();
		} else if (3 == funcCode) {
			if (!caliStartStop) {
				caliStartStop = true;
				checkTime = 0;

				btnStartCali.setText(R.string.btn_manual_stop);
				// checkTime restarts at 0 for each run and the first tick comes one second after
				// the confirmed start.
				caliHandler.sendEmptyMessageDelayed(1, 1000);
			} else {
				if (caliStartStop) {
					btnStartCali.setText(R.string.btn_manual_start);
					caliStartStop = false;
					caliHandler.removeMessages(1);
					// The pump ran for the counted seconds, also when stopped early.
					caliTime = checkTime;
				}
			}
		} else if (4 == funcCode) {
			if (!checkStartStop) {
				long checkVolume = Integer.parseInt(etCheckVolume.getText()
						.toString());
				float f = 1.0f * checkVolume;
				// Delay in ms is the check volume times the stored register / 10: a 30 s run that
				// gave 15 stored 20000, so checking 15 waits 15 * 20000 / 10 = 30000 ms, the same
				// 30 s.
				checkTime = (long) (f * command.valueHold[114 + caliPump * 3
						+ caliGears] / 10.0f);
				Log.i(TAG, String.format("Checktime:%d", checkTime));
				// Message 2 ends the check after that delay unless a stop press removes it first.
				caliHandler.sendEmptyMessageDelayed(2, checkTime);
				checkStartStop = true;

				btnCheck.setText(R.string.btn_check_stop);
			} else if (checkStartStop) {
				caliHandler.removeMessages(2);
				checkStartStop = false;

				btnCheck.setText(R.string.btn_check_start);
			}
		}

		// Only Save shows the dialog, so it is dismissed only when it is showing.
		if (dialogWaiting.isShowing())
			dialogWaiting.dismiss();

		funcCode = 0;
	}

	@Override
	public void errorOperate(int error) {
		if (dialogWaiting.isShowing())
			dialogWaiting.dismiss();

		Toast.makeText(
				context,
				String.format(
						getResources().getString(
								R.string.toa_net_communication_failed), error),
				Toast.LENGTH_SHORT).show();

		funcCode = 0;
	}

	/**
	 * Message 1 is the one-second calibration tick; message 2 ends a check run.
	 */
	protected Handler caliHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (1 == msg.what) {
				if (caliStartStop) {
					// With caliTime 30, ticks 1 to 29 post the next tick and tick 30 queues the
					// stop; the shown count is updated on every tick.
					checkTime++;
					if (checkTime < caliTime) {
						caliHandler.sendEmptyMessageDelayed(1, 1000);
					} else {
						// calibration time elapsed: stop the pump
						funcCode = 3;
						command.valueCoil[11 + caliPump] = 0;
						command.addCommand(String.format("%d %d %d", 0x01,
								0x05, 11 + caliPump));
						// With funcCode 3 set above, a confirmed stop takes the stop branch of
						// dataOperate, which stores the counted seconds in caliTime.
						command.operate = ViewManualCalibrate.this;
						comm.startWrite();

					}

					tvWorkTime.setText(String.format("%d", checkTime));
				}
			} else if (2 == msg.what) {
				// Clears the pump's coil and check volume in the arrays and resets the button; no
				// command is queued here.
				command.valueCoil[11 + caliPump] = 0;
				command.valueHold[58 + caliPump] = 0;

				checkStartStop = false;
				btnCheck.setText(R.string.btn_check_start);
			}
		}
	};
}
