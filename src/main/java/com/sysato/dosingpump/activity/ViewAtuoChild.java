/*
 * Edits the automatic dosing settings of one pump, keeping a working copy in its own fields and
 * the stored values in the valueCoil and valueHold arrays of the shared ModbusCommand instance.
 * initBuild inflates the layout and then calls initUiData to bind the widgets, initData to copy
 * the register values into fields, and initView to push those fields into the widgets. Spinner,
 * checkbox and dialog callbacks change only the fields. Save copies the fields back into the
 * arrays and queues write commands, while Read queues read commands. Both set funcCode and make
 * this view the command's operate target, so dataOperate or errorOperate can dismiss the waiting
 * dialog, and after a read it reloads the screen.
 */
package com.sysato.dosingpump.activity;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.comman.AutoPlanListAdapter;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogPlanItemSetup;
import com.sysato.dosingpump.mywidget.DialogRemovePlanItem;
import com.sysato.dosingpump.mywidget.DialogTimeSetup;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.mywidget.InterfaceDialogConfirmCancel;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance handles the callbacks from all of its own spinners, buttons, checkboxes, the plan
 * list and its dialogs. Each callback tells its sources apart by view id or by the numeric dialog
 * id passed to the dialog.
 */
public class ViewAtuoChild extends LinearLayout implements AdapterView.OnItemSelectedListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		CommandBackOperate, InterfaceDialogConfirmCancel {

	
	/**
	 * Kept for inflating, creating dialogs and adapters, and looking up toast strings.
	 */
	private Context context = null;
	/**
	 * Selects this pump's registers through offsets such as 28 + pumpId, 2 + pumpId, 19 + pumpId *
	 * 2 and 175 + pumpId * 48.
	 */
	private int pumpId;
	
	/**
	 * Set to 1 by Read and 2 by Save before startWrite, so the completion callbacks know which
	 * batch finished.
	 */
	private int funcCode;
	
	private static final String TAG = "WorkActivity";
	
	/**
	 * Holds the channel spinner position, which is also the value written to valueCoil[28 +
	 * pumpId].
	 */
	private int chanOnOff;
	private Spinner spChOnOff = null;
	/**
	 * One-based, while the spinner position is zero-based; values of 4 and above show the week-day
	 * checkboxes.
	 */
	private int runMode;
	private Spinner spRunMode = null;
	/**
	 * 泵头转速
	 */
	private Spinner spPumpGears = null;
	
	/**
	 * Daily dose count; the per-dose label divides the volume by this value.
	 */
	private int doseTimes;
	private Spinner spDoseTimes = null;
	
	/**
	 * 目标容积
	 */
	private float doseVolume;
	private EditText etDoseVolume = null;
	
	private TextView tvPerDose = null;
	
	/**
	 * Start and stop times; each pair is packed as hour in the high byte and minute in the low
	 * byte of one register.
	 */
	private int shour, sminute, ehour, eminute;
	private EditText etStartTime = null;
	private EditText etStopTime = null;
	/**
	 * 周计划设置的
	 */
	private int weekDay;
	private CheckBox cbMonday = null;
	private CheckBox cbTuesDay = null;
	private CheckBox cbWednsday = null;
	private CheckBox cbThursday = null;
	private CheckBox cbFriday = null;
	private CheckBox cbSaturday = null;
	private CheckBox cbSunday = null;
	/**
	 * 自定义
	 */
	private LinearLayout llAutoSetup = null;
	private LinearLayout llCustomSetup = null;
	private ListView llPlanList = null;
	private AutoPlanListAdapter plansAdapter = null;
	
	private LinearLayout llWeekSetup = null;   // 周设置显示表项
	private Button btnWeekPlan = null;
	private Button btnAddPlan = null;
	private Button btnRead = null;
	private Button btnSave = null;
	
	/**
	 * Reused for every spinner adapter; updateStartStopTime later replaces the dose-times adapter
	 * with one built from listTimes.
	 */
	private ArrayAdapter<?> spinAdapter = null;
	
