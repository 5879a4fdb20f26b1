/*
 * Edits one pump channel's reagent bottle settings, with the channel chosen by the "position"
 * extra. The total volume lives in a device holding register, while the reagent name and the
 * liquid-level switch are kept only in shared preferences, keyed by serial number and channel. On
 * start the screen shows the cached register values, then queues a read of the channel's
 * registers; when that read succeeds, dataOperate runs initData again to show the fresh values.
 * Save writes the volume into two registers plus the save coil, and only after the device confirms
 * does it store the name and switch locally, post a refresh event and close. The funcCode field
 * tells the shared callbacks which of the two requests they are answering.
 */
package com.sysato.dosingpump.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.comman.Constants;
import com.sysato.dosingpump.comman.MessageName;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;

public class SolventBottleSetActivity extends BaseActivity implements CommandBackOperate {
    Context mContext;
    ImageView imgToleft;
    TextView headTxtleft;
    TextView headTitle;
    ImageView headState;
    /**
     * Shared singletons fetched in initData. The valueHold and valueCoil arrays on command are
     * what this screen reads after a device read and fills before a device write.
     */
    ModbusCommand command = null;
    Communication comm = null;
    TextView allVolumeTxt;//总量
    TextView reagentNameTxt;//试剂名称
    ToggleButton toggleButton;//液位设定
    LinearLayout liquidLayout;//液位布局
    DialogWaiting dialogWaiting = null;
    DecimalFormat decimalFormat = new DecimalFormat("0.0");
    SharePreferenceUtil spUtil = null;
    String pName;
    int position;
    /**
     * Total volume in ml. The device holds it in tenths, so 125.5 ml is register value 1255.
     */
    float allVolume;//总量
    String reagentName;//试剂名称
    int switchstate;//液位开关
    /**
     * Set to 1 while the read from readDate is pending and to 2 while a save is pending;
     * dataOperate and errorOperate branch on it.
     */
    int funcCode;
    Button btnSave;
    LinearLayout allVoumeLayout;
    LinearLayout reagentNameLayout;
    String sn;
    String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solvent_bottle_set);
        mContext = this;
        dialogWaiting = new DialogWaiting(mContext,R.style.dialog_wating_style);
        pName = getIntent().getStringExtra("nickname");
        position = getIntent().getIntExtra("position",0);
        spUtil = new SharePreferenceUtil(mContext, "ksp_f04a_plus");
        sn = spUtil.getString("serial_number", "");
        type = spUtil.getString("pump_type","");
         // initView must run after type is loaded, because it hides the liquid-level row for "B8".
         // initData needs the views, and readDate needs the command and comm fields that initData
         // sets.
         initView();
         initData();
         readDate();
    }

    private void initView() {
        imgToleft = (ImageView) findViewById(R.id.head_turn_left);
        headTxtleft = (TextView) findViewById(R.id.device_list);
        headTitle = (TextView) findViewById(R.id.title);
        headState = (ImageView) findViewById(R.id.device_state);
        allVoumeLayout = (LinearLayout)findViewById(R.id.all_volume_layout);
        reagentNameLayout = (LinearLayout)findViewById(R.id.reagent_bottle_layout);
        allVolumeTxt = (TextView)findViewById(R.id.all_volume_txt);
        reagentNameTxt = (TextView)findViewById(R.id.reagent_name_txt);
        toggleButton = (ToggleButton)findViewById(R.id.toggleBtn);
        liquidLayout = (LinearLayout)findViewById(R.id.liquid_level_layout);
        headTxtleft.setText(getString(R.string.back));
        headTitle.setText(getString(R.string.reagent_bottle_set));
        btnSave = (Button)findViewById(R.id.btnSave);

        allVoumeLayout.setOnClickListener(mOnClick);
        reagentNameLayout.setOnClickListener(mOnClick);
        btnSave.setOnClickListener(mOnClick);
        imgToleft.setOnClickListener(mOnClick);
        headTxtleft.setOnClickListener(mOnClick);
        if(type.equals("B8")){
            liquidLayout.setVisibility(View.GONE);
        }else{
            liquidLayout.setVisibility(View.VISIBLE);
        }
    }
    private void initData() {
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();
        // Replaces the callback on the shared Communication instance. Only connectState does
        // anything: it closes the waiting dialog and posts the online or offline icon to the UI
        // thread. Command results come back through dataOperate and errorOperate instead.
        comm.setCallBack(new Communication.RequestNetCallBack() {
            @Override
            public void success(Object respons) {
            }

            @Override
            public void fail(String failMessage) {
            }

            @Override
            public void connectState(final boolean state) {
                if (dialogWaiting.isShowing())
                    dialogWaiting.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!state) {
                            headState.setImageResource(R.drawable.device_offline);
                        } else {
                            headState.setImageResource(R.drawable.device_online);
                        }
                    }
                });
            }
        });
        // 62 + 2 + position is the same register, 64+position, that save writes. A value of 1255
        // shows as 125.5ml through the one-decimal format.
        allVolume = command.valueHold[62 + 2+position]/10f;
        // Any stored value other than 1 leaves the toggle off, including the default 0 when the
        // key is absent.
        switchstate = spUtil.getInt("liquid_switch_state" + sn + position,0);
        allVolumeTxt.setText(decimalFormat.format(allVolume)+"ml");
        if(switchstate == 1){
            toggleButton.setChecked(true);
        }else{
            toggleButton.setChecked(false);
        }
        // The name key is the serial number followed by the position, with no prefix.
        reagentName = spUtil.getString(sn+position,"");
        reagentNameTxt.setText(reagentName);
    }
    private void readDate() {
        // Without write access nothing is requested and the dialog never opens, so the screen
        // keeps the cached values from initData.
        if (!command.canWrite)
            return;
        dialogWaiting.show();
        dialogWaiting.dissmissDialog(10000);
        //读所有容量
        funcCode = 1;
        // Reads the two per-channel registers that the save path writes, 64+position and
        // 70+position.
        String holdStr = String.format("%d %d %d %d", 1, 3, 64+position, 1);
        command.addCommand(holdStr);
        String remainCmd = String.format("%d %d %d %d", 1, 3, 70+position, 1);
        command.addCommand(remainCmd);
        // The save branch of mOnClick does not set operate itself, so its results reach this
        // screen through this assignment.
        command.operate = this;
        comm.startWrite();
    }

    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.device_list:
                    onBackPressed();
                    break;
                case R.id.head_turn_left:
                    onBackPressed();
                    break;
                case R.id.all_volume_layout:
                    intent = new Intent(mContext, SelectEditActivity.class);
                    intent.putExtra("select_title", getString(R.string.all_volume_set));
                    intent.putExtra("only_time", 2);
                    startActivityForResult(intent, Constants.ALL_VOLUME_SET);
                    break;
                case R.id.reagent_bottle_layout:
                    intent = new Intent(mContext, SelectEditActivity.class);
                    intent.putExtra("select_title", getString(R.string.reagent_name_set));
                    intent.putExtra("only_time", 3);
                    startActivityForResult(intent, Constants.REAGENT_NAME_SET);
                    break;
                case R.id.btnSave:
                    // Same guard as readDate: with no write access the tap does nothing.
                    if(!command.canWrite)
                        return;
                    dialogWaiting.show();
                    dialogWaiting.dissmissDialog(10000);
                    // The cast truncates, so 125.56 ml gives 1255.6, which is stored as 1255. Both
                    // per-channel registers get the same value. The queued strings below carry
                    // only function code 6 and the address, so the value is taken from these
                    // entries.
                    command.valueHold[64+position] = (int) (allVolume*10);
                    command.valueHold[70+position] = (int) (allVolume*10);
                    funcCode = 2;
                    String holdStr = String.format("%d %d %d",1,6,64+position);
                    command.addCommand(holdStr);
                    String remainStr = String.format("%d %d %d",1,6,70+position);
                    command.addCommand(remainStr);
                    // Coil 34 is queued with function 5 after both registers.
                    command.valueCoil[34] = 1;//Save
                    String coil34Str = String.format("%d %d %d",1,5,34);
                    command.addCommand(coil34Str);
                    comm.startWrite();
                    break;
            }
        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. Float.parseFloat throws on text that is not a number. The
        // label shows the raw text, so "12" appears as "12ml" rather than "12.0ml".
        if (resultCode == RESULT_OK) {
            String result_string = data.getStringExtra("select_result_edittext");
            if (requestCode == Constants.ALL_VOLUME_SET) {
                allVolumeTxt.setText(result_string+"ml");
                allVolume = Float.parseFloat(result_string);
            }
            if(requestCode == Constants.REAGENT_NAME_SET){
                reagentNameTxt.setText(""+result_string);
                reagentName = result_string;
            }
        }
    }

    @Override
    public void dataOperate() {
        // After a read, initData both redraws from the refreshed registers and sets the connection
        // callback again.
        if(funcCode == 1){
            headState.setImageResource(R.drawable.device_online);
            initData();
        }else if(funcCode == 2){
            // The switch state and the name are never sent to the device. They are written to
            // preferences only here, after the device has accepted the volume.
            if(toggleButton.isChecked()){
                spUtil.putInt("liquid_switch_state" + sn + position,1);
            }else{
                spUtil.putInt("liquid_switch_state" + sn + position,0);
            }
            spUtil.putString(sn+position,reagentName);
            Toast.makeText(mContext,getString(R.string.set_success),Toast.LENGTH_SHORT).show();
            // Posted so that other screens can reload names; the activity then returns RESULT_OK
            // to its caller and closes.
            EventBus.getDefault().post(new MessageName("refresh_nickname"));
            setResult(RESULT_OK, new Intent());
            finish();
        }

        // Runs after either branch, including after finish() in the save case.
        if (dialogWaiting.isShowing())
            dialogWaiting.dismiss();
    }

    @Override
    public void errorOperate(int type) {
        if (dialogWaiting.isShowing())
            dialogWaiting.dismiss();
          // The error type is not examined. A failed read marks the device offline, while a failed
          // save only shows a toast and leaves the screen open for another try.
          if (funcCode == 1)
              headState.setImageResource(R.drawable.device_offline);
          else if(funcCode == 2){
              Toast.makeText(mContext,getString(R.string.set_failed),Toast.LENGTH_SHORT).show();
          }
    }
}
