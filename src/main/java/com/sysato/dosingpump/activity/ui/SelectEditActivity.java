/*
 * Shows one edit field for a value sent in through the intent and returns the checked entry to the
 * calling screen. The entry mode comes from the "only_time" extra: initView picks the keyboard
 * type and the text watchers for the mode, and the confirm handler in setClick parses and checks
 * the entry for the same mode. Every accepted entry goes back under "select_result_edittext"
 * before finish(). Modes 1 to 3 send a String, and the other modes send a float. Modes 4 and 5
 * compare the entry with the opposite temperature bound, and they convert from Fahrenheit when the
 * display mode stored for this device's serial number is 1.
 */
package com.sysato.dosingpump.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.util.AppUtil;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SelectEditActivity extends BaseActivity {

    ImageView imgToleft;
    TextView headTxtleft;
    TextView headTitle;
    ImageView headState;
    TextView confirm;
    EditText editText;
    Context mContext;

    String title;
    int onlyTime;
    float dayValue;
    int workNum;
    float tempLow;
    float tempHigh;

    String pName;
    SharePreferenceUtil spUtil = null;
    String sn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_edit);
        mContext = this;
        // Missing extras default to 0. tempHigh is used only by mode 5 and tempLow only by mode 4,
        // and each is the bound that the other setting must not cross.
        tempHigh = getIntent().getFloatExtra("max_temp", 0);
        tempLow = getIntent().getFloatExtra("min_temp", 0);
        // workNum is the divisor in the mode 1 check, so the entered volume is judged per work
        // unit.
        workNum  = getIntent().getIntExtra("work_num", 0);
        spUtil = new SharePreferenceUtil(mContext, "ksp_f04a_plus");
        // The serial number is appended to the preference key "sp_temperature_dismode", so each
        // device keeps its own temperature display mode.
        sn = spUtil.getString("serial_number", "");


        initView();
    }

    private void initView() {

        imgToleft = (ImageView) findViewById(R.id.head_turn_left);
        headTxtleft = (TextView) findViewById(R.id.device_list);
        headTitle = (TextView) findViewById(R.id.title);
        headState = (ImageView) findViewById(R.id.device_state);
        confirm = (TextView) findViewById(R.id.confirm);
        editText = (EditText) findViewById(R.id.select_edittext);


        headState.setVisibility(View.GONE);
        confirm.setVisibility(View.VISIBLE);

        pName = getIntent().getStringExtra("nickname");
        title = getIntent().getStringExtra("select_title");
        onlyTime = getIntent().getIntExtra("only_time", 0);
        // When the extra is absent or empty, dayValue stays 0.0 and the field shows "0.0". When
        // the extra is present, it must parse as a float.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("day_value"))) {
            dayValue = Float.parseFloat(getIntent().getStringExtra("day_value"));
        }

        headTxtleft.setText(getString(R.string.back));
        headTitle.setText(title);


        // Float concatenation gives text such as "12.5". Mode 3 clears this text again further
        // down.
        editText.setText(dayValue + "");


        // Asks for the soft keyboard 300 ms later instead of immediately; the timer's thread ends
        // with its one task.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, not on the UI thread.
                InputMethodManager inputManager = (InputMethodManager) editText.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
                timer.cancel();
            }
        }, 300);


        // No watcher is added in this mode, so the text is neither filtered nor trimmed to one
        // decimal.
        if (onlyTime == 3) { // free text input
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setText("");
        }else if (onlyTime == 4 || onlyTime == 5 || onlyTime == 6) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
              editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The watcher reads the whole field, not just the changed range, so each pass
                    // filters the full text.
                    String input = editText.getText().toString();
                    //过滤条件
                    String filtered = AppUtil.stringFilter(input);
                    String newstr = filtered;
                    // setText fires this watcher again. The equality check ends that loop because
                    // text that is already filtered is left alone.
                    if (!input.equals(filtered)) {
                        editText.setText(newstr);
                        // setText puts the cursor at the start, so this moves it back to the end
                        // for further typing.
                        editText.setSelection(newstr.length());
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                    judge(s);

                }
            });
        }else{
            // This keyboard allows digits and a decimal point. judge then cuts the text to one
            // digit after the point.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    judge(s);

                }
            });
        }

        setClick();
    }

    private void setClick() {

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float num;
                Double dayVolume;
                // Only empty text is rejected here. Input such as "." reaches the parse calls
                // below, which show the parse error.
                if (editText.getText().toString() != null && !editText.getText().toString().equals("")) {

                    if (onlyTime == 1) {
                        try{
                            dayVolume = Double.parseDouble(editText.getText().toString());
                        }catch (Exception e){
                            Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Example: dayVolume 10 and workNum 4 give 2.5, which is at least 0.5, and
                        // 10 is at most 0xFFFF (65535), so the entry is accepted. dayVolume 1 and
                        // workNum 4 give 0.25, which triggers the too-low message.
                        if (dayVolume / workNum >= 0.5 && dayVolume <= 0xFFFF) {
                            Intent intent = new Intent();
                            intent.putExtra("select_result", RESULT_OK);
                            // Double concatenation sends text such as "10.0", even when the user
                            // typed "10".
                            intent.putExtra("select_result_edittext", dayVolume + "");
                            setResult(RESULT_OK, intent);
                            finish();

                        } else if ( dayVolume / workNum < 0.5) {
                            Toast.makeText(mContext, getString(R.string.input_num_must_not_low_min), Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(mContext, getString(R.string.input_num_must_between_min_max), Toast.LENGTH_SHORT).show();
                        }
                    }else if(onlyTime == 2){

                        float minVolume;
                        try{
                            minVolume = Float.parseFloat(editText.getText().toString());
                        }catch (Exception e){
                            Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Zero is refused before the upper check runs.
                        if (minVolume == 0){
                            Toast.makeText(mContext, getString(R.string.time_can_not_is_zero), Toast.LENGTH_SHORT).show();
                        }else if (minVolume <= 0xFFFF / 10.0) {
                            Intent intent = new Intent();
                            intent.putExtra("select_result", RESULT_OK);
                            intent.putExtra("select_result_edittext", minVolume + "");
                            setResult(RESULT_OK, intent);
                            finish();

                        } else {
                            Toast.makeText(mContext, getString(R.string.all_volume_too_max), Toast.LENGTH_SHORT).show();
                        }
                    } else if (onlyTime == 3) {
                        // Any non-empty text is accepted here without parsing.
                        String text = editText.getText().toString();
                        Intent intent = new Intent();
                        intent.putExtra("select_result", RESULT_OK);
                        intent.putExtra("select_result_edittext", text + "");
                        setResult(RESULT_OK, intent);
                        finish();
                    }else if (onlyTime == 4) {
                        float inputTemp;
                        try{
                            inputTemp = Float.parseFloat(editText.getText().toString());
                        }catch (Exception e){
                            Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 华氏显示模式下换算为摄氏度后再比较
                        float minTemp = tempLow;
                        // In Fahrenheit mode both the entry and tempLow are converted, so the
                        // comparison and the range check are in Celsius; the entry goes back as typed.
                        if (spUtil.getInt("sp_temperature_dismode" + sn, 0) == 1 ){
                            inputTemp = temp_F2C(inputTemp);
                            minTemp = temp_F2C(tempLow);
                        }

                        // Example in Fahrenheit mode: tempLow 50 becomes 10 and an entry of 68
                        // becomes 20. Since 20 is not below 10, the entry passes this check.
                        if (inputTemp < minTemp){
                            Toast.makeText(mContext, getString(R.string.max_can_not_low_min), Toast.LENGTH_SHORT).show();
                            return;
                        } else if ( inputTemp < -50 || inputTemp > 6503) {
                            Toast.makeText(mContext, getString(R.string.input_max_temp_must_between_min_max), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent();

                        intent.putExtra("select_result", RESULT_OK);
                        // The text is parsed again here because inputTemp may hold the converted
                        // value. This extra is a float, unlike the String extras of modes 1 to 3.
                        intent.putExtra("select_result_edittext", Float.parseFloat(editText.getText().toString()));
                        setResult(RESULT_OK, intent);
                        finish();
                    }else if (onlyTime == 5) {
                        float inputTemp;
                        try{
                            inputTemp = Float.parseFloat(editText.getText().toString());
                        }catch (Exception e){
                            Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 华氏显示模式下换算为摄氏度后再比较
                        float maxTemp = tempHigh;
                        // This mirrors mode 4. The entry and tempHigh are both converted, so the
                        // comparison happens in Celsius.
                        if (spUtil.getInt("sp_temperature_dismode" + sn, 0) == 1 ){
                            inputTemp = temp_F2C(inputTemp);
                            maxTemp = temp_F2C(tempHigh);
                        }


                        // Example in Celsius mode: tempHigh 30 and an entry of 35 are refused,
                        // because a low bound may not exceed the high bound.
                        if ( inputTemp > maxTemp){
                            Toast.makeText(mContext, getString(R.string.low_can_not_higher_max), Toast.LENGTH_SHORT).show();
                            return;
                        } else if ( inputTemp < -50 || inputTemp > 6503) {
                            Toast.makeText(mContext, getString(R.string.input_max_temp_must_between_min_max), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent();

                        intent.putExtra("select_result", RESULT_OK);
                        // The typed value goes back as a float, as in mode 4.
                        intent.putExtra("select_result_edittext", Float.parseFloat(editText.getText().toString()));
                        setResult(RESULT_OK, intent);
                        finish();
                    }else {
                        // Mode 6 ends up here together with any other mode value. Any parseable
                        // float is accepted with no range check.
                        try{
                            num = Float.parseFloat(editText.getText().toString());
                        }catch (Exception e){
                            Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Log.i("rock","num:" + num);


                        Intent intent = new Intent();
                        intent.putExtra("select_result", RESULT_OK);
                        intent.putExtra("select_result_edittext", num);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }else{
                    Toast.makeText(mContext, getString(R.string.cannot_input_null), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Neither back control calls setResult, so the calling screen gets the cancelled result.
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
     * A delete on the Editable calls afterTextChanged again, so one character is removed per pass
     * until a single decimal digit is left. Example: "1.234" becomes "1.24" and then "1.2". Text
     * without a point is left unchanged.
     */
    private void judge(Editable s){
        String text = s.toString();
        if (text.contains(".")) { //如果包含小数点
            int index = text.indexOf(".");
            if (text.length() - index - 1 > 1) { //小数点后最多保留一位
                s.delete(index + 2, index + 3);
            }
        }
    }

    /**
     * Converts Fahrenheit to Celsius in float arithmetic. For example, 212 gives 180 * 5 / 9 =
     * 100.
     */
    public float temp_F2C(float temp) {
        return (temp -32)*5/9;
    }
}
