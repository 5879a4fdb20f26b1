/*
 * Shows the dosing plan of each of four pumps as a list under a tappable header, built from
 * holding registers cached in the shared ModbusCommand. onCreateView loads the serial number and
 * the plan mode from preferences, then initView binds one adapter to each planLists list and sets
 * up the header icon. On each resume or MessageEvent, readData queues a one-register read whose
 * reply dataOperate stores as the mode. initData then rebuilds the lists from the cached
 * registers, and setHeadView fills in the pump names and daily totals. Mode 0 derives hourly dose
 * times, while mode 1 lists stored time and volume entries.
 */
package com.sysato.dosingpump.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.comman.MessageEvent;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.util.SharePreferenceUtil;
import com.sysato.dosingpump.view.MyAlertDialog;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 计划列表
 */

public class PlanListFragment extends Fragment implements CommandBackOperate {
    public static final String TAG = "ROCK";
    View view;
    ListView pump1ListView;
    ListView pump2ListView;
    ListView pump3ListView;
    ListView pump4ListView;
    TextView titleTxt1;
    TextView titleTxt2;
    TextView titleTxt3;
    TextView titleTxt4;
    TextView dayValueTxt1;
    TextView dayValueTxt2;
    TextView dayValueTxt3;
    TextView dayValueTxt4;
    TextView deviceList;
    ImageView head_turn_left;
    ImageView deviceState;
    LinearLayout pump1Layout;
    LinearLayout pump2Layout;
    LinearLayout pump3Layout;
    LinearLayout pump4Layout;

    MyAdapter mAdapter1;
    MyAdapter mAdapter2;
    MyAdapter mAdapter3;
    MyAdapter mAdapter4;
    List<Map<String, Object>> planLists1 = new ArrayList<>();
    List<Map<String, Object>> planLists2 = new ArrayList<>();
    List<Map<String, Object>> planLists3 = new ArrayList<>();
    List<Map<String, Object>> planLists4 = new ArrayList<>();

    /**
     * Default header titles, used when no custom name is saved under sn plus the pump index.
     */
    String[] pNames = {"pump1","pump2","pump3","pump4"};
    float[] doseVolumes = new float[4];      //每天补液量
    /**
     * These are also summed up to each pump to give the minute shown in mode 0 times.
     */
    int[] preventtimes = new int[4];    //间隔
    int[] worktimes = new int[4];       //补液次数
    /**
     * Per-pump entry counts in mode 1, taken from the high bytes of registers 148 to 151.
     */
    int[] tmpCounts = new int[4];
    /**
     * Same order as pNames and filled in initView, so setHeadView can pair them by index.
     */
    TextView[] textViews;

    SharePreferenceUtil  spUtil = null;
    Vibrator mVibrator;