	/**
	 * 显示方式，0为显示周设置的，1为显示计划列表
	 */
	private int weekPlan = 0; // 当前显示方式，0为周，1为计划列表
	/**
	 * 自定义或是周设置
	 */
	private int autoCustom;
	/**
	 * 动态加倍内容列表
	 */
	private List<Map<String, Object>> plans = null;
	
	private SharePreferenceUtil spUtil = null;
	private DialogWaiting dialogWaiting = null;
	
	/**
	 * Dose counts that divide the start-to-stop hour range evenly, rebuilt by updateStartStopTime.
	 */
	private ArrayList<Integer> listTimes;
	
	public ViewAtuoChild(Context context) {
		super(context);
		this.context = context;
		initBuild();
	}
	
	/**
	 * pumpId is set before initBuild so that initData reads this pump's registers; the other
	 * constructors leave it at 0.
	 */
	public ViewAtuoChild(Context context, int pumpId) {
		super(context);
		this.context = context;
		this.pumpId = pumpId;
		initBuild();
	}
	
	public ViewAtuoChild(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initBuild();
	}
	
	public void initBuild() {
		// Must run first, because initUiData finds its widgets in the inflated layout.
		inflate(context, R.layout.main_auto_child, this);
		spUtil = new SharePreferenceUtil(context, "ksp_f04a_plus");
		
		listTimes = new ArrayList<Integer>();
		
		// Both singletons must be set before initData, which reads command's arrays.
		command = ModbusCommand.getInstance();
		comm = Communication.getInstance();
		
		// The adapter is built on the same list that initData refills and confirmOperate edits, so
		// notifyDataSetChanged shows those edits.
		plans = new ArrayList<Map<String, Object>>();
		plansAdapter = new AutoPlanListAdapter(context, plans);
		
		dialogWaiting = new DialogWaiting(context, R.style.dialog_wating_style);
		
		// Order matters: initView needs both the bound widgets and the loaded fields.
		initUiData();
		
		initData();

		initView();
	}
	
	public void initData() {
		// 需要是coil值的是选择的通道
		chanOnOff = command.valueCoil[28 + pumpId];
		// 需要是hold值的是选择的通道
		runMode = command.valueHold[2 + pumpId];
		// The worked float below assumes register values such as 0x4120 and 0x0000, which give
		// bits 0x41200000, that is 10.0f.
		doseTimes = command.valueHold[32 + pumpId];
		// The volume is a float whose bits are split across two registers, high half first; pump 1
		// uses hold[21] and hold[22].
		doseVolume = Float.intBitsToFloat((command.valueHold[19 + pumpId * 2] << 16) + command.valueHold[20 + pumpId * 2]);
		// 启动时间和停止时间
		shour = command.valueHold[165 + pumpId * 2] >> 8;
		// For a register holding 0x081E, shour is 8 and sminute is 30.
		sminute = command.valueHold[165 + pumpId * 2] & 0xFF;
		ehour = command.valueHold[166 + pumpId * 2] >> 8;
		eminute = command.valueHold[166 + pumpId * 2] & 0xFF;
		// 周计划设置的
		weekDay = command.valueHold[10 + pumpId];
		// 动态加倍设置
		autoCustom = command.valueHold[148] & 0xFF;
		// A non-zero mode opens the custom section on the plan list rather than the week view.
		if (autoCustom == 0) {  // 自动设置
			weekPlan = 0;
		} else { // 自定义
			weekPlan = 1;
		}
		// The list is cleared so that a reload after Read replaces the rows instead of appending
		// to them.
		plans.clear();
		// The plan count is the high byte of hold[148 + pumpId]; each row's time and volume sit at
		// offset i inside this pump's 48-register block.
		for (int i = 0; i < (command.valueHold[148 + pumpId] >> 8); i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			// hour的数据是hold[175 + pumpIndex * 48]的高八位
			int hour = (command.valueHold[175 + pumpId * 48 + i] >> 8) & 0xFF;
			int min = (command.valueHold[175 + pumpId * 48 + i]) & 0xFF; 
			Log.i("rock", "minute" + command.valueHold[175 + pumpId * 48 + i]);
			// The one-based index lets confirmOperate case 1 put an edited row back at position
			// index - 1.
			item.put("index", i + 1);
			item.put("timeh", hour);
			// minute的数据是hold[175 + pumpIndex * 48]的低八位
			item.put("timem", min);
			// volume的数据是hold[199 + pumpIndex * 48]
			item.put("volume", command.valueHold[199 + pumpId * 48 + i]);
			plans.add(item);
		}
		plansAdapter.setPlans(plans);
	}
	
