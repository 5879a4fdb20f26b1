/*
 * Displays a pump's temperature readings: the live value, the low and high alarm limits, and an
 * hourly line chart, all decoded from the register arrays held by the ModbusCommand singleton. It
 * rebuilds when the page becomes visible, or when the alarm-setting screen returns OK. The rebuild
 * looks up the views, reads the registers into fields, builds the chart and fills the labels, in
 * that order, because each step uses what the previous one set. Tapping the chart queues two
 * register reads and names this fragment as the command callback; a successful reply redraws the
 * chart and an error shows a toast. Values appear in Celsius, or in Fahrenheit when the stored
 * display mode for this serial number is 1; the B8 pump type shows a notice instead.
 */
package com.sysato.dosingpump.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.activity.ui.TemperatureSetActivity;
import com.sysato.dosingpump.comman.Constants;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Registers are decoded as (raw - 500) / 10 degrees Celsius, so a raw 750 becomes 25.0 °C, or 77.0
 * °F after temp_C2F.
 */
public class TemperatureFragment extends Fragment implements CommandBackOperate,View.OnClickListener {
    TextView refreshBtn;
    ToggleButton toggleButton;
    TextView maxTempeatureTxt,minTempeatureTxt;
    TextView realtimeTempeatureTxt;//实时温度
    TextView tempUnitTxt;//温度单位、摄氏度
    LinearLayout temperatureAlarmSetLayout;
    LinearLayout tempChartLayout;//温度折线图
    int unitflag;//摄氏度、0， 华氏度，1
    String [] units;//摄氏度,华氏度

    View view;
    String type;
    String sn;
    Context mContext;
    /**
     * Copied from coil 46; zero unchecks the read-only toggle and any other value checks it.
     */
    int tempAlarm;//温度开关
    float tempCali;
    float tempLow;
    float tempHigh;
    /**
     * Highest and lowest plotted hourly reading in the display unit; when an update plots none
     * they keep their earlier values, 0 before the first.
     */
    float tempMax;
    float tempMinum;
    float tempActive;
    ModbusCommand command=null;
    Communication comm=null;
    DialogWaiting dialogWaiting = null;
    /**
     * haveTemp is set once an hourly reading has been plotted, and haveActive when input register
     * 0 holds a live reading.
     */
    boolean haveTemp = false;
    boolean haveActive = false;
    SharePreferenceUtil spUtil;

