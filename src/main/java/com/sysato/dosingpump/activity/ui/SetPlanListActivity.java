/*
 * Shows and edits the dosing schedule for one pump as a list of time and volume plans. The pump is
 * chosen by the "position" extra, and the plans live in the shared ModbusCommand.valueHold array.
 * initData unpacks the plan count and each plan's hour, minute and volume from that array into
 * planList, sorts the list by time of day and refreshes the adapter. Adding and editing both go
 * through ModifyPlanActivity. onActivityResult merges the editor's result into planList, re-sorts
 * it, and saveData packs the list back into valueHold. The save button returns the plan count and
 * total volume to the caller, while readData queues requests whose completion comes back through
 * dataOperate or errorOperate.
 */
package com.sysato.dosingpump.activity.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.comman.Constants;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogWaiting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetPlanListActivity extends BaseActivity implements CommandBackOperate{

    ImageView imgToleft;
    TextView headTxtleft, headTitle, headConfirm;
    ImageView headState;
    ListView planListView;
    Button btnSave;

    /**
     * Shared singletons fetched in initData; command also holds the valueHold array that every
     * read and write in this activity goes through.
     */
    ModbusCommand command = null;
    Communication comm = null;
    /**
     * Set to 1 by readData so that dataOperate knows to rebuild the list; errorOperate also checks
     * for 2 but takes no action for either value.
     */
    int funcCode;

    /**
     * Each map holds the keys index, timeh, timem and volume as int values; the adapter, the sort
     * and saveData all read these keys back with int casts.
     */
    List<Map<String, Object>> planList= new ArrayList<Map<String, Object>>();
    PlanListViewAdapter mAdapter;
    DialogWaiting dialogWaiting = null;

    /**
     * 计划数量
     */
    int planCount;
    /**
     * Pump index taken from the caller, defaulting to 0; every valueHold address used below is
     * offset by it.
     */
    int mposition;
    Context mContext;
    String pNmae;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_plan_list);
        mposition = getIntent().getIntExtra("position", 0);
        pNmae = getIntent().getStringExtra("nickname");
        mContext = this;
        dialogWaiting = new DialogWaiting(mContext, R.style.dialog_wating_style);
        // initView must run before initData, because initData calls notifyDataSetChanged on the
        // adapter that initView creates.
        initView();
        initData();
        initClick();

    }

    private void initView() {
        imgToleft = findViewById(R.id.head_turn_left);
        headTxtleft = findViewById(R.id.device_list);
        headTitle = findViewById(R.id.title);
        headState = findViewById(R.id.device_state);
        headConfirm = findViewById(R.id.confirm);
        planListView = findViewById(R.id.plan_list_listView);
        btnSave = findViewById(R.id.btn_save);

        headConfirm.setText(getString(R.string.add));
        headState.setVisibility(View.GONE);
        headConfirm.setVisibility(View.VISIBLE);
        headTxtleft.setText(getString(R.string.back));
        headTitle.setText(getString(R.string.set_plan));
        mAdapter = new PlanListViewAdapter();
        planListView.setAdapter(mAdapter);

        planListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Opens the editor prefilled with this row; listview_position comes back in the
                // result so onActivityResult knows which entry to change or remove.
                Intent intent = new Intent(mContext, ModifyPlanActivity.class);
                intent.putExtra("position", mposition);
                intent.putExtra("listview_position", position);
                intent.putExtra("nickname", pNmae);
                intent.putExtra("hour", (int)planList.get(position).get("timeh"));
                intent.putExtra("minute", (int)planList.get(position).get("timem"));
                intent.putExtra("volume", (int)planList.get(position).get("volume"));
                // The whole list is passed along; it is an ArrayList of HashMaps, and both types
                // are serializable.
                intent.putExtra("plan_lists", (Serializable) planList);
                intent.putExtra("is_add_plan", false);
                intent.putExtra("title", getString(R.string.modify_plan));
                startActivityForResult(intent, Constants.MODIFY_PLAN);


            }
        });

    }

    private void initData() {
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();
        // The plan count sits in the high byte of one register per pump, at 148 plus the pump
        // index.
        planCount = command.valueHold[mposition + 148] >> 8;
        planList.clear();
        for(int i = 0; i < planCount; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            // Each pump has a 48-register stride. Plan i's time is at 175 + 48*pos + i, with the
            // hour in the high byte and the minute in the low byte, so 0x081E gives 8:30. The
            // plan's volume sits 24 registers later, at 199 + 48*pos + i.
            int h = (command.valueHold[mposition * 48 + 175 + i] >> 8) & 0xff;
            int m = (command.valueHold[mposition * 48 + 175 + i]) & 0xff;
            Log.i("rock", "min:" + command.valueHold[mposition * 48 + 175 + i]);
            map.put("index", i + 1);
            map.put("timeh", h);// 时
            map.put("timem", m);// 分
            map.put("volume", command.valueHold[mposition * 48 + 199 + i]);
            planList.add(map);
        }
        // The indexes set in the loop are replaced by listSort with positions in time order.
        listSort(planList);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 计划排序
     * @param list
     */
    private void listSort(List<Map<String, Object>> list) {
        List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
        mList.addAll(list);
        Collections.sort(mList, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> map, Map<String, Object> other) {
                // Compares minutes since midnight: 7:45 gives 465 and 8:30 gives 510, so 7:45
                // sorts first. Hours and minutes come from single bytes, so the difference stays
                // small.
                return (int) map.get("timeh") * 60 + (int) map.get("timem") - (((int) other.get("timeh") * 60 + (int) other.get("timem")));
            }
        });

        // Renumbers from 1 after sorting, so row labels follow time order rather than the order in
        // which plans were read or added.
        int mindex = 0;
        for (Map<String, Object> map : mList) {
            mindex++;
            map.put("index", mindex);
        }
        // A copy was sorted because list is planList itself; clearing it and refilling it keeps
        // the same list object in place.
        planList.clear();
        planList.addAll(mList);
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


        //增加点击
        //超过上限时提示
        headConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The limit is 24 plans, matching the 24 registers between the time block at 175
                // and the volume block at 199.
                if (planList.size() > 23) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.max_add_plan_size_hint), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(mContext, ModifyPlanActivity.class);
                intent.putExtra("position", mposition);
                intent.putExtra("nickname", pNmae);
                intent.putExtra("is_add_plan", true);
                intent.putExtra("title", getString(R.string.modify_plan));
                startActivityForResult(intent, Constants.ADD_PLAN);

            }
        });

        //保存
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns plan_size and the summed volume of all plans as a string; for example,
                // volumes 10 and 25 give "35".
                Intent intent = new Intent();
                intent.putExtra("plan_size", planList.size());
                long dayValue = 0;
                for (int i = 0; i < planList.size(); i ++) {
                    dayValue += (int)planList.get(i).get("volume");
                }
                intent.putExtra("day_value",  dayValue + "");
                setResult(Activity.RESULT_OK, intent);
                finish();

            }
        });

    }

    /**
     * 查询设置的定时器
     */
    private void readData() {

        // Nothing is queued when canWrite is false, so the waiting dialog appears only when a
        // batch will actually start.
        if (!command.canWrite) return;

        dialogWaiting.show();


        funcCode = 1;

        // Each request is four space-separated numbers. The last three requests together cover
        // addresses 175 + 48*pos through 224 + 48*pos in chunks of 22, 22 and 6.
        String req = String.format("%d %d %d %d", 1, 1, 28 + mposition, 1);
        command.addCommand(req);
        req = String.format("%d %d %d %d", 1, 3, 2 + mposition, 9);
        command.addCommand(req);
        req = String.format("%d %d %d %d", 1, 3, 19, 17);
        command.addCommand(req);
        req = String.format("%d %d %d %d", 1, 3, 80 + mposition, 1);
        command.addCommand(req);

        req = String.format("%d %d %d %d", 1, 3, 148 + mposition,  1);
        command.addCommand(req);

        req = String.format("%d %d %d %d", 1, 3, 165,  10);
        command.addCommand(req);

        req = String.format("%d %d %d %d", 1, 3, 175 + mposition * 48,  22);
        command.addCommand(req);

        req = String.format("%d %d %d %d", 1, 3, 197 + mposition * 48,  22);
        command.addCommand(req);

        req = String.format("%d %d %d %d", 1, 3, 219 + mposition * 48,  6);
        command.addCommand(req);

        // Registers this activity as the callback target before starting, so this batch ends in
        // dataOperate or errorOperate here.
        command.operate = this;
        comm.startWrite();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.MODIFY_PLAN) {
                // ismodify false means the editor asked to delete the entry; if the extra is
                // missing, the result is treated as a modification.
                boolean isModify = data.getBooleanExtra("ismodify", true);
                int position = data.getIntExtra("listview_position", 0);
                if (isModify) {
                    int dayValue = data.getIntExtra("volume", 0);
                    int hour = data.getIntExtra("hour", 0);
                    int min = data.getIntExtra("minute", 0);
                    // The bounds check skips the update when the returned position no longer fits
                    // the list.
                    if (position < planList.size()) {
                        planList.get(position).put("timeh", hour);
                        planList.get(position).put("timem", min);
                        planList.get(position).put("volume", dayValue);
                    }
                    listSort(planList);
                    mAdapter.notifyDataSetChanged();
                    // Every accepted change is written into valueHold immediately; the save button
                    // only reports the result to the caller.
                    saveData();

                } else {
                    if (position < planList.size()) {
                        planList.remove(position);
                    }
                    listSort(planList);
                    mAdapter.notifyDataSetChanged();
                    saveData();
                }
            } else if (requestCode == Constants.ADD_PLAN) {

                data.getIntExtra("listview_position", 0);
                int ml = data.getIntExtra("volume", 0);
                int mHour = data.getIntExtra("hour", 0);
                int mMin = data.getIntExtra("minute", 0);
                Map<String, Object> map = new HashMap<String, Object>();
                // This index is only temporary, because listSort renumbers every entry.
                map.put("index", planList.size());
                map.put("timeh", mHour);
                map.put("timem", mMin);
                map.put("volume", ml);
                boolean addState = true;
                // The new plan is rejected if any existing plan has the same hour and minute.
                for (int i = 0; i < planList.size(); i ++) {
                    if (mHour == (int)planList.get(i).get("timeh") && mMin == (int)planList.get(i).get("timem")) {
                        addState = false;
                    }
                }
                if (addState) {
                    planList.add(map);
                    listSort(planList);
                    mAdapter.notifyDataSetChanged();
                    saveData();
                } else {
                    Toast.makeText(mContext, getString(R.string.the_time_is_repeated), Toast.LENGTH_SHORT).show();
                }

            }

        }

    }


    /**
     * Reads planList directly on every call, so the list view reflects changes once
     * notifyDataSetChanged is called.
     */
    class PlanListViewAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return planList.size();
        }

        @Override
        public Object getItem(int i) {
            return planList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder holder = null;
            View rowView = null;
            // Inflates a row only when no recycled view is supplied, and caches its three text
            // views in a ViewHolder tag so reused rows skip findViewById.
            if (view == null) {
                holder = new ViewHolder();
                rowView = LayoutInflater.from(mContext).inflate(R.layout.plan_listview_item_layout, null);
                holder.planIndexTxt = rowView.findViewById(R.id.plan_index);
                holder.timeTxt = rowView.findViewById(R.id.time_text);
                holder.volumeTxt = rowView.findViewById(R.id.volume_text);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
                rowView = view;
            }
            holder.planIndexTxt.setText("计划" + planList.get(i).get("index"));
            // Pads single-digit values with a leading zero, so hour 7 and minute 5 show as 07:05.
            String hour = (int)planList.get(i).get("timeh") < 10 ? "0" + (int)planList.get(i).get("timeh") : "" + (int)planList.get(i).get("timeh");
            String min = (int)planList.get(i).get("timem") < 10 ? "0" + (int)planList.get(i).get("timem") : "" + (int)planList.get(i).get("timem");
            holder.timeTxt.setText(hour + ":" + min);
            holder.volumeTxt.setText(planList.get(i).get("volume") + "ml");

            return rowView;
        }
    }

    class ViewHolder {
        TextView planIndexTxt, timeTxt, volumeTxt;
    }

    public void saveData() {
        // Packs the plan count into the high byte with 0x01 in the low byte; for example, 3 plans
        // give 0x0301, which is 769.
        command.valueHold[mposition + 148] = planList.size() << 8 | 0x01;
        // Only the first size slots are written. initData reads only as many slots as the count
        // says, so any older slots past it are not shown.
        for (int i = 0; i < planList.size();i++) {
            Map<String, Object> map = planList.get(i);
            command.valueHold[mposition * 48 + 175 + i] = (int)map.get("timeh") << 8 | (int)map.get("timem");
            command.valueHold[mposition * 48 + 199 + i] = (int)map.get("volume");

        }

    }

    /**
     * 读取数据成功之后的回调
     */
    @Override
    public void dataOperate() {

        // After a query batch, the list is rebuilt from valueHold, and initView then creates a new
        // adapter, attaches it and sets the header texts again.
        if (funcCode == 1) {
            initData();
            initView();
        }

        // The dialog is dismissed only if it is showing, since dataOperate can run when readData
        // did not open it.
        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }

    }

    /**
     * 获取数据或写数据的时候出错
     *
     * @param type 错误类型
     */
    @Override
    public void errorOperate(int type) {
        if (funcCode == 1) {

        } else if (funcCode == 2) {

        }

        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }
        // Type 6 gets its own message; any other type is shown in the generic failure text along
        // with its number.
        if(type == 6){
            Toast.makeText(this,getResources().getString(R.string.no_request),Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, String.format(getResources().getString(R.string.toa_net_communication_failed), type), Toast.LENGTH_SHORT).show();
        }


    }



}
