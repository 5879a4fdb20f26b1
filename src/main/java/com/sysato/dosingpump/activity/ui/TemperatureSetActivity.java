/*
 * Edits the temperature alarm: an enable coil, a calibration offset, and low and high limits held
 * in holding registers, plus a Celsius or Fahrenheit display choice kept in shared preferences per
 * serial number. Register values are decoded from the cached ModbusCommand arrays as
 * Celsius*10+500 and converted for display; no read request is sent from this screen. Save
 * converts the edited values back to Celsius, encodes them into the arrays, queues four write
 * commands and starts the transfer. When the device confirms, dataOperate stores the unit choice
 * and closes with RESULT_OK; errors only show a toast.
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
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 温度设定界面
 */
public class TemperatureSetActivity extends BaseActivity implements CommandBackOperate {
    Context mContext;
    ImageView imgToleft;
    TextView headTxtleft;
    TextView headTitle;
    ImageView headState;
    ToggleButton toggleButton;
    LinearLayout displayUnitLayout;
    LinearLayout maxTempLayout;
    LinearLayout minTempLayout;
    LinearLayout calibrationValueLayout;
    TextView displayUnitTxt;//显示单位
    TextView maxTempTxt;//最高温度设定
    TextView minTempTxt;//最低温度设定
    TextView calibrationValueTxt;//校准数值设定
    String sn;
    String unit;//显示单位
    String tunit;//温度单位
    String[] units;
    float tempCali;//校准值
    float tempLow;//最低温度设定
    float tempHigh;//最高温度设定
    /**
     * Cached copy of coil 46; 1 means the alarm toggle is on.
     */
    int tempAlarm;
    Button btnSave;
    /**
     * Option list for the unit picker, reused on each tap and cleared before each fill.
     */
    List<Map<String, String>> mSelectList = new ArrayList<Map<String, String>>();
    ModbusCommand command = null;
    Communication comm = null;
    DialogWaiting dialogWaiting = null;
    DecimalFormat decimalFormat = new DecimalFormat("0.0");
    SharePreferenceUtil spUtil = null;
    /**
     * Set to 1 by save, and dataOperate acts only when it is 1.
     */
    int funcCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temperature_set);
        mContext = this;
        dialogWaiting = new DialogWaiting(mContext,R.style.dialog_wating_style);
        spUtil = new SharePreferenceUtil(mContext, "ksp_f04a_plus");
        sn = spUtil.getString("serial_number", "");
        // initView sets unit, which initData needs to choose the symbol and the conversion, so the
        // order matters.
        initView();
        initData();
        initClick();
    }

    private void initView() {
        imgToleft = (ImageView) findViewById(R.id.head_turn_left);
        headTxtleft = (TextView) findViewById(R.id.device_list);
        headTitle = (TextView) findViewById(R.id.title);
        headState = (ImageView) findViewById(R.id.device_state);
        toggleButton = (ToggleButton)findViewById(R.id.toggleBtn);
        displayUnitLayout = (LinearLayout) findViewById(R.id.display_unit_layout);
        maxTempLayout = (LinearLayout) findViewById(R.id.max_temp_layout);
        minTempLayout = (LinearLayout) findViewById(R.id.min_temp_layout);
        calibrationValueLayout = (LinearLayout) findViewById(R.id.calibration_value_layout);
        displayUnitTxt = (TextView) findViewById(R.id.display_unit_txt);
        maxTempTxt = (TextView) findViewById(R.id.max_temp_txt);
        minTempTxt = (TextView) findViewById(R.id.min_temp_txt);
        calibrationValueTxt = (TextView) findViewById(R.id.calibration_time_txt);
        btnSave = (Button)findViewById(R.id.btnSave);

        headTitle.setText(getString(R.string.temp_alarm));
        headTxtleft.setVisibility(View.GONE);
        headState.setVisibility(View.GONE);

        units = new String[]{getString(R.string.degrees_celsius), getString(R.string.fahrenheit_unit)};
        // A stored 0 picks Celsius and 1 picks Fahrenheit. These indices match units and the
        // select_value entries offered in the unit picker.
        if (spUtil.getInt("sp_temperature_dismode" + sn,0)==0) {
            unit = units[0];
        } else if (spUtil.getInt("sp_temperature_dismode" + sn,0)==1) {
            unit = units[1];
        }
        displayUnitTxt.setText(unit);
    }

    private void initData() {
        if(unit.equals(getString(R.string.fahrenheit_unit)))
            tunit = "℉";
        else
            tunit = "℃";
        // Everything below reads the cached arrays. A unit change calls this method again, which
        // overwrites tempCali, tempLow and tempHigh with the register values and so drops unsaved
        // edits.
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();
        tempAlarm = command.valueCoil[46];
        // Both 0 and 65535 are treated as no calibration. Otherwise a register value of 520
        // decodes to (520-500)/10 = 2.0, and 480 decodes to -2.0.
        if(command.valueHold[131] == 0 || command.valueHold[131] == 65535)
          tempCali = 0;
        else
          tempCali = (float)(command.valueHold[131]-500)/10;
        // The limits have no such special case: 750 decodes to 25.0 and 0 decodes to -50.0.
        tempLow = (float) (command.valueHold[146]-500) / 10;
        tempHigh = (float) (command.valueHold[147]-500) / 10;
        // The values are decoded as Celsius first, then converted. The calibration is an offset,
        // so it is only scaled: 2.0℃ is 3.6℉.
        if(unit.equals(getString(R.string.fahrenheit_unit))){
            tempCali = tempCali*9/5;//华氏
            tempLow = temp_C2F(tempLow);
            tempHigh = temp_C2F(tempHigh);
        }

        maxTempTxt.setText(decimalFormat.format(tempHigh) + tunit);
        minTempTxt.setText(decimalFormat.format(tempLow) + tunit);
        calibrationValueTxt.setText(decimalFormat.format(tempCali) + tunit);

        // Coil values other than 0 and 1 leave the toggle as it was.
        if(tempAlarm == 1){
            toggleButton.setChecked(true);
        }else if(tempAlarm == 0){
            toggleButton.setChecked(false);
        }
    }
    private void initClick() {
        imgToleft.setOnClickListener(mOnClick);
        displayUnitLayout.setOnClickListener(mOnClick);
        maxTempLayout.setOnClickListener(mOnClick);
        minTempLayout.setOnClickListener(mOnClick);
        calibrationValueLayout.setOnClickListener(mOnClick);
        btnSave.setOnClickListener(mOnClick);
    }
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.head_turn_left:
                    onBackPressed();
                    break;
                case R.id.display_unit_layout:
                    // Clearing first keeps repeated taps from stacking duplicate options.
                    mSelectList.removeAll(mSelectList);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("select_value", "0");
                    map.put("select_name", units[0]);
                    mSelectList.add(map);
                    Map<String, String> map1 = new HashMap<String, String>();
                    map1.put("select_value", "1");
                    map1.put("select_name", units[1]);
                    mSelectList.add(map1);
                    intent = new Intent(mContext, SelectTextActivity.class);
                    intent.putExtra("select_list", (Serializable) mSelectList);
                    intent.putExtra("select_title", getString(R.string.temp_unit_set));
                    intent.putExtra("only_time",1);
                    startActivityForResult(intent, Constants.TEMP_UNIT_SET);
                    break;
                case R.id.max_temp_layout:
                    intent = new Intent(mContext, SelectEditActivity.class);
                    intent.putExtra("select_title",getString(R.string.temp_max_set));
                    // The editor receives the current low limit in the display unit, and the
                    // minimum editor likewise receives the high limit.
                    intent.putExtra("min_temp",tempLow);
                    intent.putExtra("only_time",4);
                    startActivityForResult(intent, Constants.TEMP_MAX_SET);
                    break;
                case R.id.min_temp_layout:
                    intent = new Intent(mContext, SelectEditActivity.class);
                    intent.putExtra("select_title", getString(R.string.temp_min_set));
                    intent.putExtra("max_temp", tempHigh);
                    intent.putExtra("only_time", 5);
                    startActivityForResult(intent, Constants.TEMP_MIN_SET);
                    break;
                case R.id.calibration_value_layout:
                    intent = new Intent(mContext, SelectEditActivity.class);
                    intent.putExtra("select_title", getString(R.string.calibration_value_set));
                    intent.putExtra("only_time", 6);
                    startActivityForResult(intent, Constants.CALIBRATION_TIME_SET);
                    break;
                case R.id.btnSave:
                    // With no write access the tap does nothing. Otherwise the dialog stays up
                    // until a result callback closes it, since no timeout is set here.
                    if(!command.canWrite)
                        return;
                    dialogWaiting.show();
                    funcCode = 1;
                    if(toggleButton.isChecked()){
                        command.valueCoil[46] = 1;
                    }else{
                        command.valueCoil[46] = 0;
                    }
                    // Working copies leave the displayed fields in the display unit, so they stay
                    // unchanged if the save fails.
                    float cali = tempCali;
                    float min = tempLow;
                    float max = tempHigh;
                    if(unit.equals(getString(R.string.fahrenheit_unit))) {//华氏度换算
                      // Reverses initData: the offset is only scaled, and the limits go through
                      // temp_F2C, so a 41℉ low becomes 5℃.
                      cali = tempCali*5/9;
                      min = temp_F2C(tempLow);
                      max = temp_F2C(tempHigh);
                    }
                    // Encoding is Celsius*10+500, rounded to the nearest tenth. For example, 77℉
                    // becomes 25℃ and then 750, and 24.99998℃ becomes 750 too.
                    command.valueHold[131] = Math.round(cali*10+500);
                    command.valueHold[146] = Math.round(min*10+500);//警报低温
                    command.valueHold[147] = Math.round(max*10+500);//高温
                    Log.i("rock","低温警报值："+command.valueHold[146]+",高温度警报值:"+command.valueHold[147]);
                    // Queue order is coil 46 with function 5, then register 131 with function 6,
                    // then registers 146 and 147 together with function 16 and count 2. The values
                    // come from the array entries set above.
                    String coilStr = String.format("%d %d %d", 1, 5,46);
                    command.addCommand(coilStr);
                    String holdStr1 = String.format("%d %d %d", 1, 6, 131);
                    command.addCommand(holdStr1);
                    String holdStr2 = String.format("%d %d %d %d", 1, 16,146,2);
                    command.addCommand(holdStr2);
                    // Coils 33 and 34 are both set to 1 and written in one function 15 request
                    // with count 2, queued last.
                    command.valueCoil[33] = 1;
                    command.valueCoil[34] = 1;
                    String coilStr1 = String.format("%d %d %d %d", 1, 15,33,2);
                    command.addCommand(coilStr1);
                    // Set on each save, before startWrite, so the transfer's result reaches
                    // dataOperate or errorOperate on this screen.
                    command.operate = TemperatureSetActivity.this;
                    comm.startWrite();
                    break;
            }
        }
    };
    @Override
    public void dataOperate() {
         // The unit is persisted only here, so a unit change whose save fails is not remembered.
         // initData then redraws from the encoded registers, showing the rounded values, just
         // before finish().
         if(funcCode == 1){
             if(unit.equals(getString(R.string.fahrenheit_unit)))
                 spUtil.putInt("sp_temperature_dismode" + sn,1);
             else
                 spUtil.putInt("sp_temperature_dismode" + sn,0);
               initData();
             Toast.makeText(mContext,getString(R.string.set_success),Toast.LENGTH_SHORT).show();
             setResult(RESULT_OK, new Intent());
             finish();
         }
        if (dialogWaiting.isShowing())
            dialogWaiting.dismiss();
    }

    @Override
    public void errorOperate(int type) {
        if (dialogWaiting.isShowing())
            dialogWaiting.dismiss();
        // Type 6 has its own message, and any other code is formatted into the generic failure
        // text. funcCode stays 1, so a later success still finishes the screen.
        if (type == 6) {
            Toast.makeText(this,getResources().getString(R.string.no_request),Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext
                    ,String.format(getResources().getString(R.string.toa_net_communication_failed), type)
                    ,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // A unit change triggers initData, which reconverts the register values into the new
            // unit.
            if(requestCode == Constants.TEMP_UNIT_SET){
                int unitIndex = data.getIntExtra("select_result",0);
                unit = units[unitIndex];
                displayUnitTxt.setText(unit);
                initData();
            }
            // Read for every request code, defaulting to 0, and taken as already in the display
            // unit. The label uses Float.toString rather than the one-decimal format, so 30 shows
            // as 30.0 and 30.25 shows as 30.25.
            float result = data.getFloatExtra("select_result_edittext",0);
            if(requestCode == Constants.TEMP_MAX_SET){
                maxTempTxt.setText(result+tunit);
                tempHigh = result;
            }
            if(requestCode == Constants.TEMP_MIN_SET){
                minTempTxt.setText(result+tunit);
                tempLow = result;
            }
            if(requestCode == Constants.CALIBRATION_TIME_SET){
                calibrationValueTxt.setText(result +tunit);
                tempCali = result;
            }
        }
    }

    //摄氏度转华氏度
    public float temp_C2F(float c){
        // 25℃ gives 25*9/5+32 = 77℉.
        return c*9/5+32;
    }

    //华氏度转摄氏度
    public float temp_F2C(float f){
        // 77℉ gives (77-32)*5/9 = 25℃. Other inputs may carry float error, which the save path's
        // rounding removes.
        return (f-32)*5/9;
    }
}
