/*
 * Lets the user enter a calibration time in seconds through an EditDialog, prefilled with "10". A
 * value from 1 to 60 is shown as, for example, "30 s" and returned to the caller under
 * "calibration_time" with RESULT_OK, and then the activity finishes. An empty input (-1), a value
 * over 60 or a value of 0 shows a toast and keeps the dialog open.
 */
package com.sysato.dosingpump.activity.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.view.EditDialog;

/**
 * 校准设置界面
 */

public class CalibrationSetActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_set);

        initView();
        initClick();
    }

    ImageView imgToleft,headState;
    TextView headTxtleft,headTitle,calibrationTxt;
    private void initView() {
        imgToleft = (ImageView) findViewById(R.id.head_turn_left);
        headTxtleft = (TextView) findViewById(R.id.device_list);
        headTitle = (TextView) findViewById(R.id.title);
        headState = (ImageView) findViewById(R.id.device_state);
        calibrationTxt = (TextView) findViewById(R.id.calibration_time_txt);

        // This screen reuses the shared header but hides the device list text and the state icon.
        headTxtleft.setVisibility(View.GONE);
        headTitle.setText(getString(R.string.calibration_set));
        headState.setVisibility(View.GONE);
    }

    private void initClick() {
        calibrationTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditDialog editDialog = new EditDialog(CalibrationSetActivity.this,getString(R.string.please_input_time),
                "10",getString(R.string.btn_dialog_cancel),getString(R.string.btn_dialog_confirm));
                editDialog.setCanceledOnTouchOutside(true);
                editDialog.setClick(new EditDialog.OnClickListener() {
                    @Override
                    public void sure() {
                        int editResult = editDialog.getEditNum();
                        // The checks run in this order: -1 means nothing was entered, then the
                        // upper limit of 60, then 0.
                        if (editResult == -1) {
                            Toast.makeText(CalibrationSetActivity.this, getString(R.string.input_can_not_null), Toast.LENGTH_SHORT).show();
                        } else if (editResult > 60){
                            Toast.makeText(CalibrationSetActivity.this,getString(R.string.time_limit_max),Toast.LENGTH_SHORT).show();
                        } else if (editResult ==0){
                            Toast.makeText(CalibrationSetActivity.this,getString(R.string.time_can_not_is_zero),Toast.LENGTH_SHORT).show();
                        } else {
                            calibrationTxt.setText(editResult+" s");
                            // The result must be set before finish so the caller receives the
                            // time.
                            Intent intent = new Intent();
                            intent.putExtra("calibration_time",editResult);
                            setResult(RESULT_OK,intent);
                            editDialog.dismiss();
                            finish();
                        }
                    }

                    @Override
                    public void cancel() {
                        editDialog.dismiss();
                    }
                });
                editDialog.show();
            }
        });

        // Going back this way sets no result, so the caller gets the default cancelled result.
        imgToleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
