/*
 * Runs a manual flow calibration for one of four pumps over Modbus and keeps each pump's flow
 * figure in step. Each action sets funcCode, writes values into the shared ModbusCommand register
 * and coil arrays, queues write commands, registers this activity as the reply handler and starts
 * Communication. dataOperate or errorOperate then finishes the action by funcCode and resets it to
 * 0. A start reply launches MyCountDownTimer for caliTime seconds; when it ends, the pump is
 * stopped and the user enters the dispensed volume, from which the pump's flow register is
 * computed. Pump choice, calibration time and a directly set flow come back through
 * onActivityResult.
 */
package com.sysato.dosingpump.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.comman.Constants;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.view.EditDialog;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 流量校准页面
 */
public class FlowCalibrationActivity extends BaseActivity implements CommandBackOperate {
    private Context mContext;
    ImageView imgToleft;
    TextView headTxtleft;
    TextView headTitle;
    ImageView headState;
    TextView confirmTxt;

    LinearLayout SelectPumpLayout;
    TextView pumpTxt;
    TextView remainTimeTxt;
    Button btnStart;
    LinearLayout currentFlowLayout;//当前流速
    TextView currentflowTxt;//当前流速

    /**
     * Rebuilt on each pump-list click as maps of select_value (the index as text) and select_name,
     * then passed to SelectTextActivity.
     */
    List<Map<String,String>> mSelectList=new ArrayList<>();

    String[] pNames=new String[]{"Pump1","Pump2","Pump3","Pump4"};

    /**
     * Index into pNames of the chosen pump, 0 until one is picked; it offsets coil 11 and
     * registers 58 and 374 by one per pump, and register 116 by three per pump.
     */
    int position;

    ModbusCommand command =null;

    Communication comm=null;

    /**
     * Seconds parsed from remainTimeTxt when a start is sent; it sets the countdown length and is
     * the divisor for the measured flow.
     */
    int caliTime;//校准时间

    /**
     * Reset to 0 after every reply, so errorOperate only reports a failure while a request is
     * outstanding.
     */
    int funcCode;//1校准，2开始、暂停，3设置流速

    /**
     * Stays 0 in this class; that value is written to register 58 plus the pump index on every
     * start or stop.
     */
    int caliGears=0;

    /**
     * Flipped only in dataOperate on a successful start/stop reply, so a failed write leaves this
     * flag and the button text unchanged.
     */
    boolean caliStartStop;//false start; true pause

    MyCountDownTimer myCountDownTimer;//校准定时器

    DialogWaiting dialogWaiting=null;//等待对话框


    DecimalFormat decimalFormat;

    /**
     * Flow in ml/min shown in currentflowTxt and passed to PumpFlowSetActivity; set from the
     * register, from that screen's result, or from a measured volume.
     */
    double flow;

