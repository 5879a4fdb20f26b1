/*
 * Reads and edits the pump's clock and temperature settings over Modbus, and draws a chart of 24
 * hourly temperatures against the two alarm limits. The constructor looks up the views, decodes
 * the shared register caches in ModbusCommand, and fills the fields. Each request follows the same
 * pattern: queue command strings, set funcCode, point command.operate at this view and start the
 * write. dataOperate or errorOperate then refreshes the screen according to funcCode. Temperature
 * registers are read and written as tenths of a degree Celsius offset by 500, while the fields and
 * chart follow the spinner's unit, which is kept in shared preferences.
 */
package com.sysato.dosingpump.activity;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 时间和温度管理界面类
 */
public class ViewTimeTemp extends LinearLayout implements View.OnClickListener,CommandBackOperate, AdapterView.OnItemSelectedListener{
	private static final String TAG = "WorkActivity";
	private Context context = null;
	private ModbusCommand command = null; // Modbus命令的封装类
	private Communication comm = null; // 网络通信类
	private Button btnSaveTimeConfig = null; // 保存系统时间按钮
	private Button btnSaveTempConfig = null; // 保存温度配置参数按钮
	private Button btnReadTempConfig = null; // 读取温度配置参数按钮
	private EditText etCaliTemp = null; // 温度校准输入文本控件
	private EditText etHighTemp = null; // 最高温度输入文本控件
	private EditText etLowTemp = null; // 最低温度输入文本控件
	private CheckBox cbTempAlarm = null; // 温度报警复选框
	private Spinner spTempMode = null; // 温度显示模式

	private TextView tvTempMax = null; // 本地温度最大值
	private TextView tvTempActive = null; // 实时温度
	private TextView tvTempMini = null; // 本地温度最小值

	private int tempAlarm; // 温度报警寄存器数值
	private float tempCali; // 温度校准寄存器数值
	private float tempActive; // 最新的温度，用于实时温度状态显示
	private float tempMax ; // 本地读取的一天内的最大温度
	private float tempMinum ; // 本地读取的一天内的最小温度
	private float tempHigh; // 最大报警温度
	private float tempLow; // 最小报警温度

	private DialogWaiting dialogWaiting = null; // 等待数据回复对话框
	/**
	 * Marks which request is pending: 1 writes the time, 2 reads the settings, 3 writes the
	 * settings and 4 reads the chart data. dataOperate branches on this value, so it must be set
	 * before startWrite is called.
	 */
	int funcCode;

	Time time = null; // 保存系统的时间
	private ArrayAdapter<CharSequence> spinAdapter = null; // 当前操作模式的Spinner适配器
	
	private XYMultipleSeriesRenderer mRenderer = null; // 当前的图表渲染器作用表坐标轴
	private XYMultipleSeriesDataset mDataset = null; // 当前的图表数据集，作用是给坐标轴的每组数据进行编号，便于设置具体样式
	private XYSeries xySeriesActive = null; // 当前的图表序列，作用是表示当前实时温度曲线
	private XYSeries xySeriesLow = null; // 当前的图表序列，作用是表示低温报警阀值曲线
	private XYSeries xySeriesHigh = null; // 当前的图表序列，作用是表示高温报警阀值曲线

	private XYSeriesRenderer xyRendererActive = null; // 实时温度曲线的渲染器
	private XYSeriesRenderer xyRendererHigh = null; // 高温报警阀值曲线的渲染器
	private XYSeriesRenderer xyRendererLow = null; // 低温报警阀值曲线的渲染器
	private GraphicalView graphicalView = null; // 封装好的图表显示类
	private LinearLayout llTempChart = null; // 当前温度的装载UI图形的容器

	/**
	 * Set by updateTempChart. haveTemp is true when at least one hourly reading was valid, and
	 * haveActive when the live reading was; when either is false, the "nothing" text is shown.
	 */
	private boolean haveTemp = false;
	private boolean haveActive = false;

	private SharePreferenceUtil spUtil = null;

