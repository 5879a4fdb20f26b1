/*
 * Shows the automatic-mode screen for a dosing pump: a header with a connection icon, the plan
 * mode, four pump rows, and entries for anti-backflow settings and clock sync. Device input and
 * output go through the shared ModbusCommand and Communication singletons. Each action writes
 * values into command.valueHold or valueCoil, queues command strings, sets command.operate to this
 * fragment and calls comm.startWrite(). Replies return through dataOperate or errorOperate, which
 * read the funcCode field set just before queuing to know which request finished. The chosen mode
 * is cached in preferences under "auto_custom" plus the device serial number.
 */
package com.sysato.dosingpump.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.activity.ui.ModeSetActivity;
import com.sysato.dosingpump.activity.ui.PreventAntiAcitvity;
import com.sysato.dosingpump.activity.ui.SelectTextActivity;
import com.sysato.dosingpump.comman.Constants;
import com.sysato.dosingpump.comman.MessageEvent;
import com.sysato.dosingpump.comman.MessageName;
import com.sysato.dosingpump.comman.MyHandler;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoModeFragment extends Fragment implements CommandBackOperate{

    View view;
    ImageView headState;
    TextView headTxtleft,headTitle,planModeTxt;
    LinearLayout planModeLayout,line_sync_time;
    LinearLayout preventAntichemicalLayout;//防化学倒流
    AutoModeFragment.MyLvAdapter mAdapter;
    ListView listView;
    SharePreferenceUtil spUtil = null;
    String sn;
    /**
     * -1 means no mode is cached yet; 0 is auto and 1 is custom, the two values offered in the
     * mode picker.
     */
    int auto_mode = -1;
    ImageView imgToleft;
    /**
     * Default row names, indexed by list position 0 to 3; getView overwrites an entry once a
     * stored name exists, and a row click passes this entry on.
     */
    String [] pNames = {"pump1","pump2","pump3","pump4"};
    List<Map<String,String>> mSelectList = new ArrayList<>();
    ModbusCommand command = null;
    Communication comm = null;
    /**
     * Marks the pending request: 1 is the read, 2 the mode write, 3 the clock sync. dataOperate
     * branches on it, and only one value is held at a time.
     */
    int funcCode;
    DialogWaiting dialogWaiting = null;
    Time time = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.auto_mode_fragment_layout,null);
        // The serial number scopes the cached keys, e.g. serial "A1" gives the mode key
        // "auto_customA1". These reads must come before initView, which uses auto_mode.
        spUtil = new SharePreferenceUtil(getActivity(), "ksp_f04a_plus");
        sn = spUtil.getString("serial_number","");
        auto_mode = spUtil.getInt("auto_custom"+ sn,-1);
        dialogWaiting = new DialogWaiting(getActivity(),R.style.dialog_wating_style);
        time = new Time();
        initView();
        initData();
        initClick();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check avoids a second registration, since onResume runs on every return to the
        // screen while unregister happens only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        readData();
    }

    /**
     * 读取工作模式和线圈状态
     */
    private void readData(){
        // When the queue cannot accept writes, nothing is queued and no reply will come.
        if (!command.canWrite){
            return;
        }
        funcCode = 1;
        // Reads the single register 148, whose low byte holds the work mode, then queues a second
        // request starting at 33 with count 3; with funcCode 1, dataOperate caches that low byte.
        String modeCmd = String.format("%d %d %d %d", 1, 3, 148, 1);
        command.addCommand(modeCmd);
        String coilCmd = String.format("%d %d %d %d", 1, 4,
                33, 3);
        command.addCommand(coilCmd);
        // operate must point here before startWrite so the replies reach this fragment's
        // dataOperate and errorOperate.
        command.operate = this;
        comm.startWrite();
    }

    private void initView() {
        imgToleft = (ImageView) view.findViewById(R.id.head_turn_left);
        headTxtleft = (TextView) view.findViewById(R.id.device_list);
        headTitle = (TextView)view.findViewById(R.id.title);
        headState = (ImageView) view.findViewById(R.id.device_state);
        planModeLayout = (LinearLayout) view.findViewById(R.id.planningModelLayout);
        preventAntichemicalLayout = (LinearLayout) view.findViewById(R.id.prevent_antichemical_set_layout);
        planModeTxt = (TextView) view.findViewById(R.id.planningModelText);
        listView = (ListView) view.findViewById(R.id.auto_mode_set_listview);
        line_sync_time = (LinearLayout) view.findViewById(R.id.line_sync_time);
        headTitle.setText(getString(R.string.plan_set));
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();
        // The shared Communication instance gets this fragment's handler and callback, so its
        // messages and connection changes arrive here.
        comm.setHandler(handler);
        comm.setCallBack(new Communication.RequestNetCallBack() {
            @Override
            public void success(Object result) {

            }

            @Override
            public void connectState(boolean isConnect) {
                if (dialogWaiting.isShowing()){
                    dialogWaiting.dismiss();
                }
                // Stops before getActivity() is used once the fragment has left its activity.
                if (getActivity() == null){
                    return;
                }
                // Copied into a final local so the Runnable can read it on the UI thread, where
                // the icon must be changed.
                final boolean state = isConnect;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!state){
                            headState.setImageResource(R.drawable.device_offline);
                        }else {
                            headState.setImageResource(R.drawable.device_online);
                        }
                    }
                });

            }

            @Override
            public void fail(String msg) {

            }
        });
        // A value of -1 leaves the text the layout already has.
        if (auto_mode == 0){
            planModeTxt.setText(getActivity().getString(R.string.item_auto_custom_auto));
        }else if (auto_mode == 1){
            planModeTxt.setText(getActivity().getString(R.string.item_auto_custom_custom));
        }

        imgToleft.setVisibility(View.GONE);
        headTxtleft.setVisibility(View.GONE);

        mAdapter = new AutoModeFragment.MyLvAdapter();
        listView.setAdapter(mAdapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    //收到 MessageName 事件后刷新列表
    public void onEventMainThread(MessageName messageName) {
        mAdapter.notifyDataSetChanged();
    }

    private void initClick() {
        planModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptied first so repeated taps do not append duplicate entries; the value picked
                // comes back as the int extra select_result.
                mSelectList.removeAll(mSelectList);
                Map<String, String> tMap = new HashMap<String, String>();
                tMap.put("select_value", "0");
                tMap.put("select_name", getString(R.string.item_auto_custom_auto));
                mSelectList.add(tMap);
                tMap = new HashMap<String, String>();
                tMap.put("select_value", "1");
                tMap.put("select_name", getString(R.string.item_auto_custom_custom));
                mSelectList.add(tMap);
                Intent tInent = new Intent(getActivity(), SelectTextActivity.class);
                tInent.putExtra("select_list", (Serializable) mSelectList);
                tInent.putExtra("select_title", getString(R.string.work_mode_set));
                tInent.putExtra("only_time", 1);
                startActivityForResult(tInent, Constants.MODE_SELECT_SET);
            }
        });
        preventAntichemicalLayout.setOnClickListener(new View.OnClickListener() {//防化学倒流
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),PreventAntiAcitvity.class);
                startActivity(intent);
            }
        });
        line_sync_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncTime();
            }
        });
    }

    private void syncTime(){
        time.setToNow();
        command.valueHold[152] = time.year;
        // Time.month counts from 0, so January is sent as 1; weekDay counts from 0, starting on
        // Sunday.
        command.valueHold[153] = time.month+1;
        command.valueHold[154] = time.monthDay;
        command.valueHold[155] = time.hour;
        command.valueHold[156] = time.minute;
        command.valueHold[157] = time.second;
        command.valueHold[158] = time.weekDay;
        // funcCode 3 makes dataOperate show the success toast once the device has answered.
        funcCode = 3;
        // Writes the seven registers 152 to 158 filled above in one request.
        String cmd = String.format("%d %d %d %d", 1,16,
                152,7);
        command.addCommand(cmd);
        command.operate = this;
        comm.startWrite();
    }

    class MyLvAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // Fixed at four to match pNames, so positions run from 0 to 3.
            return 4;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            AutoModeFragment.ViewHolder mHolder = null;
            if (null == convertView){
                mHolder = new AutoModeFragment.ViewHolder();
                convertView  = LayoutInflater.from(getActivity()).inflate(R.layout.auto_mode_lv_list_layout,null);
                mHolder.pumpName = (TextView) convertView.findViewById(R.id.pump_nmae);
                convertView.setTag(mHolder);
            }else{
                mHolder = (AutoModeFragment.ViewHolder) convertView.getTag();
            }
            // The key is serial plus position, so serial "A1" at row 2 reads the key "A12"; an
            // empty result keeps the default name.
            String pump_name = spUtil.getString(sn+position,"");
            if (pump_name.equals("")){
                mHolder.pumpName.setText(pNames[position]);
            }else{
                mHolder.pumpName.setText(spUtil.getString(sn+position,""));
                pNames[position] = spUtil.getString(sn+position,"");
            }
            // Set on every bind because a recycled row may now stand for a different position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),ModeSetActivity.class);
                    intent.putExtra("channel_name",pNames[position]);
                    intent.putExtra("position",position);
                    startActivityForResult(intent,Constants.MODE_PARAMS_SET);
                }

            });
            return convertView;
        }
    }

    class ViewHolder{
        TextView pumpName;
    }

    private void initData() {
    }

    private MyHandler handler = new MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            // Forwards every message to Communication along with this handler.
            comm.operateHandlerMessage(getActivity(),this,msg);
        }
    };

    @Override
    public void dataOperate() {
        if (dialogWaiting.isShowing())
            dialogWaiting.dismiss();
        headState.setImageResource(R.drawable.device_online);
        // A read only refreshes the cache; the mode label is not changed here and is set from
        // preferences when the view is next built.
        if (funcCode == 1){
            spUtil.putInt("auto_custom" + sn,command.valueHold[148]&0xff);
        }else if (funcCode ==  2){
            // Masks to the low byte, the same byte onActivityResult replaced before the write.
            auto_mode = command.valueHold[148]&0xff;
            if (auto_mode == 0){
                planModeTxt.setText(getActivity().getString(R.string.item_auto_custom_auto));
            }else if (auto_mode == 1){
                planModeTxt.setText(getActivity().getString(R.string.item_auto_custom_custom));
            }
            spUtil.putInt("auto_custom" + sn,auto_mode);
            Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.toa_net_communication_success),Toast.LENGTH_SHORT).show();
            // Lets other EventBus subscribers know the mode write succeeded.
            EventBus.getDefault().post(new MessageEvent("ok"));
        }else if (funcCode == 3){
            Toast.makeText(getActivity(),getResources().getString(R.string.synchronised_success),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void errorOperate(int code) {
        if (dialogWaiting.isShowing())
            dialogWaiting.dismiss();
        headState.setImageResource(R.drawable.device_offline);
        // Code 6 gets its own message; any other code is formatted into the generic failure text.
        if (code == 6){
            Toast.makeText(getActivity(),getResources().getString(R.string.no_request),Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getActivity(),String.format(getResources().getString(R.string.toa_net_communication_failed),code),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onResume.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == Constants.MODE_SELECT_SET) {
                // Falls back to 0, the auto mode, if the extra is missing.
                auto_mode = data.getIntExtra("select_result", 0);
                // Stays up while the writes run; dataOperate, errorOperate or connectState dismiss
                // it.
                dialogWaiting.show();
                dialogWaiting.dissmissDialog(10000);
                funcCode = 2;
                // Keeps the high byte and replaces the low byte with the mode: 0x0201 with mode 0
                // becomes 0x0200.
                int highByte = command.valueHold[148]>>8;
                command.valueHold[148] = auto_mode |(highByte<<8);
                // Coils 33 and 34 are both set to 1 and sent by the third command below, which
                // starts at 33 with count 2.
                command.valueCoil[33] = 1;
                command.valueCoil[33+1] = 1;
                // Three commands are queued in order: the mode register, the clock registers 152
                // to 158 as in syncTime, then the coils. funcCode 2 decides how dataOperate treats
                // the reply.
                String modeCmd = String.format("%d %d %d", 1,
                        6, 148);
                command.addCommand(modeCmd);
                time.setToNow();
                command.valueHold[152] = time.year;
                command.valueHold[153] = time.month+1;
                command.valueHold[154] = time.monthDay;
                command.valueHold[155] = time.hour;
                command.valueHold[156] = time.minute;
                command.valueHold[157] = time.second;
                command.valueHold[158] = time.weekDay;
                String cmd = String.format("%d %d %d %d", 1,16,
                        152,7);
                command.addCommand(cmd);
                String coilCmd = String.format("%d %d %d %d", 1,15,
                        33,2);
                command.addCommand(coilCmd);
                command.operate = this;
                comm.startWrite();

            }
            // Only logged; nothing is re-read from the device here.
            if (requestCode == Constants.MODE_PARAMS_SET) {
                Log.i("rock","刷新界面");
            }
        }
    }
}