    XYMultipleSeriesRenderer mRenderer=null;//折线图渲染器
    XYMultipleSeriesDataset mDataset=null;//折线图数据集
    XYSeries xySeriesActive=null;//实时温度曲线
    XYSeries xySeriesLow=null;//低温度曲线
    XYSeries xySeriesHigh=null;//高温度曲线
    XYSeriesRenderer xyRendererActive=null;//实时曲线表现者
    XYSeriesRenderer xyRendererHigh=null;//高温度曲线表现者
    XYSeriesRenderer xyRendererLow=null;//低温度曲线表现者
    GraphicalView graphicalView=null;//GraphView是一个View
    LinearLayout llTempChart=null;//温度折线图布局
    TextView notShowTxt;//不显示温度时的提示信息
    LinearLayout showLayout;//温度显示布局

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = LayoutInflater.from(getActivity()).inflate(R.layout.tmperature_fragment_layout, null);
        dialogWaiting = new DialogWaiting(getActivity(), R.style.dialog_wating_style);
        mContext=getActivity();
        // Pump type and serial number come from this preferences file; the serial number also
        // forms part of the key for the display-unit setting.
        spUtil = new SharePreferenceUtil(mContext, "ksp_f04a_plus");
        type = spUtil.getString("pump_type", "");
        sn = spUtil.getString("serial_number", "");
        notShowTxt = (TextView) view.findViewById(R.id.not_show_temp_txt);
        showLayout = (LinearLayout) view.findViewById(R.id.show_temp_layout);
        units = new String []{this.getString(R.string.degrees_celsius),this.getString(R.string.fahrenheit_unit)};
        return  view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a page becoming visible triggers the rebuild, and it reads type, which onCreateView
        // sets.
        if (isVisibleToUser) {
            Log.i("ROCK","TemperatureFragment_isVisibleToUser");
            if (type.equals("B8")) {
                notShowTxt.setVisibility(View.VISIBLE);
                showLayout.setVisibility(View.GONE);
            } else {
                notShowTxt.setVisibility(View.GONE);
                showLayout.setVisibility(View.VISIBLE);
                // Display mode is stored per serial number and defaults to 0 (Celsius).
                unitflag = spUtil.getInt("sp_temperature_dismode" + sn, 0);
                // Order matters: initUIData finds the chart container and toggle that initData and
                // initView use, and initData sets the limits and alarm flag that initView prints.
                initUIData();
                initData();
                initView();//初始化ui数据
                initClick();//初始化控件及事件
            }

        }
    }

    /**********************初始化折线图 start***********************/
    private void initData() {
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();
        tempAlarm = command.valueCoil[46];
        // When holding register 131 is 0 or 0xffff it is not decoded, and the calibration value
        // falls back to 0.
        if ((command.valueHold[131] != 0)&&(command.valueHold[131]!= 0xffff)) {
            tempCali = (float)(command.valueHold[131] - 500)/10;
        }else {
            tempCali = 0;
        }
        // Holding registers 146 and 147 give the low and high limits, e.g. raw 800 gives 30.0 °C.
        tempLow = (float)(command.valueHold[146] - 500)/10;
        tempHigh = (float)(command.valueHold[147] - 500)/10;
        // Clearing the container first keeps repeated rebuilds from stacking several charts.
        tempChartLayout.removeAllViews();
        if (unitflag == 1) {//摄氏度转华氏度
            tempCali = temp_C2F(tempCali);
            tempLow = temp_C2F(tempLow);
            tempHigh = temp_C2F(tempHigh);
            Log.i("rock","华氏度"+",tempLow:"+tempLow+",tempHigh:"+tempHigh);
        }

        mRenderer = new XYMultipleSeriesRenderer();
        mDataset = new XYMultipleSeriesDataset();
        //实时温度数据
        xySeriesActive = new XYSeries(getResources().getString(R.string.tv_temp_active));
        //高低温度(报警温度)数据
        xySeriesHigh = new XYSeries(getResources().getString(R.string.tv_high_temp));
        xySeriesLow= new XYSeries(getResources().getString(R.string.tv_low_temp));

        mRenderer.setShowGrid(true);//是否显示网格
        // Provisional axis: the top is 50 unless the high limit exceeds it, then the limit plus 5;
        // updateTempChart later replaces both bounds.
        if (tempHigh > 50) {
            mRenderer.setYAxisMax(tempHigh + 5);
        }else {
            mRenderer.setYAxisMax(50);
        }
        mRenderer.setYAxisMin(0);
        mRenderer.setAxisTitleTextSize(16);
        mRenderer.setLabelsTextSize(25);//设置X、Y坐标轴文字大小
        mRenderer.setChartTitleTextSize(25);//设置图表标题文字的大小
        mRenderer.setPanEnabled(false);//设置它的拖动效果，false:不可以在X或Y轴的方向上拖动。
        mRenderer.setLegendTextSize(35);//设置曲线名称的文字大小
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        //折线添加数据资源
        mDataset.addSeries(xySeriesActive);
        mDataset.addSeries(xySeriesHigh);
        mDataset.addSeries(xySeriesLow);

        //设置第一条线的样式
        xyRendererActive = new XYSeriesRenderer();
        xyRendererActive.setColor(getResources().getColor(R.color.chart_active_temp_line_color));//设置线条颜色

        xyRendererHigh = new XYSeriesRenderer();
        xyRendererHigh.setColor(getResources().getColor(R.color.chart_high_temp_line_color));//高、低温度用

        xyRendererLow = new XYSeriesRenderer();
        xyRendererLow.setColor(getResources().getColor(R.color.chart_low_temp_line_color));

        mRenderer.addSeriesRenderer(xyRendererActive);//将"曲线"绑定到"渲染器"
        mRenderer.addSeriesRenderer(xyRendererHigh);//将"曲线"绑定到"渲染器"
        mRenderer.addSeriesRenderer(xyRendererLow);//将"曲线"绑定到"渲染器"
        graphicalView = ChartFactory.getLineChartView(mContext,mDataset, mRenderer);// ChartFactory是工厂
        mRenderer.setClickEnabled(true);
        graphicalView.setClickable(true);
        graphicalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When writing is not allowed, nothing is queued and no dialog appears.
                if (command.canWrite == false) {
                    return;
                }
                dialogWaiting.show();
                dialogWaiting.dissmissDialog(10000);
                // 读取温度曲线数据
                funcCode = 1;
                // The two requests cover registers 0 to 21 and 22 to 27, 28 in all. That includes
                // the live value at 0 and the hourly values at 4 through 27, where 27 is 4 plus
                // hour 23.
                String cmd = String.format("%d %d %d %d",
                        1, 4, 0, 22);
                command.addCommand(cmd);
                // 读取剩余温度曲线数据
                String cmd1 = String.format("%d %d %d %d",
                        1, 4, 22, 6);
                command.addCommand(cmd1);
                // The callback target must be set before startWrite so the replies reach
                // dataOperate or errorOperate here.
                command.operate = TemperatureFragment.this;
                comm.startWrite();
            }
        });
        // Runs only after graphicalView exists, since updateTempChart repaints it.
        updateTempChart();
        mRenderer.setXLabelsColor(getResources().getColor(R.color.chart_axis_labels_color));//设置X坐标轴文字颜色
        mRenderer.setYLabelsColor(0, getResources().getColor(R.color.chart_axis_labels_color));//设置Y坐标轴文字颜色
        mRenderer.setAxesColor(getResources().getColor(R.color.chart_axis_labels_color));//设置坐标颜色
        mRenderer.setMarginsColor(getResources().getColor(R.color.activity_background_white));//设置图表边距颜色
        graphicalView.setBackgroundColor(getResources().getColor(R.color.activity_background_white));
        tempChartLayout.addView(graphicalView);
    }
    /**********************初始化折线图 end**********************/

    /******************************更新曲线数据****************************************/
    public void updateTempChart() {
        // Both flags restart false so an earlier update's readings are not reported again.
        haveActive = false;
        haveTemp = false;
        // Input register 0 is the live reading; 0 and 0x8000 are skipped, leaving the label at the
        // no-reading text.
        if ((command.valueInput[0] != 0)&&(command.valueInput[0] !=0x8000)) {
            haveActive = true;
            tempActive = (float) (command.valueInput[0] - 500) / 10;
            if (unitflag == 1) {
                tempActive = temp_C2F(tempActive);
            }
        }
        tempLow = (float) (command.valueHold[146] - 500) / 10;
        tempHigh = (float) (command.valueHold[147] - 500) / 10;
        if (unitflag == 1) {//摄氏度转华氏度
            tempLow = temp_C2F(tempLow);
            tempHigh = temp_C2F(tempHigh);
        }
        // Series are cleared so each update replaces the plotted points instead of appending to
        // them.
        xySeriesLow.clear();
        xySeriesHigh.clear();
        xySeriesActive.clear();
        if (tempHigh > 50) {
            mRenderer.setYAxisMax(tempHigh + 5);
        } else {
            mRenderer.setYAxisMax(50);
        }
        mRenderer.setYAxisMin(0);
        // The hour of day (00 to 23) bounds the loop, so only hours up to the current one are
        // plotted; at 13:40, hours 0 through 13 come from input registers 4 through 17.
        String currentHour = new SimpleDateFormat("HH").format(new Date());
        Log.i("ROCK", "当前的时刻：" + currentHour + "时");
        for (int i = 0; i <= Integer.parseInt(currentHour); i++) {
            // An hour whose register is 0 or 0x8000 gets no point, leaving a gap in the line.
            if ((command.valueInput[i + 4] != 0)&&(command.valueInput[i + 4] !=0x8000)) {
                float temp = (float) (command.valueInput[i + 4] - 500) / 10;
                if (unitflag == 1) {//摄氏度转华氏度
                    temp = temp_C2F(temp);
                    Log.i("rock","华氏度"+"temp:"+temp);
                }

                // The first plotted reading seeds both extremes; later readings only widen them.
                if (haveTemp == false) {
                    haveTemp = true;
                    tempMax = temp;
                    tempMinum = temp;
                }
                if (tempMinum > temp) {
                    tempMinum = temp;
                }
                if (tempMax < temp) {
                    tempMax = temp;
                }
                xySeriesActive.add(i, temp);
            }
        }
        // The final axis top is the higher of the largest plotted reading and the high limit, plus
        // 5. For example, readings 12 to 34 with limits 10 and 30 give an axis from 5 to 39.
        if (tempMax > tempHigh) {
            mRenderer.setYAxisMax(tempMax + 5);
        } else {
            mRenderer.setYAxisMax(tempHigh + 5);
        }
        // Likewise the minimum is the lower of the lowest plotted reading and the low limit, minus 5.
        if (tempMinum < tempLow) {
            mRenderer.setYAxisMin(tempMinum - 5);
        } else {
            mRenderer.setYAxisMin(tempLow - 5);
        }
        // The high and low limits are drawn as flat lines across all 24 hours.
        for (int i = 0; i < 24; i++) {
            xySeriesHigh.add(i, tempHigh);
        }
        for (int i = 0; i < 24; i++) {
            xySeriesLow.add(i, tempLow);
        }
        // Both unit branches format to one decimal; a unitflag other than 0 or 1 leaves the labels
        // unchanged.
        if (unitflag == 0) {//摄氏度
            if (haveActive == true) {
                realtimeTempeatureTxt.setText(String.format("%.1f", tempActive));//实时温度
            } else {
                realtimeTempeatureTxt.setText(R.string.tv_temp_nothing);
            }
            minTempeatureTxt.setText(String.format("%.1f", tempLow));//最小温度
            maxTempeatureTxt.setText(String.format("%.1f", tempHigh));//最大温度
        } else if (unitflag == 1) {//华氏度
            if (haveActive == true) {
                realtimeTempeatureTxt.setText(String.format("%.1f", tempActive));//实时温度
            } else {
                realtimeTempeatureTxt.setText(R.string.tv_temp_nothing);
            }
            minTempeatureTxt.setText(String.format("%.1f", tempLow));//最小温度
            maxTempeatureTxt.setText(String.format("%.1f", tempHigh));//最大温度
        }
        graphicalView.repaint();
        // The alarm toggle is also refreshed from coil 46 on every update.
        tempAlarm = command.valueCoil[46];
        if (tempAlarm == 0) {
            toggleButton.setChecked(false);
        } else {
            toggleButton.setChecked(true);
        }
    }
    /********************************更新曲线数据 end***********************************/

    /***************************初始化ui界面数据****************************************/
    private void initUIData() {
        // Looks up the views again on each call and registers this fragment's empty onClick on the
        // chart container.
        toggleButton = (ToggleButton) view.findViewById(R.id.toggleBtn);
        minTempeatureTxt = (TextView) view.findViewById(R.id.min_tempeature);
        maxTempeatureTxt = (TextView) view.findViewById(R.id.max_tempeature);
        realtimeTempeatureTxt = (TextView) view.findViewById(R.id.realtime_tempeature);
        refreshBtn = (TextView) view.findViewById(R.id.refresh);
        tempUnitTxt = (TextView) view.findViewById(R.id.temp_unit_txt);

        tempChartLayout = (LinearLayout) view.findViewById(R.id.ll_temp_chart);//温度折线图布局
        temperatureAlarmSetLayout = (LinearLayout) view.findViewById(R.id.temperature_alarm_set_layout);//设置报警温度
        tempChartLayout.setOnClickListener(this);
    }
    /******************初始化ui界面数据 end*******************************************/

    /******************初始化ui界面 start**********************************/
    private void initView() {
        if (tempAlarm == 0) {
            toggleButton.setChecked(false);
        } else {
            toggleButton.setChecked(true);
        }
        // The chart caption follows the unit; any other flag value keeps the previous caption.
        if (unitflag == 0) {
            tempUnitTxt.setText(getString(R.string.tempeature_trend_C));
        } else if (unitflag == 1) {
            tempUnitTxt.setText(getString(R.string.tempeature_trend_F));
        }
        maxTempeatureTxt.setText(String.format("%.1f", tempHigh));
        minTempeatureTxt.setText(String.format("%.1f", tempLow));
    }
    /**********************初始化界面 end*********************************************/

    /**********************初始化控件事件 start********************************************/
    private void initClick() {
        // The toggle only mirrors coil 46, so user taps are disabled.
        toggleButton.setClickable(false);
        temperatureAlarmSetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, TemperatureSetActivity.class);
                // Started for a result so that onActivityResult can rebuild the page with the new
                // limits.
                startActivityForResult(intent,Constants.SET_TEMP);
            }
        });
    }

    //报警温度设置返回后刷新界面
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the SET_TEMP request code triggers the same rebuild sequence as
        // the page becoming visible.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constants.SET_TEMP:
                    if (type.equals("B8")) {
                        notShowTxt.setVisibility(View.VISIBLE);
                        showLayout.setVisibility(View.GONE);
                    } else {
                        notShowTxt.setVisibility(View.GONE);
                        showLayout.setVisibility(View.VISIBLE);
                        unitflag = spUtil.getInt("sp_temperature_dismode" + sn, 0);
                        initUIData();
                        initData();
                        initView();
                        initClick();
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Set by the chart tap before the reads are queued; 1 triggers a redraw, and 0 does nothing.
     */
    int funcCode;
    @Override
    public void dataOperate() {
        if (funcCode == 1) {
            updateTempChart();
        }else if(funcCode == 0){

        }
        // The waiting dialog is closed after the reply whatever funcCode was.
        if (dialogWaiting.isShowing())
            dialogWaiting.dismiss();
    }

    @Override
    public void errorOperate(int errorCode) {
        if (dialogWaiting.isShowing())
            dialogWaiting.dismiss();
        // Error code 6 has its own message. Any other code is inserted into the generic
        // communication-failure text.
        if (errorCode == 6) {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_request), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, String.format(getResources().getString(R.string.toa_net_communication_failed), errorCode), Toast.LENGTH_SHORT).show();
        }
    }

    /******************点击控件回调 start*****************/
    @Override
    public void onClick(View v) {

    }
    /******************点击控件回调 end******************/

    /******************摄氏度和华氏度转换start******************/
    //摄氏度转华氏度
    public float temp_C2F(float t){
        // For example, 25 °C gives 9 * 25 / 5 + 32 = 77 °F.
        return 9 * t/5 + 32;
    }
    //华氏度转摄氏度
    public float temp_F2C(float t){
        // Inverse of temp_C2F: 77 °F gives 5 * (77 - 32) / 9 = 25 °C.
        return 5 * (t - 32)/9;
    }
    /******************摄氏度和华氏度转换end******************/
}