	public ViewTimeTemp(Context context) {
		super(context);
		inflate(context, R.layout.main_time_temp, this);
		this.context = context;
		spUtil = new SharePreferenceUtil(context, "ksp_f04a_plus");
		// initUiData must run first, because initData uses the spinner, dialog and chart container
		// it looks up. initView comes last because it writes the values initData computes.
		initUiData();
		initData();
		initView();
	}

	/**
	 * 初始化寄存器数据操作类和UI数值
	 */
	public void initData() {
		command = ModbusCommand.getInstance();
		comm = Communication.getInstance();
		time = new Time();

		tempAlarm = command.valueCoil[46];
		// The saved unit is applied before the listener is attached. onItemSelected also ignores a
		// position equal to the saved one, so restoring the unit does not convert the values a
		// second time.
		if(spUtil.getInt("sp_temperature_dismode",0) == 0 ){
			spTempMode.setSelection(0,true);
		}else if(spUtil.getInt("sp_temperature_dismode",0) ==1 ){
			spTempMode.setSelection(1,true);
		}
		spTempMode.setOnItemSelectedListener(this);

		// Raw 0 and 0xffff are read as no calibration. Otherwise, raw 510 gives (510 - 500) / 10 =
		// 1.0 degree; the alarm limits below get no such guard.
		if (command.valueHold[131] == 0 || command.valueHold[131] == 0xffff) {
			tempCali = 0;
		} else {
			tempCali = (float) ((command.valueHold[131] - 500) / 10.0);
		}
		tempLow = (float) ((command.valueHold[146] - 500) / 10.0);
		tempHigh = (float) ((command.valueHold[147] - 500) / 10.0);
		// Spinner position 1 is the Fahrenheit display. Fields then hold converted values, while
		// the registers always stay in Celsius. The calibration is an offset, so it is only scaled.
		if(spTempMode.getSelectedItemPosition() == 1){
			tempCali = tempCali * 9.0f/5.0f;
			tempLow = temp_C2F(tempLow);
			tempHigh = temp_C2F(tempHigh);
		}
		mRenderer = new XYMultipleSeriesRenderer();
		mDataset = new XYMultipleSeriesDataset();
		xySeriesActive = new XYSeries(getResources().getString(R.string.tv_temp_active));
		xySeriesHigh = new XYSeries(getResources().getString(R.string.tv_high_temp));
		xySeriesLow = new XYSeries(getResources().getString(R.string.tv_low_temp));
		// 设置坐标轴Y最大值和最小值
		mRenderer.setYAxisMax(tempHigh + 2);
		mRenderer.setYAxisMin(tempLow - 2);
		mRenderer.setLabelsTextSize(20);
		mRenderer.setPanEnabled(false); // 禁止平移
		mRenderer.setLegendTextSize(20);
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);

		// Series and renderers are paired by their order, so the order active, high, low must
		// match the order of addSeriesRenderer below.
		mDataset.addSeries(xySeriesActive);
		mDataset.addSeries(xySeriesHigh);
		mDataset.addSeries(xySeriesLow);

		// 设置渲染，即每条曲线使用什么渲染器
		xyRendererActive = new XYSeriesRenderer();
		xyRendererActive.setColor(getResources().getColor(R.color.chart_active_temp_line_color));
		xyRendererHigh = new XYSeriesRenderer();
		xyRendererHigh.setColor(getResources().getColor(R.color.chart_high_temp_line_color));
		xyRendererLow = new XYSeriesRenderer();
		xyRendererLow.setColor(getResources().getColor(R.color.chart_low_temp_line_color));
		mRenderer.addSeriesRenderer(xyRendererActive);
		mRenderer.addSeriesRenderer(xyRendererHigh);
		mRenderer.addSeriesRenderer(xyRendererLow);



