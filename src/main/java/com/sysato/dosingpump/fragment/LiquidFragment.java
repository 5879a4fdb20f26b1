/*
 * Shows capacity, remaining volume, fill percentage, estimated days left and a level alarm for
 * four pumps in a grid, built from register arrays held by the shared ModbusCommand instance.
 * Every refresh path calls initData and then readData. initData redraws the grid from the cached
 * registers, and readData queues read requests and starts communication. The refresh paths are the
 * first resume, becoming visible, a MessageEvent, and an OK result from SolventBottleSetActivity.
 * Outcomes return through CommandBackOperate: dataOperate rebuilds the per-pump maps from the
 * register arrays and hides the waiting dialog, while errorOperate hides it and shows a toast.
 */
package com.sysato.dosingpump.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.john.waveview.WaveView;
import com.sysato.dosingpump.R;
import com.sysato.dosingpump.activity.ui.SolventBottleSetActivity;
import com.sysato.dosingpump.comman.Constants;
import com.sysato.dosingpump.comman.MessageEvent;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 液位信息
 */

public class LiquidFragment extends Fragment implements CommandBackOperate {

    View view;
    GridView gridView;
    MyGridViewAdapter mAdapter;
    ModbusCommand command = null;
    Communication comm = null;
    DialogWaiting dialogWaiting = null;
    /**
     * Set to 1 by readData; dataOperate handles a reply only while it is 1.
     */
    int funcCode;
    /**
     * Read from preferences in onCreateView; sn prefixes per-pump preference keys, and type "B8"
     * hides the alarm label.
     */
    String sn, type;
    SharePreferenceUtil spUtil;
    /**
     * Default pump names; their length of four sets the grid's item count and the loop bound in
     * updateBottleStates.
     */
    String[] pNames = {"Pump1", "Pump2", "Pump3", "Pump4"};
    /**
     * One map per pump with keys name, capacity, remain, remain_days and level_status; rebuilt by
     * updateBottleStates and read by the adapter by position.
     */
    private List<Map<String, Object>> pumps = new ArrayList<Map<String, Object>>();
    /**
     * False until the first load in onResume. After that, onResume skips the load and
     * setUserVisibleHint may refresh, so a visibility change before the views and dialog exist
     * does nothing.
     */
    boolean isNeedRefresh;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.liquid_fragment_layout, null);
        dialogWaiting = new DialogWaiting(getActivity(), R.style.dialog_wating_style);
        gridView = (GridView) view.findViewById(R.id.gridview);
        mAdapter = new MyGridViewAdapter();
        gridView.setAdapter(mAdapter);
        // Opens the bottle settings screen for the tapped pump; an OK result returns to
        // onActivityResult, which reloads.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getActivity(), SolventBottleSetActivity.class);
            intent.putExtra("nickname", pNames[position]);
            intent.putExtra("position", position);
            startActivityForResult(intent, Constants.SET_SOLVENT_BOTTLE);
        });
        // Must be set before the adapter's getView runs, because getView reads pump names and
        // alarm switches from it.
        spUtil = new SharePreferenceUtil(getActivity(), "ksp_f04a_plus");
        sn = spUtil.getString("serial_number", "");
        type = spUtil.getString("pump_type", "");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("rock", "onResume");
        // Only the first resume loads here; later reloads come from visibility, events or activity
        // results.
        if (!isNeedRefresh) {
            initData();
            dialogWaiting.show();
            dialogWaiting.dissmissDialog(5000);
            readData();
            isNeedRefresh = true;
        }
        // The check keeps repeated resumes from registering twice; the registration is released
        // only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

    }


    /**
     * Any MessageEvent reloads on the main thread without showing the waiting dialog.
     */
    public void onEventMainThread(MessageEvent event) {
        initData();
        readData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        //如果正在对用户显示，并已经初始化完毕

        if (isVisibleToUser && isNeedRefresh) {
            Log.i("rock", "isVisibleToUser");
            initData();
            dialogWaiting.show();
            dialogWaiting.dissmissDialog(5000);
            readData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Only an OK result for the bottle-settings request triggers a reload.
            if (requestCode == Constants.SET_SOLVENT_BOTTLE) {
                initData();
                dialogWaiting.show();
                dialogWaiting.dissmissDialog(5000);
                readData();
            }
        }
    }

    /**
     * Requires initData to have run first, because command and comm are fetched there. Queues
     * three request strings on the shared command and sets this fragment as its callback, so
     * dataOperate or errorOperate receives the outcome. Only then does it start writing.
     */
    private void readData() {
        Log.i("ROCK", "readData");
        funcCode = 1;
        String holdAddress1 = String.format("%d %d %d %d", 1, 3, 64, 11);
        command.addCommand(holdAddress1);
        String holdStr = String.format("%d %d %d %d", 1, 3, 0, 4);
        command.addCommand(holdStr);
        String disStr = String.format("%d %d %d %d", 1, 2, 0, 4);
        command.addCommand(disStr);
        command.operate = this;
        comm.startWrite();
    }


    /**
     * Fetches the shared instances and redraws from whatever register values they hold now, before
     * any new reply arrives.
     */
    private void initData() {
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();
        updateBottleStates();
    }

    private void updateBottleStates() {
        // The low byte of register 148 selects how the dose is found; its high byte is also pump
        // 0's entry count in the else branch below.
        int unit = command.valueHold[148] & 0xFF;
        pumps.clear();
        for (int i = 0; i < pNames.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", pNames[i]);
            // Capacity and remaining volume are stored in tenths, so a register value of 5000
            // gives 500.0.
            map.put("capacity", (float) (command.valueHold[64 + i] / 10.0));
            map.put("remain", (float) (command.valueHold[70 + i] / 10.0));
            float dose = 0.0f;
            if (unit == 0) {
                // Joins two registers as the high and low 16-bit halves and reinterprets the 32
                // bits as a float.
                dose = Float.intBitsToFloat((command.valueHold[19 + 2 * i] << 16) + command.valueHold[20 + 2 * i]);
            } else {
                // The high byte of register 148 + i gives the number of entries to add. Each
                // pump's entries sit in a 48-register block starting at 199 + 48 * i, so pump 1's
                // block starts at 247.
                int doseCount = command.valueHold[148 + i] >> 8;
                for (int j = 0; j < doseCount; j++) {
                    dose += command.valueHold[199 + j + 48 * i];
                }
            }

            int remainDay = 0;
            // When remaining exceeds capacity, the surplus is treated as 0, matching the clamp in
            // getView. The estimate then becomes 0 days, or -1 if the dose is 0.
            if (Float.valueOf((float) (command.valueHold[64 + i] / 10.0)) < command.valueHold[70 + i] / 10.0f) {
                remainDay = getRemainDays(i, command.valueHold[2 + i], dose, 0.0f);
            } else {
                remainDay = getRemainDays(i, command.valueHold[2 + i], dose, command.valueHold[70 + i] / 10.0f);
            }

            Log.i("ROCK", "dose:" + dose + ",remain:" + command.valueHold[70 + i] / 10.0f);

            map.put("remain_days", remainDay);
            // Taken from the discrete array at the pump's index; getView shows the alarm when it
            // is 1.
            map.put("level_status", command.valueDisc[i]);
            pumps.add(map);
        }
        mAdapter.notifyDataSetChanged();
    }


    /**
     * 计算剩余使用天数
     *
     * @param period  周期
     * @param dose    当前的剂量
     * @param surplus 剩余量
     */
    public int getRemainDays(int pumpIndex, int period, float dose, float surplus) {
        // Returns -1 when the dose is 0, or no weekday is set. The grid shows that as not in use.
        int remainDay = 0;
        if (dose == 0) {
            remainDay = -1;
        } else {
            // Periods below 4 scale surplus per dose by the period, truncated toward zero: surplus
            // 100, dose 5 and period 2 give 40 days.
            if (period < 4) {
                remainDay = (int) ((surplus / dose) * period);
            } else {
                //天数
                int days = 0;
                // Counts the set bits among the seven low bits of the pump's weekday register. For
                // example, surplus 100, two days set and dose 5 give (100 / 2 / 5) * 7 = 70.
                for (int j = 0; j < 7; j++) {
                    if ((command.valueHold[10 + pumpIndex] & (1 << j)) >0) {
                        days++;
                    }
                }
                // No weekday set means the pump never doses, which shows as not in use.
                remainDay = days == 0 ? -1 : (int) (((surplus / days) / dose) * 7);
            }
        }
        return remainDay;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws from the current pumps list without requesting new data.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void dataOperate() {
        // Ignores replies unless readData set funcCode to 1.
        if (funcCode == 1) {
            updateBottleStates();
            if (dialogWaiting.isShowing())
                dialogWaiting.dismiss();
        }
    }

    @Override
    public void errorOperate(int error) {
        if (dialogWaiting.isShowing())
            dialogWaiting.dismiss();
        // Error code 0x06 gets its own message; any other code is formatted into the
        // communication-failed text.
        if (error == 0x06)
            Toast.makeText(getActivity(), getResources().getString(R.string.no_request),
                    Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getActivity(), String.format(getResources().getString(R.string.toa_net_communication_failed),
                    error), Toast.LENGTH_SHORT).show();
    }

    private void initView() {

    }


    /**
     * Always reports four items from pNames. getItem returns null, so rows are bound by position
     * against the pumps list.
     */
    class MyGridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pNames.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled view brings its ViewHolder back through the tag, so the lookups run only
            // on first inflation.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.titration_liquid_gridview_item, null);
                holder.pumpName = (TextView) convertView.findViewById(R.id.pump_name);
                holder.waveView = (WaveView) convertView.findViewById(R.id.gridview_waveview);
                holder.allVolume = (TextView) convertView.findViewById(R.id.all_volume);
                holder.txtSurplus = (TextView) convertView.findViewById(R.id.txt_surplus);
                holder.useDays = (TextView) convertView.findViewById(R.id.could_use_days);
                holder.liquidAlarm = (TextView) convertView.findViewById(R.id.liquid_alarm);
                holder.liquidPercent = (TextView)convertView.findViewById(R.id.liquid_percent);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A custom name saved under the serial number plus position replaces the default; an
            // empty value means none is saved.
            String sPumpName = spUtil.getString(sn + position, "");
            if (sPumpName.equals("")) {
                holder.pumpName.setText(pNames[position]);
            } else {
                holder.pumpName.setText(sPumpName);
            }

            // Values are filled only once pumps holds this position; until then the row shows only
            // its name.
            if(pumps.size()>position){
                // Remaining above capacity is shown as 0 ml, and that 0 also drives the
                // percentage.
                float allVolume = (float) pumps.get(position).get("capacity");
                float surplus = (float) pumps.get(position).get("remain");
                if(allVolume<surplus)
                    surplus = 0;
                holder.allVolume.setText(allVolume+"ml");
                holder.txtSurplus.setText(surplus+"ml");
                if ((int) pumps.get(position).get("remain_days")==-1){
                    holder.useDays.setText(getString(R.string.not_use));
                }else{
                    holder.useDays.setText(String.format("%d",pumps.get(position).get("remain_days")) +getString(R.string.day));
                }
                // The alarm shows only when the saved switch for this pump is 1 and the level
                // status is 1.
                if(spUtil.getInt("liquid_switch_state" + sn + position, 0) == 0x01
                        && (int) pumps.get(position).get("level_status") == 0x01){
                    holder.liquidAlarm.setVisibility(View.VISIBLE);
                }else{
                    holder.liquidAlarm.setVisibility(View.GONE);
                }
                // Red warns of 2 days or fewer; a pump not in use (-1) has no days to warn of.
                if ((int) pumps.get(position).get("remain_days")<=2 && (int) pumps.get(position).get("remain_days")!=-1){
                    holder.useDays.setTextColor(Color.RED);
                }else{
                    holder.useDays.setTextColor(holder.txtSurplus.getTextColors());
                }
                float percent = 0.0f;
                // Guarded on capacity, so zero capacity leaves 0%. For example, 250 of 500 ml
                // gives 0.5, shown as "50.0%" with wave progress 50.
                if((float) pumps.get(position).get("capacity") > 0.0f){
                    percent = surplus/allVolume;
                }

                int showPercent = (int) (percent * 100);
                Log.i("rock","百分比："+showPercent);
                holder.liquidPercent.setText(String.format("%.1f",percent*100)+"%");
                holder.waveView.setProgress(showPercent);
            }
            // Type B8 hides the alarm after all other settings are applied, even for rows without
            // data.
            if(type.equals("B8")){
                holder.liquidAlarm.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    class ViewHolder {
        TextView pumpName, allVolume, txtSurplus, useDays,liquidPercent,liquidAlarm;
        WaveView waveView;
    }
}
