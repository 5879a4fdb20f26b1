/*
 * Edits or creates one timed dosing entry and returns the result to the screen that launched it.
 * The launcher passes the entry's hour, minute, volume, its row index and the list of existing
 * entries. The time picker and the volume dialog write into the shared fields fhour, fminute and
 * volume and update their labels. The save handler reads those fields, refuses a time already used
 * by another entry, and finishes with RESULT_OK. In edit mode, save sends ismodify true and delete
 * sends ismodify false; in add mode the delete button is hidden and no ismodify extra is sent.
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

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.view.EditDialog;
import com.sysato.dosingpump.view.scrollpick.TimePicker;
import com.sysato.dosingpump.view.scrollpick.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ModifyPlanActivity extends BaseActivity {


    ImageView imgToleft;
    TextView headTxtleft;
    TextView headTitle;
    ImageView headState;
    LinearLayout timeSetLayout;
    TextView timeTxt;
    TextView volumeTxt;
    Button btnSave;
    Button btnDelete;

    Context mContext;
    int position;
    String pName;
    String title;
    /**
     * Row of this entry in the caller's list, defaulting to 0 when absent; it is sent back
     * unchanged as listview_position so the caller knows which row to replace or remove.
     */
    int index;
    /**
     * Hour 0–23 and minute 0–59 of the entry; they start from the intent, are overwritten by the
     * picker, and are what save and delete send back.
     */
    int fhour;
    int fminute;
    /**
     * Volume in millilitres, shown as "<n>ml"; after the initial intent value it is changed only
     * by the dialog, and only after its input passes validation.
     */
    int volume;

    ModbusCommand command = null;
    Communication comm = null;
    /**
     * True when a new entry is being created; it hides delete and changes how save checks for
     * clashes and which extras it returns.
     */
    boolean isAddPlan;
    /**
     * Copy of the existing entries; each map must hold Integer values under "timeh" and "timem",
     * because save casts them straight to int. It stays empty when no list was passed, so any time
     * then counts as free.
     */
    List<Map<String,Object>> planList=new ArrayList<Map<String,Object>>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_plan);

        position=getIntent().getIntExtra("position",0);
        pName=getIntent().getStringExtra("nickname");
        title=getIntent().getStringExtra("title");
        index=getIntent().getIntExtra("listview_position",0);
        fhour=getIntent().getIntExtra("hour",0);
        fminute=getIntent().getIntExtra("minute",0);
        volume=getIntent().getIntExtra("volume",0);
        isAddPlan = getIntent().getBooleanExtra("is_add_plan",false);


        // Unchecked cast of the serialized extra; it is null when the caller sends no list.
        List<Map<String, Object>> list = (List<Map<String, Object>>) getIntent().getSerializableExtra("plan_lists");
        if(list != null){
            planList.addAll(list);
        }

        mContext=ModifyPlanActivity.this;

        initView();

        initData();

        initClick();
    }

    private void initView() {
        imgToleft=findViewById(R.id.head_turn_left);
        headTxtleft=findViewById(R.id.device_list);
        headTitle=findViewById(R.id.title);
        headState=findViewById(R.id.device_state);
        timeSetLayout=findViewById(R.id.time_set_layout);
        timeTxt=findViewById(R.id.timetxt);
        volumeTxt=findViewById(R.id.volume_text);
        btnSave=findViewById(R.id.btnSave);
        btnDelete=findViewById(R.id.btnDelete);

        // Delete only applies to an entry that already exists, so it is hidden when adding.
        if(isAddPlan){
            btnDelete.setVisibility(View.GONE);
        }else{
            btnDelete.setVisibility(View.VISIBLE);
        }

        headState.setVisibility(View.GONE);
        headTxtleft.setText(""+pName);
        headTitle.setText(""+title);
    }

    private void initData() {

        command=ModbusCommand.getInstance();
        comm=Communication.getInstance();

        String hh;
        String mm;
        // Pads single digits so that hour 7 and minute 5 show as "07:05".
        if(fhour<10){
            hh = "0"+fhour;
        }else {
            hh = fhour + "";
        }
        if(fminute<10){
            mm = "0"+fminute;
        }else {
            mm = fminute + "";
        }

        timeTxt.setText(hh+":"+mm);
        volumeTxt.setText(volume+"ml");
    }

    private void initClick() {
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


        //时间选择
        timeSetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on the device's current hour and minute, with a range covering
                // the whole day from 00:00 to 23:59.
                TimePicker picker = new TimePicker(ModifyPlanActivity.this, 3);
                picker.setRangeStart(0,0);
                picker.setRangeEnd(23,59);
                picker.setSelectedItem(Calendar.getInstance().get(Calendar.HOUR_OF_DAY),Calendar.getInstance().get(Calendar.MINUTE));
                picker.setTopLineHeight(2);
                picker.setTopLineColor(0xff33b5e5);
                picker.setAnimationStyle(R.style.main_menu_animstyle);
                picker.setTopLineVisible(true);
                picker.setLineVisible(true);
                picker.setTitleTextColor(0xff999999);
                picker.setTitleTextSize(16);

                picker.setCancelTextColor(0xff33b5e5);
                picker.setCancelTextSize(16);
                picker.setSubmitTextColor(0xff33b5e5);
                picker.setSubmitTextSize(16);


                WheelView.LineConfig config = new WheelView.LineConfig();
                config.setColor(0xffEE0000);//线颜色
                picker.setOnTimePickListener(new TimePicker.OnTimePickListener() {
                    @Override
                    public void onTimePicked(String hour, String minute) {

                        // The picker reports strings, which are parsed back to ints so they can be
                        // stored and padded; for example "9" and "3" become fhour 9, fminute 3 and
                        // the label "09:03".
                        int hh = Integer.parseInt(hour);
                        int mm = Integer.parseInt(minute);
                        String timeStr;
                        if(hh < 10){
                            if(mm < 10){
                                timeStr = "0"+hh+":0"+mm;
                            }else {
                                timeStr = "0"+hh+":"+mm;
                            }
                        }else {
                            if(mm < 10){
                                timeStr = hh+":0"+mm;
                            }else {
                                timeStr = hh+":"+mm;
                            }
                        }

                        // The picked values live only in these fields until save or delete sends
                        // them back.
                        fhour=hh;
                        fminute=mm;

                        timeTxt.setText(timeStr);

                    }

                });
                picker.show();
            }
        });


        //预设流量
        volumeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog opens prefilled with the current volume.
                EditDialog editDialog = new EditDialog(mContext, getString(R.string.set_volume),""+volume,getString(R.string.pump_name_cancel),getString(R.string.pump_name_save));

                editDialog.setCanceledOnTouchOutside(true);
                editDialog.setClick(new EditDialog.OnClickListener() {
                    @Override
                    public void sure() {
                        // A result of -1 is handled as an empty field, and 0 or anything above
                        // 65535 is rejected with a message. In those cases the dialog stays open;
                        // otherwise the volume and its label update and the dialog closes.
                        int inputVolume = editDialog.getEditNum();
                        if(inputVolume==-1){
                            Toast.makeText(mContext,getString(R.string.input_can_not_null),Toast.LENGTH_SHORT).show();
                        }else if(inputVolume == 0){
                            Toast.makeText(mContext,getString(R.string.input_must_up_zero),Toast.LENGTH_SHORT).show();
                        }else if(inputVolume>65535){
                            Toast.makeText(mContext,getString(R.string.input_volume_must_between_min_max),Toast.LENGTH_SHORT).show();
                        }else {
                            volume = inputVolume;
                            volumeTxt.setText(inputVolume+"ml");
                            editDialog.dismiss();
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



        //save
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Times are compared as minutes since midnight, so 08:30 becomes 8*60+30 = 510,
                // and a clash is any other entry with the same number.
                boolean isTimeFree = true;
                if(!isAddPlan){
                    for(int i = 0;i<planList.size();i++){
                        int time1 = (int) planList.get(i).get("timeh")*60 + (int)planList.get(i).get("timem");
                        // Skipping the entry's own row lets an edit be saved with its time
                        // unchanged without clashing with itself.
                        if(i!=index){
                            if(time1==fhour*60+fminute){
                                isTimeFree = false;
                            }
                        }
                    }
                    if(isTimeFree){
                        int volumeNum = 0;
                        // In edit mode the volume is read back from the label by stripping "ml",
                        // so "120ml" gives 120. If the label lacks the suffix, volumeNum stays 0
                        // and the save is refused.
                        if(volumeTxt.getText().toString().contains("ml")){
                            volumeNum=Integer.parseInt(volumeTxt.getText().toString().replace("ml",""));
                        }
                        if(volumeNum==0){
                            Toast.makeText(mContext,getString(R.string.input_must_up_zero),Toast.LENGTH_SHORT).show();
                        }else {
                            Intent intent=new Intent();
                            intent.putExtra("listview_position",index);
                            intent.putExtra("volume",volumeNum);
                            intent.putExtra("hour",fhour);
                            intent.putExtra("minute",fminute);
                            // ismodify true tells the caller to replace the row at
                            // listview_position with these values.
                            intent.putExtra("ismodify",true);
                            setResult(RESULT_OK,intent);
                            finish();
                        }
                    }else{
                        Toast.makeText(mContext,mContext.getResources().getString(R.string.repeated_plan_prompt),Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    // In add mode every existing entry is checked, since the new one has no row of
                    // its own to skip.
                    for(int i = 0;i<planList.size();i++){
                        int time1 = (int) planList.get(i).get("timeh")*60 + (int)planList.get(i).get("timem");
                        if(time1==fhour*60+fminute){
                            isTimeFree = false;
                        }
                    }
                    if(isTimeFree){
                        // Add mode uses the field directly; it defaults to 0 when the intent
                        // carried no volume, so a volume must be set through the dialog before a
                        // new entry can be saved.
                        if(volume==0){
                            Toast.makeText(mContext,getString(R.string.input_must_up_zero),Toast.LENGTH_SHORT).show();
                        }else {
                            Intent intent=new Intent();
                            intent.putExtra("listview_position",index);
                            intent.putExtra("volume",volume);
                            intent.putExtra("hour",fhour);
                            intent.putExtra("minute",fminute);
                            // No ismodify extra is added here, which is how the result of an add
                            // differs from an edit.
                            setResult(RESULT_OK,intent);
                            finish();
                        }
                    }else{
                        Toast.makeText(mContext,mContext.getResources().getString(R.string.repeated_plan_prompt),Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });



        //delete
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Delete also returns RESULT_OK, with ismodify false as the only marker telling
                // the caller to remove the row; it runs no clash or volume checks.
                Intent intent=new Intent();
                intent.putExtra("listview_position",index);
                intent.putExtra("volume",volume);
                intent.putExtra("hour",fhour);
                intent.putExtra("minute",fminute);
                intent.putExtra("ismodify",false);
                setResult(RESULT_OK,intent);
                finish();
            }
        });

    }

}