		graphicalView = ChartFactory.getLineChartView(context, mDataset, mRenderer);
		mRenderer.setClickEnabled(true);
		graphicalView.setClickable(true);
		// Tapping the chart reads input registers 0–21 and 22–27 with function 4. This covers the
		// live reading at 0 and the hourly readings at 4–27 that updateTempChart decodes, and the
		// reply is handled by dataOperate with funcCode 4.
		graphicalView.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// When canWrite is false, the tap is dropped with no dialog and no toast.
				if (command.canWrite == false) {
					return;
				}
				dialogWaiting.show();
				funcCode = 4;
				String cmd = String.format("%d %d %d %d", 1, 4, 0, 22);
				command.addCommand(cmd);
				cmd = String.format("%d %d %d %d", 1, 4, 22, 6);
				command.addCommand(cmd);
				// operate must name this view before startWrite, so that the reply reaches
				// dataOperate or errorOperate.
				command.operate = ViewTimeTemp.this;
				comm.startWrite();
			}
		});
		// Must run after graphicalView exists, since it ends by repainting it.
		updateTempChart();
		// 设置坐标样式
		mRenderer.setXLabelsColor(getResources().getColor(R.color.chart_axis_labels_color));
		mRenderer.setYLabelsColor(0, getResources().getColor(R.color.chart_axis_labels_color));
		mRenderer.setAxesColor(getResources().getColor(R.color.chart_axis_labels_color));
		mRenderer.setMarginsColor(getResources().getColor(R.color.activity_background_white));
		graphicalView.setBackgroundColor(getResources().getColor(R.color.activity_background_white));
		llTempChart.addView(graphicalView);
	}
	
	/**
	 * 更新图表的显示
	 */
	public void updateTempChart(){
		// The flags are reset on each call, so an earlier call's readings are never shown once the
		// registers report no value.
		haveActive = false;
		haveTemp = false;
		// Raw 0 and 0x8000 count as no reading. For example, raw 753 gives 25.3 °C, or in
		// Fahrenheit mode 77.54, which is shown as 77.5.
		if(command.valueInput[0] != 0 && command.valueInput[0] != 0x8000){
			haveActive = true;
			tempActive = (float) ((command.valueInput[0] - 500) / 10.0);
			if(spTempMode.getSelectedItemPosition() == 1){
				tempActive = temp_C2F(tempActive);
			}
		}
		xySeriesLow.clear();
		xySeriesHigh.clear();
		xySeriesActive.clear();
		// 24小时的温度记录从输入寄存器4开始
		for (int i = 0; i < 24; i++) {
			// Hours with no reading are skipped rather than plotted at zero; x stays the hour
			// index 0–23.
			if (command.valueInput[4 + i] != 0 && command.valueInput[4 + i] != 0x8000) {
				float temp = (float) ((command.valueInput[4 + i] - 500) / 10.0);
				if(spTempMode.getSelectedItemPosition() == 1){
					temp = temp_C2F(temp);
				}
				// The first valid hour seeds both extremes. Max and min cover only these hourly
				// values, not the live reading.
				if(haveTemp == false){
					haveTemp = true;
					tempMax = temp;
					tempMinum = temp;
				}
				if(tempMinum > temp){
					tempMinum = temp;
				}
				if(tempMax < temp){
					tempMax = temp;
				}
				xySeriesActive.add(i, temp);
			
			} 
		}
		
		// The threshold lines are flat, with the same alarm value at each of the 24 hours.
		for (int i = 0; i < 24; i++) {
			
			
			xySeriesHigh.add(i, tempHigh);
			
		}
		for (int i = 0; i < 24; i++) {
			
			xySeriesLow.add(i, tempLow);
		
		}
		if(spTempMode.getSelectedItemId() == 0){
			if(haveActive){
				tvTempActive.setText(String.format("%.1f", tempActive));
			}else{
				tvTempActive.setText(R.string.tv_temp_nothing);
			}
			
			if(haveTemp){
				tvTempMini.setText(String.format("%.1f", tempMinum));
				tvTempMax.setText(String.format("%.1f", tempMax));
			}else{
				tvTempMini.setText(R.string.tv_temp_nothing);
				tvTempMax.setText(R.string.tv_temp_nothing);
			}
		}else{
			if(haveActive){
				tvTempActive.setText(String.format("%.1f", tempActive));
			}else{
				tvTempActive.setText(R.string.tv_temp_nothing);
			}
			
			if(haveTemp){
				tvTempMini.setText(String.format("%.1f", tempMinum));
				tvTempMax.setText(String.format("%.1f", tempMax));
			}else{
				tvTempMini.setText(R.string.tv_temp_nothing);
				tvTempMax.setText(R.string.tv_temp_nothing);
			}
		}

		graphicalView.repaint();
	}

	/**
	 * UI控件的获取
	 */
	public void initUiData() {
		etCaliTemp = (EditText) findViewById(R.id.et_cali_temp);
		// Only the calibration field has a watcher; the high and low fields are read from their
		// text when saving.
		etCaliTemp.addTextChangedListener(etWatcher);
		etHighTemp = (EditText) findViewById(R.id.et_high_temp);
		etLowTemp = (EditText) findViewById(R.id.et_low_temp);
		
		dialogWaiting = new DialogWaiting(context, R.style.dialog_wating_style);
		btnSaveTimeConfig = (Button) findViewById(R.id.save_time_setup);
		btnSaveTimeConfig.setOnClickListener(this);
		btnSaveTempConfig = (Button) findViewById(R.id.btn_temp_setup_save);
		btnSaveTempConfig.setOnClickListener(this);
		btnReadTempConfig = (Button) findViewById(R.id.btn_temp_setup_read);
		btnReadTempConfig.setOnClickListener(this);
		
		cbTempAlarm = (CheckBox) findViewById(R.id.cb_temp_alarm);
		
		// Starts the clock tick. When the view is built on the UI thread, this message is handled
		// only after the constructor returns, so initData has already created time.
		handler.sendEmptyMessageDelayed(1, 10);
		
		spTempMode = (Spinner) findViewById(R.id.sp_temp_mode);
		spinAdapter = ArrayAdapter.createFromResource(context, R.array.sp_temp_dis_mode,
				R.layout.simple_spinner_item);
		spinAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spTempMode.setAdapter(spinAdapter);
		
		
		tvTempMax = (TextView) findViewById(R.id.tv_temp_max);
		tvTempActive = (TextView) findViewById(R.id.tv_temp_active);
		tvTempMini = (TextView) findViewById(R.id.tv_temp_mini);
		llTempChart = (LinearLayout) findViewById(R.id.ll_temp_chart);
		llTempChart.setOnClickListener(this);
	}

	/**
	 * UI的显示界面初始化
	 */
	public void initView() {
		// The fields show one decimal in the current unit. For example, a high limit of 30.0 °C is
		// shown as 86.0 in Fahrenheit mode.
		if (tempAlarm == 0) {
			cbTempAlarm.setChecked(false);
		} else {
			cbTempAlarm.setChecked(true);
		}
		etCaliTemp.setText(String.format("%.1f", tempCali));
		etHighTemp.setText(String.format("%.1f", tempHigh));
		etLowTemp.setText(String.format("%.1f", tempLow));
	}

	/**
	 * 输入数字的检查
	 */
	public boolean signedNumberFormatChcke(CharSequence input) {

		// Returns false for text that cannot yet be parsed: empty text, a single non-digit such as
		// "-" or ".", or "-" followed by a non-digit.
		if (input.length() == 0) {
			
			return false;
		}
		if (input.length() == 1) {
			
			if (input.charAt(0) < '0' || input.charAt(0) > '9') {
				
				return false;
			}
		}
		// For "-" followed by a non-digit, the field is cut back to "-" with the cursor after it.
		// That setText re-enters the watcher with "-", which then fails the length-1 check. The
		// reset always targets etCaliTemp, which is the only field whose watcher calls this
		// method.
		if (input.charAt(0) == '-') {
			if (input.charAt(1) < '0' || input.charAt(1) > '9') {
				etCaliTemp.setText(input.subSequence(0, 1));
				etCaliTemp.setSelection(1);
				return false;
			}
		}
		return true;
	}
	 
	/**
	 * 文本框输入监听
	 */
	private TextWatcher etWatcher = new TextWatcher() {
		// Keeps tempCali in step with the calibration field as it is typed, in the current unit;
		// the save branch encodes tempCali, not the field's text.
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			if (signedNumberFormatChcke(s) == false) {
				return;
			}
			// A comma decimal separator becomes a dot, so "1,5" becomes "1.5". For "1,", split
			// drops the empty tail, so index 1 throws and "1" is used instead.
			if(s.toString().indexOf(",") != -1){
				String text = "";
				try{
					text = s.toString().split(",")[0] + "." + s.toString().split(",")[1];
				}catch(Exception e){
					text = s.toString().split(",")[0];
				}
				tempCali = Float.parseFloat(text.toString());
			}else{
				tempCali = Float.parseFloat(s.toString());
			}
			
			
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Message 1 re-posts itself one second ahead before doing its work, so the tick
				// keeps repeating after the first one.
				handler.sendEmptyMessageDelayed(1, 1000);
				time.setToNow();
				// Time.month counts from 0, hence the +1 in the displayed date.
				btnSaveTimeConfig.setText(String.format("%04d-%02d-%02d %02d:%02d:%02d",
						time.year, time.month + 1, time.monthDay, time.hour, time.minute, time.second));

			}
		}

	};

	/**
	 * Each branch checks canWrite, shows the waiting dialog, sets funcCode, queues its commands,
	 * points command.operate here and starts the write.
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.save_time_setup) { // 保存系统的时间
			if (command.canWrite == false) {
				return;
			}
			dialogWaiting.show();
			funcCode = 1;
			// The clock snapshot from the last tick is copied into holding registers 152–158 and
			// sent in one function-16 write of 7 registers, with the month stored as 1–12.
			command.valueHold[152] = time.year;
			command.valueHold[153] = time.month + 1;
			command.valueHold[154] = time.monthDay;
			command.valueHold[155] = time.hour;
			command.valueHold[156] = time.minute;
			command.valueHold[157] = time.second;
			command.valueHold[158] = time.weekDay;
			String cmd = String.format("%d %d %d %d", 1, 16, 152, 7);
			command.addCommand(cmd);
			command.operate = this;
			comm.startWrite();
		} else if (view.getId() == R.id.btn_temp_setup_read){ // 读取温度配置参数
			if (command.canWrite == false) {
				return;
			}
			dialogWaiting.show();
			funcCode = 2;
			// Reads coil 46 with function 1, register 131 with function 3, and registers 146–147
			// with function 3 into the caches that dataOperate decodes for funcCode 2.
			String cmd = String.format("%d %d %d %d", 1, 1, 46, 1);
			command.addCommand(cmd);
			cmd = String.format("%d %d %d %d", 1, 3, 131, 1);
			command.addCommand(cmd);
			cmd = String.format("%d %d %d %d", 1, 3, 146, 2);
			command.addCommand(cmd);
			command.operate = this;
			comm.startWrite();
		} else if (view.getId() == R.id.btn_temp_setup_save){ // 保存温度配置参数
			if (command.canWrite == false) {
				return;
			}
			String isInputNone = context.getResources().getString(R.string.toa_input_is_none);
			
			// Empty fields are refused before the dialog is shown, so nothing needs to be
			// dismissed here.
			if (etLowTemp.getText().length() == 0 || etHighTemp.getText().length() == 0
					|| etCaliTemp.getText().length() == 0) {
				
				Toast.makeText(context, context.getResources().getString(R.string.toa_temp_name) + isInputNone,
						Toast.LENGTH_SHORT).show();
				return;
			}
			dialogWaiting.show();
			funcCode = 3;
			// A field holding no number, such as a lone "-" or ".", is refused with a toast. The
			// calibration field is parsed too: its watcher keeps the last valid value otherwise.
			try {
				Float.parseFloat(etCaliTemp.getText().toString().replace(',', '.'));
				// Same comma handling as the watcher: "25,5" is parsed as 25.5.
				if(etLowTemp.getText().toString().indexOf(",") != -1){
					String text = etLowTemp.getText().toString();
					try{
						text = text.toString().split(",")[0] + "." + text.toString().split(",")[1];
					}catch(Exception e){
						text = text.toString().split(",")[0];
					}
					tempLow = Float.parseFloat(text);
				}else{
					tempLow = Float.parseFloat(etLowTemp.getText().toString());
				}
				if(etHighTemp.getText().toString().indexOf(",") != -1){
					String text = etHighTemp.getText().toString();
					try{
						text = text.toString().split(",")[0] + "." + text.toString().split(",")[1];
					}catch(Exception e){
						text = text.toString().split(",")[0];
					}
					tempHigh = Float.parseFloat(text);

				}else{
					tempHigh = Float.parseFloat(etHighTemp.getText().toString());
				}
			} catch (Exception e) {
				dialogWaiting.dismiss();
				Toast.makeText(context, context.getResources().getString(R.string.toa_temp_name)
						+ context.getResources().getString(R.string.toa_input_is_error), Toast.LENGTH_SHORT).show();
				return;
			}

			
			// The checkbox state is stored as coil value 1 or 0.
			if (cbTempAlarm.isChecked()) {
				tempAlarm = 1;
			} else {
				tempAlarm = 0;
			}
			float caliTemp = tempCali;
			float lowTemp = tempLow;
			float highTemp = tempHigh;
			// Values typed in Fahrenheit are converted back to Celsius before encoding; the
			// calibration offset is only scaled.
			if(spTempMode.getSelectedItemPosition() == 1){
				// For example, a 1.8 °F offset becomes 1.0 °C, and a limit of 77 °F becomes 25 °C.
				caliTemp = tempCali * 5.0f/9.0f;
				lowTemp = temp_F2C(tempLow);
				highTemp = temp_F2C(tempHigh);
			}

			// Encodes as tenths plus 500, truncated toward zero. For example, 25.36 °C gives 753.6
			// and is stored as 753, and -2.0 °C gives 480.
			command.valueHold[131] = (int) (caliTemp * 10 + 500);
			command.valueHold[146] = (int) (lowTemp * 10 + 500);
			command.valueHold[147] = (int) (highTemp * 10 + 500);
			command.valueCoil[46] = tempAlarm;
			// The queue order is coil 46 (function 5), register 131 (function 6), registers
			// 146–147 (function 16), then coil 34 set to 1 (function 5). This order puts coil 34
			// after the new values.
			String cmd = String.format("%d %d %d", 1, 5, 46);
			command.addCommand(cmd);
			cmd = String.format("%d %d %d", 1, 6, 131);
			command.addCommand(cmd);
			cmd = String.format("%d %d %d %d", 1, 16, 146, 2);
			command.addCommand(cmd);
			command.valueCoil[34] = 1;
			cmd = String.format("%d %d %d", 1, 5, 34);
			command.addCommand(cmd);
			command.operate = this;
			comm.startWrite();
		}
	}

	/**
	 * 数据交互后，相关的UI数据刷新
	 */
	@Override
	public void dataOperate() {
		if(funcCode == 1){ // 等于1是写系统时间，无需刷新
			
		}else if(funcCode == 2){ // 读取的温度配置数据
			// Decodes the values just read the same way initData does, converts them to Fahrenheit
			// if selected, and then redraws the Y range, the threshold lines and the fields.
			if (command.valueCoil[46] == 0) {
				cbTempAlarm.setChecked(false);
			} else {
				cbTempAlarm.setChecked(true);
			}
			this.tempAlarm = command.valueCoil[46];
			if (command.valueHold[131] == 0 || command.valueHold[131] == 0xffff) {

				tempCali = 0;
			} else {

				tempCali = ((float) (command.valueHold[131] - 500)) / 10;
			}
			
			tempHigh = ((float) (command.valueHold[147] - 500)) / 10;
			tempLow = ((float) (command.valueHold[146] - 500)) / 10;
			if(spTempMode.getSelectedItemPosition() == 1){
				tempCali = tempCali * 9.0f/5.0f;
				tempHigh = temp_C2F(tempHigh);
				tempLow = temp_C2F(tempLow);
			}
			mRenderer.setYAxisMax(tempHigh + 2);
			mRenderer.setYAxisMin(tempLow - 2);
			xySeriesLow.clear();
			xySeriesHigh.clear();
			for (int i = 0; i < 24; i++) {
				xySeriesHigh.add(i, tempHigh);
			}			
			for (int i = 0; i < 24; i++) {
				xySeriesLow.add(i, tempLow);
			}
			graphicalView.repaint();
			etCaliTemp.setText(String.format("%.1f", tempCali));
			etLowTemp.setText(String.format("%.1f", tempLow));
			etHighTemp.setText(String.format("%.1f", tempHigh));
		}else if(funcCode == 3){ // 等于3是写温度配置参数
			// tempHigh and tempLow still hold the values just saved, in the display unit, so only
			// the chart is redrawn.
			mRenderer.setYAxisMax(tempHigh + 2);
			mRenderer.setYAxisMin(tempLow - 2);
			xySeriesLow.clear();
			xySeriesHigh.clear();
			for (int i = 0; i < 24; i++) {
				xySeriesHigh.add(i, tempHigh);
			}			
			for (int i = 0; i < 24; i++) {
				xySeriesLow.add(i, tempLow);
			}
			graphicalView.repaint();
		}else if(funcCode == 4){ // 点击图表后读取的温度数据
			updateTempChart();
		}

		// Runs for every funcCode, including 1, so each successful reply closes the dialog and
		// shows the success toast.
		if (dialogWaiting.isShowing()) {
			dialogWaiting.dismiss();
		}
		Toast.makeText(context, R.string.toa_net_communication_success, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void errorOperate(int errorCode) {
		// The error code is inserted into the failure string. funcCode is left unchanged until the
		// next request overwrites it.
		if (dialogWaiting.isShowing()) {
			dialogWaiting.dismiss();
		}
		Toast.makeText(context, String.format(getResources().getString(R.string.toa_net_communication_failed), errorCode), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Spinner的选择项目监听
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.sp_temp_mode) {
			// A position equal to the stored one is ignored, so selecting the saved unit again
			// does no conversion.
			if(position != spUtil.getInt("sp_temperature_dismode",0)) {
				spUtil.putInt("sp_temperature_dismode",position);
				// Converts the in-memory values, not the text in the high and low fields, so
				// unsaved edits in those two fields are replaced. For example, 30.0 °C becomes
				// 86.0 °F, and a calibration offset of 1.0 becomes 1.8.
				if(position == 0){
					tempCali = tempCali * 5.0f/9.0f;
					tempHigh = temp_F2C(tempHigh);
					tempLow = temp_F2C(tempLow);
				}else if(position == 1){
					tempCali = tempCali * 9.0f/5.0f;
					tempHigh = temp_C2F(tempHigh);
					tempLow = temp_C2F(tempLow);
				}
				mRenderer.setYAxisMax(tempHigh + 2);
				mRenderer.setYAxisMin(tempLow - 2);
				// Decodes the live and hourly caches again in the new unit and redraws all three
				// lines.
				updateTempChart();
				etCaliTemp.setText(String.format("%.1f", tempCali));
				etHighTemp.setText(String.format("%.1f", tempHigh));
				etLowTemp.setText(String.format("%.1f", tempLow));
			}
		}
	}

	public void onNothingSelected(AdapterView<?> view) {
		
	}
	/**
	 * Converts an absolute temperature, so 25 °C gives 77 °F; calibration offsets use only the 9/5
	 * factor.
	 */
	public float temp_C2F(float temp_C){
		return temp_C * 9.0f/5.0f + 32.0f;
	}
	/**
	 * The inverse of temp_C2F, so 77 °F gives 25 °C.
	 */
	public float temp_F2C(float temp_F){
		return (temp_F-32.0f)*5.0f/9.0f;
	}
}