	public void initUiData() {
		spChOnOff = (Spinner) findViewById(R.id.sp_channel_state);
		spRunMode = (Spinner) findViewById(R.id.sp_run_mode);
		spDoseTimes = (Spinner) findViewById(R.id.sp_dose_times);
		
		spinAdapter = ArrayAdapter.createFromResource(this.context,
				R.array.auto_channel_on_off, R.layout.simple_spinner_item);
		spinAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spChOnOff.setAdapter(spinAdapter);
		
		spinAdapter = ArrayAdapter.createFromResource(this.context,
				R.array.auto_run_mode, R.layout.simple_spinner_item);
		spinAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spRunMode.setAdapter(spinAdapter);
		
		// 加载默认值
		spinAdapter = ArrayAdapter.createFromResource(this.context,
				R.array.auto_pump_gears, R.layout.simple_spinner_item);
		
		// This resource list shows only until initView calls updateStartStopTime, which swaps in
		// the divisor list.
		spinAdapter = ArrayAdapter.createFromResource(this.context,
				R.array.auto_dose_times, R.layout.simple_spinner_item);
		spinAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spDoseTimes.setAdapter(spinAdapter);
		
		spChOnOff.setOnItemSelectedListener(this);
		spRunMode.setOnItemSelectedListener(this);
		
		spDoseTimes.setOnItemSelectedListener(this);
		// 注意添加适配器之后再添加监听器
		
		etDoseVolume = (EditText) findViewById(R.id.te_dose_volume);
		// Shows the volume divided by the daily dose count.
		tvPerDose = (TextView) findViewById(R.id.tv_per_dose);
		
		etStartTime = (EditText) findViewById(R.id.et_start_time);
		etStartTime.setOnClickListener(this);
		etStopTime = (EditText) findViewById(R.id.et_stop_time);
		etStopTime.setOnClickListener(this);
		
		// 当文本改变时会显示每次的容积
		etDoseVolume.addTextChangedListener(etWatcher);
		
		cbMonday = (CheckBox) findViewById(R.id.cb_auto_monday);
		cbTuesDay = (CheckBox) findViewById(R.id.cb_auto_tuesday);
		cbWednsday = (CheckBox) findViewById(R.id.cb_auto_wednesday);
		cbThursday = (CheckBox) findViewById(R.id.cb_auto_thursday);
		cbFriday = (CheckBox) findViewById(R.id.cb_auto_friday);
		cbSaturday = (CheckBox) findViewById(R.id.cb_auto_saturday);
		cbSunday = (CheckBox) findViewById(R.id.cb_auto_sunday);
		
		cbMonday.setOnCheckedChangeListener(this);
		cbTuesDay.setOnCheckedChangeListener(this);
		cbWednsday.setOnCheckedChangeListener(this);
		cbThursday.setOnCheckedChangeListener(this);
		cbFriday.setOnCheckedChangeListener(this);
		cbSaturday.setOnCheckedChangeListener(this);
		cbSunday.setOnCheckedChangeListener(this);
		
		btnRead = (Button) findViewById(R.id.btn_auto_read);
		btnSave = (Button) findViewById(R.id.btn_auto_write);
		btnAddPlan = (Button) findViewById(R.id.btn_auto_custom_add_plan);
		
		btnRead.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnAddPlan.setOnClickListener(this);
		
		llAutoSetup = (LinearLayout) findViewById(R.id.ll_auto_custom_auto_setup);
		llCustomSetup = (LinearLayout) findViewById(R.id.ll_auto_custom_custom_setup);
		llPlanList = (ListView) findViewById(R.id.lv_auto_plan_list);
		llPlanList.setAdapter(plansAdapter);
		llPlanList.setOnItemClickListener(this);
		llPlanList.setOnItemLongClickListener(this);
		
		llWeekSetup = (LinearLayout) findViewById(R.id.ll_auto_week_setup);
		btnWeekPlan = (Button) findViewById(R.id.btn_auto_week_plan);
		btnWeekPlan.setOnClickListener(this);
	}	
	
	
	public void initView() {
		spChOnOff.setSelection(chanOnOff);
		// onItemSelected stores position + 1, so runMode 1 maps back to position 0.
		spRunMode.setSelection(runMode - 1);

		etDoseVolume.setText(String.format("%.1f", doseVolume));
		tvPerDose.setText(String.format("%.1f", doseVolume / doseTimes));
		
		etStartTime.setText(String.format("%02d:%02d", shour, sminute));
		etStopTime.setText(String.format("%02d:%02d", ehour, eminute));
		
		//  更新启动时间和停止时间
		updateStartStopTime();
		// 数据初始化
		for (int i = 0; i < 7; i++) {
			// Bit 0 is Monday through bit 6 for Sunday, matching the masks in onCheckedChanged.
			// For example, 0x41 checks Monday and Sunday and clears the other days. Each change
			// fires onCheckedChanged, which sets or clears the same bit again.
			boolean checked = (weekDay & (1 << i)) > 0;
			if (i == 0) {
				cbMonday.setChecked(checked);
			} else if (i == 1) {
				cbTuesDay.setChecked(checked);
			} else if (i == 2) {
				cbWednsday.setChecked(checked);
			} else if (i == 3) {
				cbThursday.setChecked(checked);
			} else if (i == 4) {
				cbFriday.setChecked(checked);
			} else if (i == 5) {
				cbSaturday.setChecked(checked);
			} else if (i == 6) {
				cbSunday.setChecked(checked);
			}
		}
		
		// Applies the section visibility for the loaded mode, using the runMode and weekPlan
		// values set above.
		setAutoCustom(autoCustom);
		
	}
	
	
	/**
	 * Changes only the field; the values already loaded stay on screen until initData runs again.
	 */
	public void setPumpId(int pumpId) {
		this.pumpId = pumpId;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
		if (parent.getId() == R.id.sp_channel_state) {
			chanOnOff = position;
		} else if (parent.getId() == R.id.sp_run_mode) {  
			// Week checkboxes are shown only for run modes 4 and up, and only while the week view
			// is the one displayed.
			runMode = position + 1;
			
			if (weekPlan == 0) { // 在显示周计划时才改变周表项的显示
				if (runMode < 4) {
					llWeekSetup.setVisibility(View.GONE);
				} else {
					llWeekSetup.setVisibility(View.VISIBLE);
				}
			}
		} else if (parent.getId() == R.id.sp_dose_times) {
			// 获得选择项的值
						doseTimes = Integer.parseInt(parent.getItemAtPosition(position).toString());
						tvPerDose.setText(String.format("%.1f", doseVolume / doseTimes));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 * 容积文本框改变时触发
	 */
	private TextWatcher etWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Empty text leaves the label showing its previous value.
			if (s.length() == 0) {
				return;
			}
			float volume;
			// A comma decimal separator becomes a dot for Float.parseFloat, so "12,5" parses as
			// 12.5. For "12," split drops the empty tail, index 1 throws, and only "12" is used.
			// A lone separator parses to nothing and, like empty text, leaves the last value.
			try {
				if (s.toString().indexOf(",") != -1) {
					String text;
					try {
						text = s.toString().split(",")[0] + "." + s.toString().split(",")[1];
					} catch (Exception e) {
						text = s.toString().split(",")[0];
					}
					volume = Float.parseFloat(text.toString());
				} else {
					volume = Float.parseFloat(s.toString());
				}
			} catch (Exception e) {
				return;
			}
			// Skipped when no dose count is set; otherwise, for example, 12.5 over 5 doses shows
			// 2.5.
			if (doseTimes != 0) {
				float perDose = volume / doseTimes;
				tvPerDose.setText(String.format("%.1f", perDose));
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int before,
				int count) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * Assigned in initBuild before any handler can use them.
	 */
	private Communication comm = null;
	private ModbusCommand command = null;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Toggles the custom section between the week checkboxes and the plan list; returning to
		// the week view still hides the checkboxes for run modes below 4.
		case R.id.btn_auto_week_plan:
			// 显示计划列表
			if (weekPlan == 0) {
				weekPlan = 1;
				btnWeekPlan.setText(R.string.btn_auto_mode_dis_plan);
				llWeekSetup.setVisibility(View.GONE);
				llPlanList.setVisibility(View.VISIBLE);
			} else if (weekPlan == 1){
				weekPlan = 0;
				btnWeekPlan.setText(R.string.btn_auto_mode_dis_week);
				if (runMode < 4) {
					llWeekSetup.setVisibility(View.GONE);
				} else {
					llWeekSetup.setVisibility(View.VISIBLE);
				}
				llPlanList.setVisibility(View.GONE);
			}
			break;
		case R.id.btn_auto_read:
			// While canWrite is false the tap is ignored without any message or waiting dialog.
			if (!command.canWrite) {
				return;
			}
			// 读取数据并显示在当前设置界面
			dialogWaiting.show();
			funcCode = 1;
			String cmd;
			// 通道数据
			cmd = String.format("%d %d %d %d", 1, 1, 28 + pumpId, 1);
			command.addCommand(cmd);
			// 运行模式
			cmd = String.format("%d %d %d %d", 1, 3, 2 + pumpId, 9);
			command.addCommand(cmd);
			// 目标容积
			cmd = String.format("%d %d %d %d", 1, 3, 19, 17);
			command.addCommand(cmd);
			cmd = String.format("%d %d %d %d", 1, 3, 80 + pumpId, 1);
			command.addCommand(cmd);
			// 自定义或周计划显示
			cmd = String.format("%d %d %d %d", 1, 3, pumpId + 148, 1);
			command.addCommand(cmd);
			// 启动时间和停止时间
			cmd = String.format("%d %d %d %d", 1, 3, 165, 10);
			command.addCommand(cmd);
			// 计划时间
			cmd = String.format("%d %d %d %d", 1, 3, 175 + pumpId * 48, 22);
			command.addCommand(cmd);
			// 计划容积
			cmd = String.format("%d %d %d %d", 1, 3, 197 + pumpId * 48, 22);
			command.addCommand(cmd);
			cmd = String.format("%d %d %d %d", 1, 3, 219 + pumpId * 48, 4);
			command.addCommand(cmd);
			
			// Set after queueing and before startWrite, so the completion callback reaches this
			// view.
			command.operate = this;
			this.comm.startWrite();
			break;
		case R.id.btn_auto_write:
			// 写数据到设备上
			if (!command.canWrite) {
				return;
			}
			// Empty text is refused before anything is changed.
			if (etDoseVolume.getText().length() == 0) {
				Toast.makeText(context, context.getResources().getString(R.string.toa_dose_volume_name) + 
						context.getResources().getString(R.string.toa_input_is_none), 
						Toast.LENGTH_SHORT).show();
				return ;
			}
			// By this point the channel, run mode and dose count have not yet been stored; see the
			// next steps.
			dialogWaiting.show();
			// These fields go into the arrays before the volume is parsed, so a bad volume returns
			// with these values already stored but nothing queued.
			command.valueCoil[28 + pumpId] = chanOnOff;
			command.valueHold[2 + pumpId] = runMode;
			
			//  写入每天剂量次数
			command.valueHold[32 + pumpId] = doseTimes;
			// 更新目标容积: "12," reads as 12; a volume that is no number is refused with a toast
			try {
				if (etDoseVolume.getText().toString().indexOf(",") != -1) {
					String text = etDoseVolume.getText().toString();
					// Replacing the comma lets "12,5" parse as 12.5.
					doseVolume = Float.parseFloat(text.replace(',', '.')); 
				} else {
					doseVolume = Float.parseFloat(etDoseVolume.getText().toString());
				}
			} catch (NumberFormatException e) {
				dialogWaiting.dismiss();
				Toast.makeText(context, context.getResources().getString(R.string.toa_dose_volume_name) + 
						context.getResources().getString(R.string.toa_input_is_error), 
						Toast.LENGTH_SHORT).show();
				return ;
			}
			// Splits the float bits back into two registers; 10.0f becomes 0x4120 in the first
			// register and 0x0000 in the second.
			command.valueHold[19 + pumpId * 2] = Float.floatToIntBits(doseVolume) >> 16;
			command.valueHold[20 + pumpId * 2] = Float.floatToIntBits(doseVolume) & 0x0000FFFF;
			
			// 启动时间和停止时间
			try {
				// For 8:00 the start register becomes 0x0800.
				command.valueHold[165 + pumpId * 2] = shour << 8 | sminute;
				command.valueHold[166 + pumpId * 2] = ehour << 8 | eminute;
			} catch (Exception e) {
				Log.e(TAG, e + "error set starttime and endtime");
			}
			// 更新周计划
			command.valueHold[10 + pumpId] = weekDay;
			
			// hold[148 + pumpId]的高八位是计划表项的数量，低八位是autoCustom
			command.valueHold[148 + pumpId] = plans.size() << 8 | autoCustom;
			
			// Each row writes its time at 175 + pumpId * 48 + i and its volume at 199 + pumpId *
			// 48 + i. The add button caps the list at 24 rows, so i stays between 0 and 23.
			for (int i = 0; i < plans.size(); i++) {
				Map<String, Object> item = plans.get(i);
				// timeh-高八位，timem-低八位
				command.valueHold[175 + pumpId * 48 + i] = (Integer) item.get("timeh") << 8 | 
						(Integer)item.get("timem");
				// volume
				command.valueHold[199 + pumpId * 48 + i] = (Integer) item.get("volume");
			}
			
			// 设置蠕动泵配置命令
			command.valueCoil[33] = 1;
			command.valueCoil[34] = 1;
			
			// Marks this batch as a write for the callbacks, which show only the shared success or
			// failure toast.
			funcCode = 2;
			
			// 运行模式
			cmd = String.format("%d %d %d %d", 1, 16, 2 + pumpId, 9);
			command.addCommand(cmd);
			// 目标容积
			cmd = String.format("%d %d %d %d", 1, 16, 19, 17);
			command.addCommand(cmd);
			// 自定义
			cmd = String.format("%d %d %d", 1, 6, 148 + pumpId);
			command.addCommand(cmd);
			// 启动时间和停止时间
			cmd = String.format("%d %d %d %d", 1, 16, 165, 10);
			command.addCommand(cmd);
			
			// 计划时间
			cmd = String.format("%d %d %d %d", 1, 16, 175 + pumpId * 48, 22);
			command.addCommand(cmd);
			// 计划容积
			cmd = String.format("%d %d %d %d", 1, 16, 197 + pumpId * 48, 22);
			command.addCommand(cmd);
			cmd = String.format("%d %d %d %d", 1, 16, 219 + pumpId * 48, 4);
			command.addCommand(cmd);
			
			// 配置蠕动泵
			cmd = String.format("%d %d %d %d", 1, 15, 28, 7);
			command.addCommand(cmd);
			command.operate = this;
			this.comm.startWrite();
			break;
		// Dialog id 5 routes the chosen time to confirmOperate case 5, and the minute is fixed at
		// 0.
		case R.id.et_start_time:
			DialogTimeSetup dialog = new DialogTimeSetup(context, R.style.dialog_style);
			dialog.setDialogID(5);
			dialog.setMinuteFixedValue(0);
			dialog.setMinuteIsFixed(true);
			dialog.setConfirmCancel(this);
			dialog.show();
			dialog.setTvTitle("Set Start Time");
			dialog.setCurrentTime(shour, sminute);
			break;
		case R.id.et_stop_time:
			DialogTimeSetup dialogEndTime = new DialogTimeSetup(context, R.style.dialog_style);
			// Dialog id 6 routes to case 6, with the minute fixed at 59.
			dialogEndTime.setDialogID(6);
			dialogEndTime.setMinuteFixedValue(59);
			dialogEndTime.setMinuteIsFixed(true);
			dialogEndTime.setConfirmCancel(this);
			dialogEndTime.show();
			dialogEndTime.setTvTitle("Set Stop Time");
			dialogEndTime.setCurrentTime(ehour, eminute);
			break;
		case R.id.btn_auto_custom_add_plan:
			// 最多可添加24个计划表项
			if (plans.size() > 23 ) {
				Toast.makeText(context, context.getResources().getString(R.string.max_add_plan_size_hint),
						Toast.LENGTH_SHORT).show();
				return ;
			}
			DialogPlanItemSetup setup = new DialogPlanItemSetup(context, R.style.dialog_style);
			// Id 2 makes confirmOperate append the new row; the next free position is passed as
			// its index.
			setup.setConfirmCancelOperate(this, 2);
			setup.setPumpIndex(pumpId);
			setup.show();
			
			setup.setPlanIndex(plans.size());
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each checkbox sets or clears its own bit, from 0x01 for Monday to 0x40 for Sunday; the
		// mask reaches the device only on Save.
		if (buttonView.getId() == R.id.cb_auto_monday) {  
			if (isChecked) {
				weekDay |= 0x01;
			} else {
				weekDay &= (~0x01);
			}
			
		} else if (buttonView.getId() == R.id.cb_auto_tuesday) {
			if (isChecked) {
				weekDay |= 0x02;
			} else {
				weekDay &= (~0x02);
			}
			
		} else if (buttonView.getId() == R.id.cb_auto_wednesday) {
			if (isChecked) {
				weekDay |= 0x04;
			} else {
				weekDay &= (~0x04);
			}
			
		} else if (buttonView.getId() == R.id.cb_auto_thursday) {
			if (isChecked) {
				weekDay |= 0x08;
			} else {
				weekDay &= (~0x08);
			}
			
		} else if (buttonView.getId() == R.id.cb_auto_friday) {
			if (isChecked) {
				weekDay |= 0x10;
			} else {
				weekDay &= (~0x10);
			}
			
		} else if (buttonView.getId() == R.id.cb_auto_saturday) {
			if (isChecked) {
				weekDay |= 0x20;
			} else {
				weekDay &= (~0x20);
			}
			
		} else if (buttonView.getId() == R.id.cb_auto_sunday) {
			if (isChecked) {
				weekDay |= 0x40;
			} else {
				weekDay &= (~0x40);
			}
		}
	}
	
	@Override
	public void dataOperate() {
		// After a read, fields and widgets are rebuilt from the freshly filled arrays.
		if (funcCode == 1) {   // 数据读取之后立即显示
			initData();
			initView();
		} else if (funcCode == 2) {
			if (pumpId == 0  || pumpId == 1 || pumpId == 2 || pumpId == 3) {
				
			} else {
				int num = pumpId;
			}
		}
		// The same dismiss and success toast follow both reads and writes.
		if (dialogWaiting.isShowing()) {
			dialogWaiting.dismiss();
		}
		Toast.makeText(context, context.getResources().getString(R.string.toa_net_communication_success), 
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void errorOperate(int errorCode) {
		if (funcCode == 1) {
			
		} else if (funcCode == 2) {
			
		}
		if (dialogWaiting.isShowing()) {
			dialogWaiting.dismiss();
		}
		// The error code is formatted into the failure message.
		Toast.makeText(context, String.format(getResources().getString(R.string.toa_net_communication_failed), errorCode), 
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 设置自定义和周设置界面
	 * @param autoCustom
	 */
	public void setAutoCustom(int autoCustom) {
		this.autoCustom = autoCustom;
		// Mode 0 shows the automatic section and hides the plan list; mode 1 shows the custom
		// section and then follows weekPlan. Any other value changes only the field.
		if (this.autoCustom == 0) {  // 自动设置
			llAutoSetup.setVisibility(View.VISIBLE);
			llCustomSetup.setVisibility(View.GONE);
			llPlanList.setVisibility(View.GONE);
			if (runMode < 4) {
				llWeekSetup.setVisibility(View.GONE);
			} else {
				llWeekSetup.setVisibility(View.VISIBLE);
			}
		} else if (this.autoCustom == 1) {
			llAutoSetup.setVisibility(View.GONE);
			llCustomSetup.setVisibility(View.VISIBLE);
			if (weekPlan == 0) {
				btnWeekPlan.setText(R.string.btn_auto_mode_dis_week);
				if (runMode < 4) {
					llWeekSetup.setVisibility(View.GONE);
				} else {
					llWeekSetup.setVisibility(View.VISIBLE);
				}
				llPlanList.setVisibility(View.GONE);
			} else if (weekPlan == 1){
				btnWeekPlan.setText(R.string.btn_auto_mode_dis_plan);
				llWeekSetup.setVisibility(View.GONE);
				llPlanList.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		DialogPlanItemSetup setup = new DialogPlanItemSetup(context, R.style.dialog_style);
		// Id 1 makes confirmOperate replace the row at the returned map's index - 1.
		setup.setConfirmCancelOperate(this, 1);
		setup.show();
		setup.setPlanIndex(position);
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// 长按删除选项
		DialogRemovePlanItem dialog = new DialogRemovePlanItem(context, R.style.dialog_style);
		// Id 3 makes confirmOperate remove the row at the returned position.
		dialog.setConfirmCancelOperate(this, 3);
		dialog.show();
		dialog.setPlanIndex(position);
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	@Override
	public void confirmOperate(int id, final Object value) {
		switch (id) {
		case 1:   // 修改其中的项
			Map<String, Object> item = (HashMap<String, Object>) value; 
			// The returned map must carry a one-based "index" that is within the list's bounds.
			plans.set((Integer) item.get("index") - 1, item);
			plansAdapter.notifyDataSetChanged();
			break;
		case 2:			// 添加项
			plans.add((Map<String, Object>) value);
			plansAdapter.notifyDataSetChanged();
			break;
		case 3:   // 删除其中的项
			// Casting to int selects List.remove(int index), not remove(Object), so value must be an
			// Integer position.
			plans.remove((int)value);
			plansAdapter.notifyDataSetChanged();
			break;
		case 4:			// 删除添加时的项
			plans.remove((int)value);
			plansAdapter.notifyDataSetChanged();
			break;
		case 5:	  // 开始时间
			Map<String, Object> startTime = (HashMap<String, Object>) value;
			shour = (Integer) startTime.get("hour");
			sminute = (Integer) startTime.get("minute");
			etStartTime.setText(String.format("%02d:%02d", shour, sminute));
			// A new start or stop hour changes the range, so the allowed dose counts are rebuilt.
			updateStartStopTime();
			break;
		case 6:   // 结束时间 
			Map<String, Object> endTime = (HashMap<String, Object>) value;
			ehour = (Integer) endTime.get("hour");
			eminute = (Integer) endTime.get("minute");
			etStopTime.setText(String.format("%02d:%02d", ehour, eminute));
			updateStartStopTime();
			break;
		}
	}
	


	@Override
	public void cancelOperate(int id) {
		
	}
	
	public void updateStartStopTime() {
		// The range counts both end hours, so 8 to 19 gives 12 and the dose choices are 1, 2, 3,
		// 4, 6 and 12.
		int timeRange = ehour - shour + 1;
		
		int index = 0;
		boolean isSelected = false;
		
		listTimes.clear();
		// A stop hour before the start hour leaves the list empty and doseTimes unchanged.
		if (timeRange > 0) {
			// 可选的剂量次数是时间范围的约数
			for (int i = 1; i <= timeRange; i++) {
				if (timeRange % i == 0) {
					listTimes.add(i);
					// The choice is matched against the stored register value, not the current
					// doseTimes field. A stored 4 in the example above gives index 3.
					if (i == command.valueHold[32 + pumpId]) {
						isSelected = true;
					}
					if (!isSelected) {
						index++;
					}
				}
			}
		} 
		
		spinAdapter = new ArrayAdapter<Integer>(context, R.layout.simple_spinner_item, listTimes);
		spinAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spDoseTimes.setAdapter(spinAdapter);
		
		// If the stored count is not a divisor, doseTimes falls back to the first entry, which is
		// always 1.
		if (isSelected) {
			spDoseTimes.setSelection(index);
		} else {
			if (listTimes != null && listTimes.size() > 0) {
				doseTimes = listTimes.get(0);
			}
		}
	}
}