    /**
     * Rebuilds the lists from the registers already cached, without queuing a new read.
     */
    public void set() {
        initData();
        Log.i("rock", "Plan_set");
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.plan_list_fragment_layout, null);
        isDestory = false; // HomeActivity keeps this fragment (static) for the next home screen
        // "mode_info" only supplies modeState on resume. "ksp_f04a_plus" holds the serial number
        // and, keyed by it, the plan mode, pump names and liquid switch states.
        sharePreferenceUtil = new SharePreferenceUtil(getActivity(), "mode_info");
        dialogWaiting = new DialogWaiting(getActivity(), R.style.dialog_wating_style);
        spUtil = new SharePreferenceUtil(getActivity(), "ksp_f04a_plus");
        // sn is the suffix of every per-device key. auto_mode stays -1 when no mode was ever
        // stored for this device.
        sn = spUtil.getString("serial_number", "");
        auto_mode = spUtil.getInt("auto_custom"+sn, -1);
        // The vibrator is fetched before initView because initView calls callShaking, which uses
        // it.
        mVibrator = (Vibrator)getActivity().getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // initView must run first, since initClick attaches listeners to the views it finds.
        initView();
        initClick();
        return view;
    }

    /**
     * Queues a read of one holding register, 148, from unit 1 with Modbus function 3, and returns
     * at once when the command object is not writable. funcCode 1 tells dataOperate that the reply
     * carries the mode.
     */
    private void readData() {
        /*读保持寄存器，从148寄存器读取1个数据*/
        if (!command.canWrite) {
            return;
        }
        funcCode = 1;
        String cmd_str = String.format("%d %d %d %d", 1, 3, 148, 1);
        command.addCommand(cmd_str);
        // Makes this fragment the target whose dataOperate and errorOperate handle the outcome.
        command.operate = this;
        comm.startWrite();
    }

    /**
     * Needs initView to have run, because every added row notifies an adapter. Rows come from
     * command.valueHold as it is now, and this method does not wait for readData's reply.
     */
    private void initData() {
        planLists1.clear();
        planLists2.clear();
        planLists3.clear();
        planLists4.clear();
        // Any stored mode above 1 is drawn as mode 0. A mode of -1 matches neither branch, so the
        // lists stay empty and the headers are left as they were.
        if(auto_mode>1){
            auto_mode = 0;
        }
        if (auto_mode == 0) {
            for (int pumpIndes = 0; pumpIndes < doseVolumes.length; pumpIndes++) {
                // The high word sits at 19+2i and the low word at 20+2i, and together they form
                // the float's bits. For example, pump 2 uses registers 21 and 22.
                int highWord = command.valueHold[19+2*pumpIndes];
                int lowWord = command.valueHold[19+2*pumpIndes+1];
                doseVolumes[pumpIndes] = Float.intBitsToFloat(lowWord+(highWord << 16));
                worktimes[pumpIndes] = command.valueHold[32+pumpIndes];
                preventtimes[pumpIndes] = Integer.parseInt(String.format("%d",command.valueHold[106+pumpIndes]));
                // The start and end hours are in the high bytes of registers 165+2i and 166+2i.
                int start_h = (command.valueHold[165+pumpIndes*2]>>8)&0xff;
                int end_h = (command.valueHold[166+pumpIndes*2]>>8)&0xff;

                // The minute is cumulative across pumps. Intervals of 5, 3, 4 and 2 give minutes
                // 5, 8, 12 and 14 for pumps 1 to 4.
                int timemin = 0;
                for (int z = 0; z <= pumpIndes; z++) {
                    timemin += preventtimes[z];
                }

                // Starts at -1 so that no hour matches it until start_h sets it.
                int tempNum = -1;
                // Always 24 rows, with index 1 to 24; hours without a dose show "--:--".
                for (int time_h = 0; time_h < 24; time_h++) {
                    Map<String, Object> map = new HashMap<>();
                    // Caps the dose count at the window length. Start 8 and end 10 with 5 doses
                    // caps it to 3. When end is not before start, this keeps the step used below
                    // at 1 or more.
                    if(worktimes[pumpIndes]>(end_h-start_h)){
                        worktimes[pumpIndes] = (end_h-start_h)+1;
                    }
                    // With 1 or 2 doses, marks start_h and, for 2, a second hour halfway through
                    // the window. For example, start 8 and end 19 give a span of 12, so the second
                    // dose is at 8+12/2 = 14. No doses mark no hour.
                    if ((time_h == start_h || time_h == tempNum) && worktimes[pumpIndes] <= 2 && worktimes[pumpIndes] != 0) {
                        if(worktimes[pumpIndes]==1){
                            tempNum = -1;
                        }else {
                            tempNum = ((end_h - start_h + 1) / (worktimes[pumpIndes])) + start_h;
                        }
                        map.put("index", time_h + 1);
                        map.put("time", String.format("%02d:%02d", time_h, timemin));
                    } else if (worktimes[pumpIndes] > 2 && (time_h >= start_h && time_h <= end_h)  && worktimes[pumpIndes]!=0) {
                        // Doses are counted from start_h: start 8, end 19 and 4 doses give 8, 11, 14, 17.
                        if ((time_h - start_h) % ((end_h - start_h + 1) / worktimes[pumpIndes]) == 0 ) {
                            map.put("index", time_h + 1);
                            map.put("time", String.format("%02d:%02d", time_h, timemin));
                        } else {
                            map.put("index", time_h + 1);
                            map.put("time", "--:--");
                        }
                    } else {
                        map.put("index", time_h + 1);
                        map.put("time", "--:--");
                    }

                    // Each row goes to its pump's list, which is the same object that pump's
                    // adapter displays.
                    if (pumpIndes == 0) {
                        planLists1.add(map);
                        mAdapter1.notifyDataSetChanged();
                    } else if (pumpIndes == 1) {
                        planLists2.add(map);
                        mAdapter2.notifyDataSetChanged();
                    } else if (pumpIndes == 2) {
                        planLists3.add(map);
                        mAdapter3.notifyDataSetChanged();
                    } else if (pumpIndes == 3) {
                        planLists4.add(map);
                        mAdapter4.notifyDataSetChanged();
                    }

                }

            }
            setHeadView();
        } else if (auto_mode == 1) {
                // These lists were already cleared at the top of the method.
                planLists1.clear();
                planLists2.clear();
                planLists3.clear();
                planLists4.clear();
            for (int pumpIndes = 0; pumpIndes <tmpCounts.length ; pumpIndes++) {
                // Register 148 packs two values: its low byte is the mode, as read in dataOperate,
                // and its high byte is pump 1's entry count.
                tmpCounts[pumpIndes] = command.valueHold[148 + pumpIndes]>>8;//命令个数
                Log.i(TAG,"自定义模式1");
                for (int z = 0; z < tmpCounts[pumpIndes]; z++) {
                    // 超出保持寄存器范围的计划跳过
                    if(48*pumpIndes+199+z>370){
                        continue;
                    }
                    Map<String, Object> map = new HashMap<>();
                    // Entry z's time is in register 175+48i+z (hour in the high byte, minute in
                    // the low byte) and its volume is in 199+48i+z. Pump 2's first entry therefore
                    // uses registers 223 and 247.
                    int hour = (command.valueHold[175+48*pumpIndes+z]>>8)&0xff;
                    int min = command.valueHold[175+48*pumpIndes+z]&0xff;
                    // In mode 1 the index is the entry number, not the hour.
                    map.put("index", z+1 );
                    map.put("time", String.format("%02d:%02d", hour,min));
                    map.put("volume",command.valueHold[48*pumpIndes+199+z] );
                    if (pumpIndes == 0) {
                        planLists1.add(map);
                        mAdapter1.notifyDataSetChanged();
                    } else if (pumpIndes == 1) {
                        planLists2.add(map);
                        mAdapter2.notifyDataSetChanged();
                    } else if (pumpIndes == 2) {
                        planLists3.add(map);
                        mAdapter3.notifyDataSetChanged();
                    } else if (pumpIndes == 3) {
                        planLists4.add(map);
                        mAdapter4.notifyDataSetChanged();
                    }
                }
            }
            setHeadView();
        }
    }

    /**
     * Sets the four header names and daily totals. It relies on initData having filled doseVolumes
     * or the lists for the current mode.
     */
    private void setHeadView() {
        for (int i = 0; i < pNames.length; i++) {
            // A custom name saved under sn plus the index replaces the default name.
            if(spUtil.getString(sn+i, "").equals("")) {
                textViews[i].setText(pNames[i]);
            }else{
                textViews[i].setText(spUtil.getString(sn+i, ""));
            }
        }

        DecimalFormat df = new DecimalFormat("0.0");
        if (auto_mode == 0) {
            Log.i("rock", "doseVolumes[0]:" + doseVolumes[0]);
            Log.i("rock", "doseVolumes[1]:" + doseVolumes[1]);
            Log.i("rock", "doseVolumes[2]:" + doseVolumes[2]);
            Log.i("rock", "doseVolumes[3]:" + doseVolumes[3]);
            dayValueTxt1.setText(df.format(doseVolumes[0]) + "ml");
            dayValueTxt2.setText(df.format(doseVolumes[1]) + "ml");
            dayValueTxt3.setText(df.format(doseVolumes[2]) + "ml");
            dayValueTxt4.setText(df.format(doseVolumes[3]) + "ml");
        }else if(auto_mode == 1){
            // Mode 1 totals are the sum of the entry volumes. Entries of 10 and 15 show "25.0ml".
            int sum1 = 0;
            for (int i = 0; i < planLists1.size(); i++) {
                sum1+=Integer.parseInt(String.valueOf(planLists1.get(i).get("volume")));
            }
            int sum2 = 0;
            for (int i = 0; i < planLists2.size(); i++) {
                sum2+=Integer.parseInt(String.valueOf(planLists2.get(i).get("volume")));
            }
            int sum3 = 0;
            for (int i = 0; i < planLists3.size(); i++) {
                sum3+=Integer.parseInt(String.valueOf(planLists3.get(i).get("volume")));
            }
            int sum4 = 0;
            for (int i = 0; i < planLists4.size(); i++) {
                sum4+=Integer.parseInt(String.valueOf(planLists4.get(i).get("volume")));
            }
            dayValueTxt1.setText(df.format(sum1) + "ml");
            dayValueTxt2.setText(df.format(sum2) + "ml");
            dayValueTxt3.setText(df.format(sum3) + "ml");
            dayValueTxt4.setText(df.format(sum4) + "ml");

        }
    }

    /**
     * Both header controls go back the same way.
     */
    private void initClick() {
        deviceList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        head_turn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    private void initView() {
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();
        // The liquid alarm check runs once per created view, before the lists are filled.
        callShaking();
        pump1ListView = (ListView) view.findViewById(R.id.pump1_listview);
        pump2ListView = (ListView) view.findViewById(R.id.pump2_listview);
        pump3ListView = (ListView) view.findViewById(R.id.pump3_listview);
        pump4ListView = (ListView) view.findViewById(R.id.pump4_listview);
        deviceList = (TextView) view.findViewById(R.id.device_list);
        head_turn_left = (ImageView) view.findViewById(R.id.head_turn_left);
        deviceState = (ImageView) view.findViewById(R.id.device_state);
        pump1Layout = (LinearLayout) view.findViewById(R.id.pump1_layout);
        pump2Layout = (LinearLayout) view.findViewById(R.id.pump2_layout);
        pump3Layout = (LinearLayout) view.findViewById(R.id.pump3_layout);
        pump4Layout = (LinearLayout) view.findViewById(R.id.pump4_layout);
        titleTxt1 = (TextView) view.findViewById(R.id.title_txt1);
        titleTxt2 = (TextView) view.findViewById(R.id.title_txt2);
        titleTxt3 = (TextView) view.findViewById(R.id.title_txt3);
        titleTxt4 = (TextView) view.findViewById(R.id.title_txt4);
        dayValueTxt1 = (TextView) view.findViewById(R.id.day_add_volume1);
        dayValueTxt2 = (TextView) view.findViewById(R.id.day_add_volume2);
        dayValueTxt3 = (TextView) view.findViewById(R.id.day_add_volume3);
        dayValueTxt4 = (TextView) view.findViewById(R.id.day_add_volume4);

        textViews = new TextView[]{titleTxt1,titleTxt2,titleTxt3,titleTxt4};

        // The adapters hold the planLists objects themselves, so the clear and add calls in
        // initData change what they show.
        mAdapter1 = new MyAdapter(0, planLists1);
        mAdapter2 = new MyAdapter(1, planLists2);
        mAdapter3 = new MyAdapter(2, planLists3);
        mAdapter4 = new MyAdapter(3, planLists4);
        pump1ListView.setAdapter(mAdapter1);
        pump2ListView.setAdapter(mAdapter2);
        pump3ListView.setAdapter(mAdapter3);
        pump4ListView.setAdapter(mAdapter4);
        pump1Layout.setOnClickListener(mOnClickListener);
        pump2Layout.setOnClickListener(mOnClickListener);
        pump3Layout.setOnClickListener(mOnClickListener);
        pump4Layout.setOnClickListener(mOnClickListener);
        // Mode 0 plans start expanded; any other mode starts collapsed.
        if (auto_mode == 0) {
            pump1ListView.setVisibility(View.VISIBLE);
            pump2ListView.setVisibility(View.VISIBLE);
            pump3ListView.setVisibility(View.VISIBLE);
            pump4ListView.setVisibility(View.VISIBLE);
        } else {
            pump1ListView.setVisibility(View.GONE);
            pump2ListView.setVisibility(View.GONE);
            pump3ListView.setVisibility(View.GONE);
            pump4ListView.setVisibility(View.GONE);
        }

        comm.setCallBack(new Communication.RequestNetCallBack() {
            @Override
            public void success(Object o) {

            }

            @Override
            public void fail(String msg) {

            }

            @Override
            public void connectState(final boolean state) {
                // The waiting dialog is closed even after detach; only the icon update is skipped.
                if (dialogWaiting.isShowing()) {
                    dialogWaiting.dismiss();
                }
                // Set by onDetach. After that point getActivity would return null.
                if (isDestory) {
                    return;
                }
                // ImageView changes must run on the UI thread, so the update is posted there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!state) {
                            deviceState.setImageResource(R.drawable.device_offline);
                        } else {
                            deviceState.setImageResource(R.drawable.device_online);
                        }
                    }
                });
            }
        });

    }

    /**
     * Tapping a pump header shows or hides that pump's list.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pump1_layout:
                    // Only GONE counts as hidden; any other state is switched to GONE.
                    if (pump1ListView.getVisibility() == View.GONE) {
                        pump1ListView.setVisibility(View.VISIBLE);
                    } else {
                        pump1ListView.setVisibility(View.GONE);
                    }
                    break;
                case R.id.pump2_layout:
                    if (pump2ListView.getVisibility() == View.GONE) {
                        pump2ListView.setVisibility(View.VISIBLE);
                    } else {
                        pump2ListView.setVisibility(View.GONE);
                    }
                    break;
                case R.id.pump3_layout:
                    if (pump3ListView.getVisibility() == View.GONE) {
                        pump3ListView.setVisibility(View.VISIBLE);
                    } else {
                        pump3ListView.setVisibility(View.GONE);
                    }
                    break;
                case R.id.pump4_layout:
                    if (pump4ListView.getVisibility() == View.GONE) {
                        pump4ListView.setVisibility(View.VISIBLE);
                    } else {
                        pump4ListView.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Lists one plan, showing only each row's "time" text; the volume in mode 1 rows is not drawn
     * here.
     */
    class MyAdapter extends BaseAdapter{
        int id;
        List<Map<String, Object>> mList;

        public MyAdapter(int slect, List<Map<String, Object>> list){
            this.id = slect;
            this.mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            // Inflates a row only when there is no recycled view. Reused rows get their TextView
            // back from the tag.
            if(convertView == null){
                holder = new ChildViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.expandlistview_child_layout, null);
                holder.timeTxt = (TextView) convertView.findViewById(R.id.expand_lv_child_timetxt);
                convertView.setTag(holder);
            }else{
                holder = (ChildViewHolder) convertView.getTag();
            }

            holder.timeTxt.setText(""+mList.get(position).get("time"));
            Log.i(TAG,"MLIST:"+mList.get(position).get("time"));
            return convertView;
        }
    }

    class ChildViewHolder {
        TextView timeTxt;
    }

     @Override
     public void onDetach() {
        // Marks the fragment as detached so that the connection callback stops touching views.
        isDestory = true;
        super.onDetach();
    }

    /**
     *液位监控、振动手机报警
     */
    private void callShaking() {
        // Alerts when any pump has its liquid switch enabled in preferences and its discrete
        // input, valueDisc[i], reads 1. It builds a label per alarmed pump, vibrates once and
        // shows a dialog.
        String switchAttr = "";
        boolean switchBoolean = false;
        for (int i = 0;i < 4;i ++){
            if (spUtil.getInt("liquid_switch_state"+sn+i, 0) == 1) {
                if (command.valueDisc[i] == 1) {
                    switchAttr = switchAttr + getString(R.string.liquidLevel)+(i+1)+",";
                    Log.i("rock","LIQUID_SWITCH_STATE-"+i+"true");
                    switchBoolean =true;
                }
            }
        }
        // Drops the trailing comma, so alarms on pumps 1 and 3 read as label1,label3.
        if(switchAttr.contains(",")){
            switchAttr = switchAttr.substring(0, switchAttr.length()-1);
        }

        if(switchBoolean){
            // The device waits 500 ms, vibrates for 1000, pauses for 300 and vibrates for 1500. A
            // repeat index of -1 plays the pattern once.
            mVibrator.vibrate(new long[]{500,1000,300,1500},-1);
            final MyAlertDialog finalAlertdialog = new MyAlertDialog(getActivity(), switchAttr +
                    getString(R.string.annormal_alarm_information), "", 1, "",
                    getString(R.string.i_know));
            // The alert closes only through its button.
            finalAlertdialog.setCanceledOnTouchOutside(false);
            finalAlertdialog.setClick(new MyAlertDialog.OnClickListener() {
                @Override
                public void QueryAlertInfo() {
                    finalAlertdialog.dismiss();
                }

                @Override
                public void cancel() {

                }
            });
            finalAlertdialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        modeState = sharePreferenceUtil.getInt("sp_mode_state",0);
        // Queues the device mode read, then redraws at once from the cached registers and the mode
        // already in auto_mode.
        readData();
        initData();
        // onResume runs many times, so the fragment only registers with EventBus when it is not
        // already registered.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    /**
     * EventBus delivers MessageEvent here on the main thread. The mode is reloaded from
     * preferences, where dataOperate stores it, before the lists are redrawn.
     */
    public void onEventMainThread(MessageEvent messageEvent) {
        Log.i(TAG, "onEventMainThread");
        auto_mode = spUtil.getInt("auto_custom"+sn, -1);
        if (auto_mode == 0) {
            pump1ListView.setVisibility(View.VISIBLE);
            pump2ListView.setVisibility(View.VISIBLE);
            pump3ListView.setVisibility(View.VISIBLE);
            pump4ListView.setVisibility(View.VISIBLE);
        } else {
            pump1ListView.setVisibility(View.GONE);
            pump2ListView.setVisibility(View.GONE);
            pump3ListView.setVisibility(View.GONE);
            pump4ListView.setVisibility(View.GONE);
        }
        readData();
        initData();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A reply counts as the device being online. For the mode read, the mode is saved per serial
     * number, and auto_mode picks it up on the next onCreateView or MessageEvent.
     */
    @Override
    public void dataOperate() {
        deviceState.setImageResource(R.drawable.device_online);
        if (funcCode == 1) {
            int temp_mode = command.valueHold[148] & 0xff;  //获取设备功能模式 0x94
            spUtil.putInt("auto_custom"+sn,temp_mode);
        }
    }

    @Override
    public void errorOperate(int errID) {
        // Any command error shows the device as offline.
        deviceState.setImageResource(R.drawable.device_offline);
        if (funcCode == 1) {
        }
    }

    boolean isrefresh = false;
    int modeState;
    /**
     * -1 until it is read from preferences, and while it stays -1 initData draws nothing.
     */
    int auto_mode = -1;
    /**
     * 1 marks the pending request as the mode read.
     */
    int funcCode;
    ModbusCommand command = null;
    Communication comm = null;
    String sn;
    DialogWaiting dialogWaiting = null;
    SharePreferenceUtil sharePreferenceUtil = null;
    /**
     * True after onDetach and reset to false in onCreateView.
     */
    boolean isDestory;

}