    int ml10time;//设置流速

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flow_calibration);
        mContext = this;

        dialogWaiting = new DialogWaiting(mContext, R.style.dialog_wating_style);

        decimalFormat=new DecimalFormat("0.0");

        initView();
        initClick();
    }

    private void initView() {
        imgToleft = (ImageView) findViewById(R.id.head_turn_left);
        headTxtleft = (TextView) findViewById(R.id.device_list);
        headTitle = (TextView) findViewById(R.id.title);
        headState = (ImageView) findViewById(R.id.device_state);
        confirmTxt = (TextView) findViewById(R.id.confirm);
        SelectPumpLayout = (LinearLayout) findViewById(R.id.select_pump_layout);
        pumpTxt = (TextView) findViewById(R.id.pump_nmae_text);
        remainTimeTxt = (TextView) findViewById(R.id.remaintime_txt);
        btnStart = (Button) findViewById(R.id.btnStart);
        currentFlowLayout = (LinearLayout) findViewById(R.id.current_flow_layout);
        currentflowTxt = (TextView) findViewById(R.id.currentflow_text);

        headTxtleft.setVisibility(View.GONE);
        headTitle.setText(getString(R.string.vp_manual_calibrate_label));
        headState.setVisibility(View.GONE);
        confirmTxt.setVisibility(View.VISIBLE);
        confirmTxt.setText(getString(R.string.super_set));

        command=ModbusCommand.getInstance();
        comm=Communication.getInstance();

        // Flow in ml/min is 600000 divided by the pump's register at 116 + 3 × index, e.g. a value
        // of 20000 gives 30.0. position is still 0 here, so Pump1's value is shown first.
        flow = 600000.0 / command.valueHold[116 + position * 3];

        currentflowTxt.setText(decimalFormat.format(flow) + "ml/min");

    }

    private void initClick() {
        imgToleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        SelectPumpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first keeps repeated clicks from appending a second set of four
                // entries.
                mSelectList.removeAll(mSelectList);
                for (int i=0;i<pNames.length;i++){
                    Map<String,String> map=new HashMap<>();
                    map.put("select_value",""+i);
                    map.put("select_name",pNames[i]);
                    mSelectList.add(map);
                }

                Intent intent=new Intent(mContext,SelectTextActivity.class);
                intent.putExtra("select_list",(Serializable)mSelectList);
                intent.putExtra("select_title",getString(R.string.select_pump));
                intent.putExtra("only_time",1);
                startActivityForResult(intent,Constants.SELECT_PUMP);
            }
        });

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without write access the click does nothing: no dialog and no command.
                if(!command.canWrite){
                    return;
                }

                dialogWaiting.show();
                dialogWaiting.dissmissDialog(10*1000);

                funcCode=2;

                // Takes the pump from the name shown; if the text matches no name, position keeps
                // its last value.
                for (int i=0;i<pNames.length;i++){
                    if(pNames[i].equals(pumpTxt.getText().toString())){
                        position=i;
                    }
                }

                // caliStartStop false means idle, so 1 is written to run the pump; true writes 0
                // to stop it.
                if(!caliStartStop){//start
                    command.valueCoil[11+position]=1;
                }else {
                    command.valueCoil[11+position]=0;
                }

                // A start takes caliTime from the "N s" text, e.g. "30 s" gives 30, and keeps the
                // previous value if " s" is missing; a stop cancels the countdown and puts the
                // display back to 10 s.
                if(btnStart.getText().toString().equals(getString(R.string.btn_manual_start))){
                    if(remainTimeTxt.getText().toString().contains(" s")){
                        caliTime=Integer.parseInt(remainTimeTxt.getText().toString().replace(" s",""));
                    }
                }else if(btnStart.getText().toString().equals(getString(R.string.btn_manual_stop))){
                    if(myCountDownTimer!=null)
                        myCountDownTimer.cancel();
                    remainTimeTxt.setText("10 s");
                }
                command.valueHold[58 + position]= caliGears;
                command.valueHold[374 + position]= caliTime * 1000;//运行时间

                // Function 6 (write single register) is queued for gear and time before function 5
                // (write single coil) for the run coil, so the pump has its settings before it is
                // switched.
                command.addCommand(String.format("%d %d %d", 1, 6,  58+ position));//校准档位
                command.addCommand(String.format("%d %d %d", 1, 6,  374 + position));//校准时间
                command.addCommand(String.format("%d %d %d", 1, 5,  + position+11));//启动停止

                // The reply handler is set before writing starts, so the answer comes to
                // dataOperate or errorOperate here.
                operate();
                comm.startWrite();
            }
        });

        confirmTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext,CalibrationSetActivity.class);
                intent.putExtra("title",pumpTxt.getText().toString());
                // The chosen seconds come back as calibration_time and are shown in remainTimeTxt.
                intent.putExtra("flow_value",remainTimeTxt.getText().toString());

                startActivityForResult(intent,Constants.SET_CALIBRATION_TIME);
            }
        });

        currentFlowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext,PumpFlowSetActivity.class);
                intent.putExtra("flow_value",flow);
                intent.putExtra("title",pumpTxt.getText().toString());

                startActivityForResult(intent,Constants.SET_FLOW_ACT);
            }
        });

    }

    private void operate(){
        command.operate=this;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK){
            if(requestCode==Constants.SELECT_PUMP){
                // The index returned is the select_value built in the pump-list click.
                int value=data.getIntExtra("select_result",0);
                position=value;
                pumpTxt.setText(pNames[position]);

                // Same value as the formula in initView: 60000 / (20000 / 10.0) = 30.0 ml/min.
                flow = 60000.0 / (command.valueHold[116 + value * 3] / 10.0);

                currentflowTxt.setText(decimalFormat.format(flow) + "ml/min");

            }

            if(requestCode==Constants.SET_CALIBRATION_TIME){
                int calibrationTime=data.getIntExtra("calibration_time",0);

                // Written as "N s", the form the start button parses back into caliTime.
                remainTimeTxt.setText(calibrationTime+" s");

            }

            if(requestCode==Constants.SET_FLOW_ACT){
                ml10time = (int) data.getLongExtra("ml10time",0);

                // flow is replaced even when writing turns out not to be possible below, but the
                // text only changes after a successful write reply.
                flow=data.getDoubleExtra("flow_value",0);

                if(!command.canWrite){
                    return;
                }

                dialogWaiting.show();
                dialogWaiting.dissmissDialog(10*1000);

                funcCode=3;

                for (int i=0;i<pNames.length;i++){
                    if(pNames[i].equals(pumpTxt.getText().toString())){
                        position=i;
                    }
                }

                // The register receives ml10time as returned; coil 34 is then set and sent after
                // it, in the same order as the volume calibration.
                command.valueHold[116 + position * 3]= ml10time;

                command.valueCoil[34] = 1;

                command.addCommand(String.format("%d %d %d", 1, 6, 116 + position * 3));
                command.addCommand(String.format("%d %d %d", 1, 5, 34));

                operate();

                comm.startWrite();
            }
        }
    }

    @Override
    public void dataOperate() {
        if (funcCode == 2) {
            if (!caliStartStop) {
                caliStartStop = true;
                btnStart.setText(R.string.btn_manual_stop);

                // Counts down caliTime seconds and updates remainTimeTxt once a second until
                // onFinish.
                myCountDownTimer = new MyCountDownTimer(caliTime * 1000, 1000);
                myCountDownTimer.start();

            } else if (caliStartStop) {
                caliStartStop = false;
                btnStart.setText(R.string.btn_manual_start);

            }

        } else if (funcCode == 1) {
            Toast.makeText(mContext, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
        } else if(funcCode==3){
            Toast.makeText(mContext, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
            // Shows the flow taken from PumpFlowSetActivity's result only once the device has
            // confirmed the write.
            currentflowTxt.setText(decimalFormat.format(flow) + "ml/min");
        }

        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }

        funcCode = 0;
    }

    @Override
    public void errorOperate(int errorType) {
        // Each request reports its failure here, and funcCode is reset so a later reply is not
        // taken for it.
        if (funcCode != 0) {
            if (dialogWaiting.isShowing()) {
                dialogWaiting.dismiss();
            }
            Toast.makeText(mContext, getString(R.string.set_failed), Toast.LENGTH_SHORT).show();
        }
        funcCode = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A countdown still running would write to the pump and show the volume dialog after this
        // screen is gone.
        if(myCountDownTimer!=null)
            myCountDownTimer.cancel();
    }

    /**
     * Shows the seconds left and, at the end, stops the pump and asks for the volume it dispensed.
     */
    class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, rounded down.
            remainTimeTxt.setText((millisUntilFinished / 1000) + " s");

        }

        @Override
        public void onFinish() {
            // If writing is not possible, the pump is not stopped, no volume dialog appears and
            // caliStartStop stays true.
            if(!command.canWrite){
                return;
            }


            funcCode=2;

            remainTimeTxt.setText("10 s");


            // caliStartStop is true while the countdown runs, so this normally writes 0, and the
            // stop reply flips the flag back in dataOperate.
            if(!caliStartStop){//start
                command.valueCoil[11+position]=1;
            }else {
                command.valueCoil[11+position]=0;
            }

            command.addCommand(String.format("%d %d %d", 1, 5,  + position+11));//启动停止
            operate();
            comm.startWrite();

            // Set to the start label at once, without waiting for the reply.
            btnStart.setText(R.string.btn_manual_start);

            EditDialog editDialog = new EditDialog(mContext, getString(R.string.please_input_volume), "0", getString(R.string.btn_dialog_cancel), getString(R.string.btn_dialog_confirm), 1);
            editDialog.setCanceledOnTouchOutside(true);
            editDialog.setClick(new EditDialog.OnClickListener() {
                @Override
                public void sure() {
                    float vloume = editDialog.getFloatEditNum();
                    // A result of -1 from getFloatEditNum is treated as an empty entry.
                    if (vloume == -1) {
                        Toast.makeText(mContext, getString(R.string.input_can_not_null), Toast.LENGTH_SHORT).show();
                    } else {
                        // The register holds at most 65535, so the volume must be at least
                        // caliTime × 10000 / 65535. For 60 s that is about 9.2 ml, and 5 ml gives
                        // 120000 and is refused. A volume of 0 gives an infinite float quotient
                        // and lands here before the zero check.
                        if (caliTime * 1000 * 10 / vloume > 65535) {
                            Toast.makeText(mContext, getString(R.string.input_volume_value_too_small), Toast.LENGTH_SHORT).show();
                        } else if (vloume <= 0) {
                            Toast.makeText(mContext, getString(R.string.input_num_must_greater_than_zero), Toast.LENGTH_SHORT).show();
                        } else {
                            dialogWaiting.show();
                            dialogWaiting.dissmissDialog(10 * 1000);

                            funcCode = 1;

                            // E.g. 60 s and 30 ml give 20000, which the initView formula turns
                            // back into 30.0 ml/min; the cap repeats the range check above.
                            int t = (int) (caliTime * 10000f / vloume);
                            if (t > 65535) {
                                t = 65535;
                            }
                            command.valueHold[116 + position * 3] = t;

                            String command1 = String.format("%d %d %d", 1, 6, 116+position * 3);
                            command.addCommand(command1);

                            command.valueCoil[34] = 1;

                            String command2 = String.format("%d %d %d", 1, 5, 34);

                            command.addCommand(command2);

                            operate();

                            comm.startWrite();

                            editDialog.dismiss();

                            // This gives the same flow straight from the measurement. For example,
                            // 60 * 5 / 10 = 30.0 ml/min. The format rounds it to one decimal place,
                            // written as the other flows on this screen are.
                            double measuredFlow=(60 * vloume) / caliTime;
                            String flowText=decimalFormat.format(measuredFlow);
                            // The flow screen opens with the flow just measured.
                            flow=measuredFlow;

                            currentflowTxt.setText(flowText + "ml/min");


                        }
                    }
                }

                @Override
                public void cancel() {
                    editDialog.dismiss();
                }
            });
            editDialog.show();
        }
    }
}
