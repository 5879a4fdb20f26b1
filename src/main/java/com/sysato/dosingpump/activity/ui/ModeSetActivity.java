/*
 * Edits the schedule of one dosing-pump channel through a shared Modbus command cache and a shared
 * communication link. On creation it builds the views for the stored mode, shows the cached
 * registers, and queues reads of the channel's coils and holding registers. When a batch finishes,
 * dataOperate rebuilds the views from the refreshed cache. Child screens hand back volume, dose
 * count, run mode, weekdays and plan results through onActivityResult, which updates on-screen
 * text and a few fields. Saving copies these into the cached registers and coils, queues writes
 * and, on success, posts an event and closes; funcCode records whether the last batch was a read
 * or a write.
 */
package com.sysato.dosingpump.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.comman.Constants;
import com.sysato.dosingpump.comman.MessageEvent;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.util.SharePreferenceUtil;
import com.sysato.dosingpump.view.scrollpick.TimePicker;
import com.sysato.dosingpump.view.scrollpick.WheelView;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives batch results through CommandBackOperate; every read or write batch sets
 * command.operate to this instance before starting the link.
 */
public class ModeSetActivity extends BaseActivity implements CommandBackOperate {

    ImageView imgToleft, headState;
    TextView headTxtleft, modeSetHintTxt, headTitle, starttimeTxt, stoptimeTxt;
    LinearLayout dayValueLayout, workTimeLayout, customizePlanLayout, weekSelectLayout, workModeLayout, starttimeLayout, stoptimeLayout;
    View volumeLine, workModeLine, starttimeLine, stoptimeLine;
    ToggleButton toggleBtn;
    TextView dayValueTxt, workTimeTxt, workModeTxt, customizePlanNum, weekSelectTxt;
    ImageView arrowAddvolume;
    Button btnSave;
    SharePreferenceUtil spUtil = null;
    /**
     * Mode as last stored for this serial number: 0 shows the start/stop window and the daily dose
     * count, 1 shows the custom-plan row, and -1 (nothing stored) matches neither branch in
     * initView, so the layout's own visibility stays.
     */
    int auto_mode = -1;
    Context mContext;
    ModbusCommand command = null;
    Communication comm = null;
    DialogWaiting dialogWaiting = null;
    String pumpName;
    /**
     * Channel index from the intent; every register and coil address below is offset by it, e.g.
     * position 2 uses the on/off coil 30 and the dose-volume words 23 and 24.
     */
    int position;
    /**
     * Loaded from registers 2+position (run mode), 32+position (doses per day) and 10+position
     * (weekday bit mask, bit 0 for day 1).
     */
    int chanOnOff, runMode, doseTimes, weekDay;
    DecimalFormat decimalFormat;
    float doseVolume = 0;
    String[] runModeDays, weekDays;
    float customizeVolume = 0;
    int planCount;
    /**
     * Shared list behind whichever picker was opened last; onActivityResult looks the returned
     * index up in it, so it must not be rebuilt between launching a picker and reading its result.
     */
    List<Map<String, String>> mSelectList = new ArrayList<>();
    /**
     * Hours of the auto-mode window; start minutes are always written as 0 and stop minutes as 59,
     * so the window covers whole hours.
     */
    int starthour,startminute,stophour,stopminute;
    String sn;
    /**
     * 1 after readData and 2 after writeData; dataOperate and errorOperate branch on it to redraw
     * or to report and close.
     */
    int funcCode;
    String weekShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_set);
        mContext = this;
        spUtil = new SharePreferenceUtil(mContext, "ksp_f04a_plus");
        pumpName = getIntent().getStringExtra("channel_name");
        position = getIntent().getIntExtra("position", 0);
        sn = spUtil.getString("serial_number", "");
        // Must be read before initView, which picks the visible rows by this value.
        auto_mode = spUtil.getInt("auto_custom" + sn, -1);
        dialogWaiting = new DialogWaiting(mContext, R.style.dialog_wating_style);

        runModeDays = new String[]{getString(R.string.every_day), getString(R.string.every_two_day)
                , getString(R.string.every_three_day), getString(R.string.every_week)};//"七天一次"
        weekDays = new String[]{getString(R.string.cb_auto_monday), getString(R.string.cb_auto_tuesday)
                , getString(R.string.cb_auto_wednesday), getString(R.string.cb_auto_thursday)
                , getString(R.string.cb_auto_friday), getString(R.string.cb_auto_saturday)
                , getString(R.string.cb_auto_sunday)};

        // initView must run first: it creates decimalFormat and the views and fetches command and
        // comm, all used by initData and readData. initData shows the cached registers at once;
        // initClick then queues a fresh read whose result redraws the screen.
        initView();
        initData();
        initClick();
    }

    private void initData() {
        new DecimalFormat(".0");

        // The dose volume is a float split over two 16-bit registers, high word at 19+position*2
        // and low word at 20+position*2; e.g. high 0x4120 and low 0 give the bits 0x41200000,
        // which is 10.0f.
        doseVolume = Float.intBitsToFloat(command.valueHold[20 + position * 2] + (command.valueHold[19 + position * 2] << 16));

            // The same value is taken through BigDecimal's plain text, logged, and parsed back
            // into doseVolume.
            BigDecimal big = new BigDecimal(Float.intBitsToFloat(command.valueHold[20 + position * 2] + (command.valueHold[19 + position * 2] << 16)));
        Log.i("rock","doseVolume1:"+command.valueHold[20 + position * 2]+(command.valueHold[19 + position * 2] << 16));
        Log.i("rock","doseVolume2:"+big.toPlainString());

                doseVolume = Float.parseFloat(big.toPlainString());
                // The high byte of register 148+position is the custom plan count; e.g. 0x0301
                // gives 3 plans.
                planCount = command.valueHold[148 + position] >>8;
        customizeVolume = 0;
                Log.i("rock","自定义计划数："+planCount);
                // The custom daily total sums one register per plan, starting at offset 24 of the
                // channel's 48-register plan block (199+position*48); with 3 plans holding 5, 10
                // and 15 it shows 30.0ml.
                for(int i=0;i<planCount;i++){
                    customizeVolume = customizeVolume + (float)command.valueHold[199 + position*48+i];
                }
                runMode = command.valueHold[2 + position];
                doseTimes = command.valueHold[32 + position];
                weekDay = command.valueHold[10 + position];

                if (auto_mode == 0) {
                    Log.i("ROCK","initDatastarthour:"+command.valueHold[165+position]+",stophour:"+command.valueHold[166+position]+",WORKTIME:"+command.valueHold[32+position]);

                    dayValueTxt.setText(decimalFormat.format(doseVolume) + "ml");
                    workTimeTxt.setText(doseTimes + "");
                    // Each window register packs the hour in its high byte and the minute in its
                    // low byte, e.g. 0x143b is 20:59; the text always shows :00 for start and :59
                    // for stop, whatever minute the register holds.
                    starthour = command.valueHold[165+position*2] >>8 & 0xff;
                    startminute = command.valueHold[165+position*2] & 0xff;
                    stophour = command.valueHold[166+position*2] >>8 & 0xff;
                    stopminute = command.valueHold[166+position*2] & 0xff;

                    String starthourstr = starthour >=10 ? starthour+"" : "0"+starthour;
                    starttimeTxt.setText( starthourstr + ":00");
                    String stophourstr = stophour >=10 ? stophour+"" : "0"+stophour;
                    stoptimeTxt.setText( stophourstr + ":59");

                } else if (auto_mode == 1) {
                    dayValueTxt.setText(decimalFormat.format(customizeVolume) + "ml");
                    customizePlanNum.setText( "" + planCount);
                }

                // runMode 1 to 4 picks an entry of runModeDays; any other value leaves the mode
                // text unchanged. Only 4, the weekly mode, shows the weekday row.
                if (runModeDays.length >= runMode && runMode > 0) {
                    workModeTxt.setText("" + runModeDays[runMode - 1]);

                    if (runMode == 4)
                        weekSelectLayout.setVisibility(View.VISIBLE);
                    else weekSelectLayout.setVisibility(View.GONE);
                }
                // Bit i of weekDay marks day i+1; e.g. weekDay 5 (binary 101) shows "1/3/",
                // trailing slash kept, and 0 shows an empty string.
                StringBuffer sb = new StringBuffer();
                for(int i=0; i<7 ;i++){
                    int dayBit = 1<<i;
                    if((weekDay & dayBit)>0){
                        if(i==0){
                            sb.append("1/");
                        }else if(i==1){
                            sb.append("2/");
                        }else if(i==2){
                            sb.append("3/");
                        }else if(i==3){
                            sb.append("4/");
                        }else if(i==4){
                            sb.append("5/");
                        }else if(i == 5){
                            sb.append("6/");
                        }
                        else if(i == 6){
                            sb.append("7/");
                        }
                    }
                }
                weekShow = sb.toString();
                weekSelectTxt.setText("" + weekShow);
                // Coil 28+position is the channel switch; values other than 0 or 1 leave the
                // toggle as it is.
                chanOnOff=command.valueCoil[28+position];
                if (chanOnOff == 0) {
                    toggleBtn.setChecked(false);
                } else if (chanOnOff == 1) {
                    toggleBtn.setChecked(true);
                }


    }

    private void initClick() {
        // The read is queued before the listeners are set; its result comes back through
        // dataOperate, which runs initView and initData again.
        readData();

        dayValueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SelectEditActivity.class);
                intent.putExtra("select_title", getString(R.string.day_add_volume));
                intent.putExtra("nickname", pumpName);
                intent.putExtra("number_signed", true);
                // Only the number is passed on, with a point for a locale's decimal comma; text
                // without "ml" is sent as an empty string.
                intent.putExtra("day_value", dayValueTxt.getText().toString().contains("ml") ? dayValueTxt.getText().toString().replace("ml", "").replace(",", ".") : "");
                intent.putExtra("num", 1);
                intent.putExtra("only_time", 1);
                // The dose count is passed along only in auto mode, the only mode where the count
                // row is shown.
                if (auto_mode == 0) {
                    intent.putExtra("work_num", Integer.parseInt(workTimeTxt.getText().toString().trim() + ""));
                    Log.i("ROCK","WORK_NUM:"+Integer.parseInt(workTimeTxt.getText().toString().trim() + ""));
                }
                startActivityForResult(intent, Constants.DAY_ADD_VOLUME);
            }
        });

        starttimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start choices run in whole hours from 00:00 to 23:00, opening at the current
                // time of day.
                TimePicker picker = new TimePicker(ModeSetActivity.this, 5);
                picker.setRangeStart(0, 0);//00:00
                picker.setRangeEnd(23, 0);//23:00
                picker.setSelectedItem(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE));
                picker.setTopLineHeight(2);
                picker.setTopLineColor(0xFF33B5E5);
                picker.setAnimationStyle(R.style.main_menu_animstyle);
                picker.setTopLineVisible(true);
                picker.setLineVisible(true);
                picker.setTitleTextColor(0xFF999999);
                picker.setTitleTextSize(16);
                picker.setCancelTextColor(0xFF33B5E5);
                picker.setCancelTextSize(16);
                picker.setSubmitTextColor(0xFF33B5E5);
                picker.setSubmitTextSize(16);
                WheelView.LineConfig config = new WheelView.LineConfig();
                config.setColor(0xFFEE0000);//线颜色
                picker.setOnTimePickListener(new TimePicker.OnTimePickListener() {
                    @Override
                    public void onTimePicked(String hour, String minute) {
                        // Only the hour is kept. It is compared with the hour in the stop text and
                        // a later start is refused with a toast. An accepted start resets the dose
                        // count to 1, which divides any window, since the old count may not divide
                        // the new length.
                        int start = Integer.parseInt(hour);
                        Integer.parseInt(minute);
                        String stoptime = stoptimeTxt.getText().toString();
                        if(stoptime != null && Integer.parseInt(stoptime.split(":")[0]) < start){
                            Toast.makeText(mContext, getString(R.string.start_timerange_larger_stop_timerange),Toast.LENGTH_SHORT).show();
                        }else{
                            String starttime  = start < 10 ? "0"+start+":00" : start+":00";
                            starthour = start;
                            startminute = 0;

                            starttimeTxt.setText(starttime);
                            workTimeTxt.setText("1");
                        }
                    }
                });
                picker.show();
            }
        });

        stoptimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop choices run from 00:59 to 23:59, so a stop hour always ends at minute 59.
                TimePicker picker = new TimePicker(ModeSetActivity.this, 5);
                picker.setRangeStart(0, 59);//00:59
                picker.setRangeEnd(23, 59);//23:59
                picker.setSelectedItem(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE));
                picker.setTopLineHeight(2);
                picker.setTopLineColor(0xFF33B5E5);
                picker.setAnimationStyle(R.style.main_menu_animstyle);
                picker.setTopLineVisible(true);
                picker.setLineVisible(true);
                picker.setTitleTextColor(0xFF999999);
                picker.setTitleTextSize(16);
                picker.setCancelTextColor(0xFF33B5E5);
                picker.setCancelTextSize(16);
                picker.setSubmitTextColor(0xFF33B5E5);
                picker.setSubmitTextSize(16);

                WheelView.LineConfig config = new WheelView.LineConfig();
                config.setColor(0xFFEE0000);//线颜色
                picker.setOnTimePickListener(new TimePicker.OnTimePickListener() {
                    @Override
                    public void onTimePicked(String hour, String minute) {
                        // A stop hour before the shown start hour is refused; equal hours are
                        // accepted and give a one-hour window such as 08:00 to 08:59, and the dose
                        // count is reset to 1 as for the start.
                        int stop = Integer.parseInt(hour);
                        Integer.parseInt(minute);
                        String starttime = starttimeTxt.getText().toString();
                        if(starttime != null && Integer.parseInt(starttime.split(":")[0]) > stop){
                            Toast.makeText(mContext, getString(R.string.start_timerange_larger_stop_timerange),Toast.LENGTH_SHORT).show();
                        }else{
                            String stoptime = stop < 10 ? "0"+stop+":59" : stop+":59";
                            stophour = stop;
                            stopminute = 59;

                            stoptimeTxt.setText(stoptime);
                            workTimeTxt.setText("1");
                        }
                    }
                });
                picker.show();
            }
        });

        workTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers each dose count j from 1 to stophour+1 that divides the window length in
                // hours; e.g. 08:00 to 13:59 is 6 hours and offers 1, 2, 3 and 6 with select_value
                // 0 to 3. If the stop hour is before the start hour, the list stays empty.
                mSelectList.removeAll(mSelectList);
                int workTimeNums = stophour+1;
                int i=0;
                for(int j=1;j<=workTimeNums;j++){
                    int times = (stophour-starthour+1)%j;
                    if(times == 0 && stophour>=starthour){
                        Map<String, String> listMap = new HashMap<>();
                        listMap.put("select_name", j+"");//XX次/天  XX/day
                        listMap.put("select_value", i+"");
                        mSelectList.add(listMap);
                        i++;
                    }
                }
                Intent intent = new Intent(mContext, SelectTextActivity.class);
                intent.putExtra("select_list", (Serializable) mSelectList);
                intent.putExtra("select_title", getString(R.string.tv_dose_times));
                intent.putExtra("nickname", pumpName);
                intent.putExtra("only_time", 2);
                // The current volume goes along with "ml" dropped and a decimal comma turned into
                // a point.
                String dayvalue = dayValueTxt.getText().toString();
                if (dayvalue.contains("ml")) {
                    dayvalue = dayvalue.replace("ml", "").replace(",", ".");
                }
                intent.putExtra("day_value", dayvalue);
                startActivityForResult(intent, Constants.SET_RUN_COUNT);
            }
        });

        workModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // select_value i stands for run mode i+1; onActivityResult keeps only the name,
                // and writeData matches that name to find the number again.
                mSelectList.removeAll(mSelectList);
                for (int i = 0; i < runModeDays.length; i++) {
                    Map<String, String> listMap = new HashMap<>();
                    listMap.put("select_value", i + "");
                    listMap.put("select_name", runModeDays[i]);
                    mSelectList.add(listMap);
                }
                Intent intent = new Intent(mContext, SelectTextActivity.class);
                intent.putExtra("select_list", (Serializable) mSelectList);
                intent.putExtra("select_title", getString(R.string.tv_run_mode));
                intent.putExtra("only_time", 1);
                startActivityForResult(intent, Constants.RUN_MODE_SELECT_SET);
            }
        });

        // The plan screen gets the channel index and returns the plan count and the new daily
        // total.
        customizePlanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SetPlanListActivity.class);
                intent.putExtra("nickname", pumpName);
                intent.putExtra("position", position);
                startActivityForResult(intent, Constants.SET_PLAN_LIST);
            }
        });

        weekSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choices are indexed 0 for the first day to 6 for the last, the same order
                // onActivityResult turns into bits 0 to 6 of weekDay.
                mSelectList.removeAll(mSelectList);
                for (int i = 0; i < weekDays.length; i++) {
                    Map<String, String> listMap = new HashMap<>();
                    listMap.put("select_value", i + "");
                    listMap.put("select_name", weekDays[i]);
                    mSelectList.add(listMap);
                }
                Intent intent = new Intent(mContext, MultiselectTextActivity.class);
                intent.putExtra("select_title", getString(R.string.week_select));
                intent.putExtra("select_list", (Serializable) mSelectList);
                startActivityForResult(intent, Constants.SET_WEEK_SELECT);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In auto mode the window is checked in minutes from midnight; e.g. 08:00 is 480
                // and 07:59 is 479, so that pair is refused. Outside auto mode no check runs.
                if (auto_mode == 0){
                    if(starttimeTxt.getText().toString() == null || starttimeTxt.getText().toString().equals("")){
                        Toast.makeText(mContext, getString(R.string.start_timerange_is_null),Toast.LENGTH_SHORT).show();
                        return;
                    }else  if(stoptimeTxt.getText().toString() == null || stoptimeTxt.getText().toString().equals("")){
                        Toast.makeText(mContext, getString(R.string.stop_timerange_is_null),Toast.LENGTH_SHORT).show();
                        return;
                    }else if((starthour*60+startminute) > (stophour*60+stopminute)){
                        Toast.makeText(mContext, getString(R.string.start_timerange_larger_stop_timerange),Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                writeData();
            }
        });
    }


    private void writeData() {
        // While the device cannot be written nothing is queued and the cached registers are left
        // as they are.
        if (!command.canWrite) return;//设备离线状态
        dialogWaiting.show();
        dialogWaiting.dissmissDialog(10000);

        if (toggleBtn.isChecked()) {
            command.valueCoil[28+position] = 1;
        }else{
            command.valueCoil[28+position] = 0;
        }

        // Run mode is stored as 1 plus the index of the text in runModeDays; if the text matches
        // none, the register keeps its value.
        for (int i = 0; i < runModeDays.length; i++) {
            if (workModeTxt.getText().toString().trim().equals(runModeDays[i])) {
                command.valueHold[2+position] = (i + 1);
            }
        }

        if (auto_mode == 0) {
            command.valueHold[32+position] = Integer.parseInt(workTimeTxt.getText().toString().trim() + "");
            Log.i("ROCK","starthour:"+starthour+",stophour:"+stophour+",WORKTIME:"+Integer.parseInt(workTimeTxt.getText().toString().trim() + ""));
            Log.i("ROCK","starthour:"+command.valueHold[165+position*2]+",stophour:"+command.valueHold[166+position*2]+",WORKTIME:"+command.valueHold[32+position]);

            // The text may carry a decimal comma, e.g. "12,5ml" becomes 12.5; text with neither a
            // comma nor "ml" leaves doseVolume as loaded.
            if (dayValueTxt.getText().toString().indexOf(",") != -1) {
                String begin = dayValueTxt.getText().toString().replace("ml", "");
                doseVolume = Float.parseFloat(begin.split(",")[0] + "." + begin.split(",")[1]);

            } else {
                if (dayValueTxt.getText().toString().contains("ml")) {
                    doseVolume = Float.parseFloat(dayValueTxt.getText().toString().replace("ml", ""));
                }
            }
            // The float is split back the way initData joined it: high 16 bits to 19+position*2,
            // low 16 bits to 20+position*2.
            command.valueHold[19+position*2] =Float.floatToIntBits(doseVolume) >> 16;
            command.valueHold[20+position*2] =Float.floatToIntBits(doseVolume) & 0xffff;
            // Start is stored as hour<<8 with minute 0 and stop as hour<<8 | 0x3b (59); e.g. 20:59
            // is stored as 5179.
            command.valueHold[165+position*2] = starthour << 8 | 0x00;
            command.valueHold[166+position*2] = stophour << 8 | 0x3b;
        }
        // Written in every mode; it holds the value loaded from the device or the last weekday
        // pick.
        command.valueHold[10 + position] = weekDay;
        command.valueCoil[33] = 1;
        command.valueCoil[34] = 1;
        // Tells dataOperate to report success and close once the queued writes finish.
        funcCode = 2;
                        /*write*/
        String taskId1 = String.format("%d %d %d %d", 1, 16, 2 + position, 9);//模式设置
        // In each task string the second number is the Modbus function code (16 writes registers,
        // 6 a single register, 15 coils), followed by the start address and, where present, the
        // count. Registers 2+position through 10+position, nine in all, cover both run mode and
        // weekday.
        command.addCommand(taskId1);
        // Registers 19 to 35 hold the dose-volume pairs for channels 0 to 3 (19 to 26) and the
        // dose counts (32 to 35), so this one write carries the channel's volume and count.
        String taskId2 = String.format("%d %d %d %d", 1, 16, 19, 17);
        command.addCommand(taskId2);

        // Register 148+position goes back from the cache, plan count in its high byte.
        String taskId7 = String.format("%d %d %d", 1, 6, 148+position);
        command.addCommand(taskId7);

        // outside auto mode the previous command is queued a second time
        String taskId3 = taskId7;
        // In auto mode the channel's two window registers at 165+position*2 are written in that
        // slot.
        if (auto_mode == 0) {
            taskId3 = String.format("%d %d %d %d", 1, 16, 165+position*2, 2);
        }
        command.addCommand(taskId3);

        // These three writes send the channel's 48 plan registers starting at 175+position*48, in
        // the same chunks that readData reads.
        String taskId4 = String.format("%d %d %d %d", 1, 16, 175+position*48, 22);
        command.addCommand(taskId4);

        String taskId6 = String.format("%d %d %d %d", 1, 16, 197+position*48, 22);
        command.addCommand(taskId6);

        String taskId5 = String.format("%d %d %d %d", 1, 16, 219+position*48, 4);
        command.addCommand(taskId5);

        // Carries the toggle state copied into coil 28+position above.
        String taskId8 = String.format("%d %d %d %d", 1, 15, 28+position, 1);
        command.addCommand(taskId8);

        String taskId9 = String.format("%d %d %d %d", 1, 15, 33, 2);//设置立即生效
        // Coils 33 and 34, both set to 1 above, are written last, after all register writes and
        // the channel switch.
        command.addCommand(taskId9);
        // command.operate must point here before startWrite so the batch result reaches
        // dataOperate or errorOperate.
        command.operate = this;
        comm.startWrite();

    }


    /**
     * Reads back the addresses the save writes, plus registers 80+position and 165 to 174;
     * function 1 reads coils and 3 reads holding registers. funcCode 1 makes dataOperate redraw
     * instead of closing.
     */
    private void readData() {
        if (!command.canWrite) return;//设备离线状态
        dialogWaiting.show();
        dialogWaiting.dissmissDialog(10000);
        funcCode = 1;   //读功能码
                        /*read*/
        String cmd1 = String.format("%d %d %d %d", 1, 1, position+28, 1); //on_off
        command.addCommand(cmd1);
        String cmd2 = String.format("%d %d %d %d", 1, 3, position+2, 9); //模式
        command.addCommand(cmd2);
        String cmd3 = String.format("%d %d %d %d", 1, 3, 19, 17);
        command.addCommand(cmd3);
        String cmd4 = String.format("%d %d %d %d", 1, 3, 80+position, 1);
        command.addCommand(cmd4);
        String cmd5 = String.format("%d %d %d %d", 1, 3, 148+position, 1);//自定义计划数
        command.addCommand(cmd5);
        String cmd6 = String.format("%d %d %d %d", 1, 3, 165, 10);
        command.addCommand(cmd6);
        String cmd7 = String.format("%d %d %d %d", 1, 3, 175+position*48, 22);
        command.addCommand(cmd7);
        String cmd8 = String.format("%d %d %d %d", 1, 3, 197+position*48, 22);
        command.addCommand(cmd8);
        String cmd9 = String.format("%d %d %d %d", 1, 3, 219+position*48, 4);
        command.addCommand(cmd9);
        command.operate = this;
        comm.startWrite();

    }

    private void initView() {
        // "0.0" keeps one decimal and uses the default locale's separator, which is why the volume
        // text is later turned from a comma back into a point.
        decimalFormat = new DecimalFormat("0.0");

        imgToleft = (ImageView) findViewById(R.id.head_turn_left);
        headTxtleft = (TextView) findViewById(R.id.device_list);
        headTitle = (TextView) findViewById(R.id.title);
        headState = (ImageView) findViewById(R.id.device_state);

        dayValueLayout = (LinearLayout) findViewById(R.id.day_add_volume_layout);
        workTimeLayout = (LinearLayout) findViewById(R.id.work_time_layout);
        workModeLayout = (LinearLayout) findViewById(R.id.work_mode_layout);
        customizePlanLayout = (LinearLayout) findViewById(R.id.customize_plan_layout);
        weekSelectLayout = (LinearLayout) findViewById(R.id.week_select_layout);
        toggleBtn = (ToggleButton) findViewById(R.id.toggleBtn);
        dayValueTxt = (TextView) findViewById(R.id.day_add_volume);
        workTimeTxt = (TextView) findViewById(R.id.work_time);
        workModeTxt = (TextView) findViewById(R.id.work_mode);
        customizePlanNum = (TextView) findViewById(R.id.customize_plan_num);
        weekSelectTxt = (TextView) findViewById(R.id.week_select);
        btnSave = (Button) findViewById(R.id.btnSave);
        modeSetHintTxt = (TextView) findViewById(R.id.mode_set_hint_txt);
        arrowAddvolume = (ImageView) findViewById(R.id.arrow_addvolume);
        volumeLine = findViewById(R.id.day_add_volum_line);
        workModeLine = findViewById(R.id.work_mode_line);
        starttimeLayout = (LinearLayout)findViewById(R.id.start_timerange_layout);
        stoptimeLayout = (LinearLayout) findViewById(R.id.stop_timerange_layout);
        starttimeTxt = (TextView)findViewById(R.id.start_time_txt);
        stoptimeTxt = (TextView)findViewById(R.id.stop_time_txt);
        starttimeLine = findViewById(R.id.start_timeragne_line);
        stoptimeLine = findViewById(R.id.stop_timerange_line);


        headTitle.setText(pumpName);

        // Mode 0 shows the time-window rows, the dose-count row and the volume arrow, and hides
        // the plan row.
        if (auto_mode == 0) {
            headTxtleft.setText(getString(R.string.back));//《返回
            modeSetHintTxt.setText(getString(R.string.auto_mode_set_hint));//自动模式设置说明
            workTimeLayout.setVisibility(View.VISIBLE);
            customizePlanLayout.setVisibility(View.GONE);
            arrowAddvolume.setVisibility(View.VISIBLE);
            volumeLine.setVisibility(View.VISIBLE);
            workModeLine.setVisibility(View.GONE);
            starttimeLayout.setVisibility(View.VISIBLE);
            stoptimeLayout.setVisibility(View.VISIBLE);
            starttimeLine.setVisibility(View.VISIBLE);
            stoptimeLine.setVisibility(View.VISIBLE);
        } else if (auto_mode == 1) {
            headTxtleft.setText(getString(R.string.back));//《返回
            modeSetHintTxt.setText(getString(R.string.program_mode_set_hint));//自定义计划编程模式说明
            workTimeLayout.setVisibility(View.GONE);
            customizePlanLayout.setVisibility(View.VISIBLE);
            arrowAddvolume.setVisibility(View.GONE);
            dayValueLayout.setClickable(false);
            volumeLine.setVisibility(View.GONE);
            workModeLine.setVisibility(View.VISIBLE);
            starttimeLayout.setVisibility(View.GONE);
            stoptimeLayout.setVisibility(View.GONE);
            starttimeLine.setVisibility(View.GONE);
            stoptimeLine.setVisibility(View.GONE);
        }

        // Both are shared instances; setCallBack replaces whatever callback was set before, and
        // onDestroy clears it.
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();
        comm.setCallBack(new Communication.RequestNetCallBack() {
            @Override
            public void success(Object result) {

            }

            @Override
            public void fail(String failMessage) {

            }

            @Override
            public void connectState(final boolean connect) {
                // Any connection change ends the waiting dialog; the status icon change is posted
                // to the UI thread.
                if (dialogWaiting.isShowing()) {
                    dialogWaiting.dismiss();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!connect) {
                            headState.setImageResource(R.drawable.device_offline);
                        } else {
                            headState.setImageResource(R.drawable.device_online);
                        }
                    }
                });

            }
        });

        // Both header back controls act like the system back key.
        imgToleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        headTxtleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Runs when a queued batch completes. The mode is refreshed from the low byte of register 148
     * and stored under the serial number before the views are rebuilt, so initView picks rows for
     * the device's current mode; e.g. 0x0301 gives mode 1.
     */
    @Override
    public void dataOperate() {
        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }
        auto_mode = command.valueHold[148]&0xff;
        spUtil.putInt("auto_custom" + sn, auto_mode);
        if (funcCode == 1) {
            initView();
            initData();
            headState.setImageResource(R.drawable.device_online);
        }else  if (funcCode == 2) {
            // After a write, the "ok" event goes to EventBus subscribers before this screen
            // closes.
            EventBus.getDefault().post(new MessageEvent("ok"));

            Toast.makeText(mContext, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
            ModeSetActivity.this.finish();
        }
    }

    /**
     * A failed read only shows the offline icon; a failed write shows a toast and the screen stays
     * open, so Save can be pressed again.
     */
    @Override
    public void errorOperate(int errFlag) {
        if (funcCode == 1) {
            headState.setImageResource(R.drawable.device_offline);
        }else if (funcCode == 2) {
            Toast.makeText(mContext, getString(R.string.set_failed), Toast.LENGTH_SHORT).show();
        }
        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored and leave every field unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constants.DAY_ADD_VOLUME:
                    String dayValue = data.getStringExtra("select_result_edittext");
                    dayValueTxt.setText(dayValue+"ml");
                    break;

                case Constants.SET_RUN_COUNT:
                    // The index selects from mSelectList as built by the dose-count click, whose
                    // names are the counts themselves.
                    int select_pos1 = data.getIntExtra("select_result", 0);
                    String numvalue = mSelectList.get(select_pos1).get("select_name");
                    workTimeTxt.setText(""+numvalue);
                    break;

                case Constants.RUN_MODE_SELECT_SET:
                    int select_pos_modetime = data.getIntExtra("select_result", 0);
                    String runMode = mSelectList.get(select_pos_modetime).get("select_name");
                    // Index 3 of runModeDays is the weekly mode, the only one that shows the
                    // weekday row.
                    if (runMode.equals(runModeDays[3])) {
                        weekSelectLayout.setVisibility(View.VISIBLE);
                    } else weekSelectLayout.setVisibility(View.GONE);
                    workModeTxt.setText(runMode);
                    break;

                case Constants.SET_WEEK_SELECT:
                    // Flags are prepended into a binary string so the first day becomes bit 0;
                    // e.g. [1,0,1,0,0,0,0] builds "0000101", a leading 0 is added, and weekDay
                    // becomes 5 with text "1/3/". The leading 0 keeps the string parseable when
                    // the list is empty, giving 0.
                    ArrayList<Integer> selectList = data.getIntegerArrayListExtra("select_result_list");
                    String weekStr = "";
                    String weekChar = "";

                    for(int i=0; i<selectList.size();i++){
                        if(selectList.get(i) == 1){
                            weekStr = weekStr + (i+1)+ "/";
                            weekChar = "1"+ weekChar;
                        }else{
                            weekChar = "0"+weekChar;
                        }
                    }
                    weekChar = "0"+weekChar;
                    weekDay =Integer.valueOf(weekChar,2);
                    weekSelectTxt.setText(weekStr);
                    break;

                case Constants.SET_PLAN_LIST:
                    // The plan screen returns its plan count and the new daily total, shown with
                    // "ml" appended.
                    int size = data.getIntExtra("plan_size", 0);
                    String dayv = data.getStringExtra("day_value");

                    customizePlanNum.setText("" + size);
                    dayValueTxt.setText(dayv+"ml");
                    break;
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared link lets go of this finished screen's callback; no late link change reaches it.
        comm.setCallBack(null);
    }

}
