/*
 * Shows four pump rows, each with a name, a volume and a start/stop toggle, and turns a toggle
 * click into Modbus writes through the shared ModbusCommand and Communication singletons. A click
 * saves the old coil value and updates the coil at 11+index and the holding register at 58+index
 * in command's arrays. It queues a register write when the volume is above zero, then a coil
 * write, names this fragment as command.operate and calls comm.startWrite. The reply arrives in
 * dataOperate or errorOperate, which read funcCode, mposition and toggleBtn as the click left
 * them, so these fields describe one pending write; a click is ignored while command.canWrite is
 * false. A successful start runs a per-pump CountDownTimer whose finish clears that pump's local
 * coil, register and toggle.
 */
package com.sysato.dosingpump.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.activity.ui.FlowCalibrationActivity;
import com.sysato.dosingpump.comman.MessageName;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.util.SharePreferenceUtil;
import com.sysato.dosingpump.view.EditDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the CommandBackOperate callback for its own writes, because each click sets
 * command.operate to this fragment just before the write starts.
 */
public class ManualModeFragment extends Fragment implements CommandBackOperate {
    View view;
    ImageView imgToleft;
    TextView headTxtleft;
    TextView headTitle;
    ImageView headState;
    ListView listView;
    TextView confirmTxt;
    /**
     * Default row names, shown when no name is stored for sn+position; the four entries set the
     * row count, matching the other arrays sized 4.
     */
    String[] pNmaes = {"Pump1", "Pump2", "Pump3", "Pump4"};
    ModbusCommand command = null;
    Communication comm = null;
    MaunalListViewAdapter mAdapter;
    DialogWaiting dialogWaiting = null;
    /**
     * Volume entered per row through the dialog; shown in the row only once isReset is false.
     */
    int[] volumes = new int[4];
    /**
     * Copy of coils 11 to 14 taken in initData; decides the toggle states while isReset is true
     * and is zeroed for a pump when its timer finishes.
     */
    int[] tmpStartStops = new int[4];
    /**
     * Coil value before the pending click, written back by errorOperate so a failed write leaves
     * the coil array as it was.
     */
    int tmpStartStop = 0;
    /**
     * Selects the reply handling in dataOperate and errorOperate: 2 is a pump start/stop write,
     * and errorOperate sets it to 0.
     */
    int funcCode;
    /**
     * Row index of the pending write; together with toggleBtn it is set by the click and read when
     * the reply comes back.
     */
    int mposition;
    ToggleButton toggleBtn;
    /**
     * Length in milliseconds of the next run timer, computed on the click and used when the
     * success reply arrives.
     */
    int runTime = 0;
    Handler handler = null;
    /**
     * True until the volume dialog's confirm is pressed; while true getView shows "0" and sets
     * toggles from tmpStartStops.
     */
    boolean isReset = true;
    SharePreferenceUtil spUtil = null;
    /**
     * Prefix for the per-pump name keys, e.g. sn + "2" for the third row.
     */
    String sn;
    // One run timer per pump row, so a stop can cancel the timer of that pump's run.
    MyCountDownTimer[] myCountDownTimer = new MyCountDownTimer[4];
    /**
     * Reassigned on every getView call, so listeners must not read it later; see finalViewHolder.
     */
    ViewHolder viewHolder = null;
    /**
     * Receives a row's button on every getView call, so it can hold repeats; initData clears it.
     */
    List<ToggleButton> tgblist = new ArrayList<>();
    /**
     * Latest button bound to each row, kept so a finishing timer can uncheck the button now
     * showing that pump.
     */
    ToggleButton[] toggleButtons = new ToggleButton[4];

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views are set up in this order because initView needs view, and initData calls
        // notifyDataSetChanged on the adapter initView creates.
        view = LayoutInflater.from(getActivity()).inflate(R.layout.manual_mode_fragment_layout, null);
        dialogWaiting = new DialogWaiting(getActivity(), R.style.dialog_wating_style);
        // Preference file holding the serial number and the per-pump names.
        spUtil = new SharePreferenceUtil(getActivity(), "ksp_f04a_plus");
        sn = spUtil.getString("serial_number", "");
        initView();
        initData();
        initClick();

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The check avoids registering twice when the fragment resumes again; unregistering
        // happens only in onDestroy, so events still arrive while paused.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void initView() {
        imgToleft = (ImageView) view.findViewById(R.id.head_turn_left);
        headTxtleft = (TextView) view.findViewById(R.id.device_list);
        headTitle = (TextView) view.findViewById(R.id.title);
        headState = (ImageView) view.findViewById(R.id.device_state);
        confirmTxt = (TextView) view.findViewById(R.id.confirm);
        listView = (ListView) view.findViewById(R.id.manual_fragment_listview);
        imgToleft.setVisibility(View.GONE);
        headTxtleft.setVisibility(View.GONE);

        headTitle.setText(getActivity().getString(R.string.itn_manual_mode));

        headState.setVisibility(View.GONE);
        confirmTxt.setVisibility(View.VISIBLE);
        confirmTxt.setText(getActivity().getString(R.string.volume_calibrate));

        mAdapter = new MaunalListViewAdapter();
        listView.setAdapter(mAdapter);
    }

    /**
     * Resets every volume to 0, snapshots the current coils, turns isReset back on and redraws the
     * rows.
     */
    private void initData() {
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();
        for (int i = 0; i < volumes.length; i++) {
            volumes[i] = 0;
            tmpStartStops[i] = command.valueCoil[11 + i];
        }
        Log.i("ROCK", "更新数据");
        tgblist.clear();
        isReset = true;
        mAdapter.notifyDataSetChanged();
    }


    private void initClick() {
        confirmTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FlowCalibrationActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * greenrobot EventBus calls this on the main thread for each posted MessageName; the redraw
     * rebuilds rows from the fragment's fields, and toggles follow tmpStartStops only while
     * isReset is true.
     */
    public void onEventMainThread(MessageName messageName) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cancelling stops any pending onFinish from touching buttons and arrays after the
        // fragment is gone.
        for (MyCountDownTimer timer : myCountDownTimer) {
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Runs after a successful write and acts on the funcCode the click set; case 1 does nothing.
     */
    @Override
    public void dataOperate() {
        switch (funcCode) {
            case 1: {

            }
            break;
            case 2: {
                if (dialogWaiting.isShowing()) {
                    dialogWaiting.dismiss();
                }
                // The toggle is set from the coil value, not from the click. On error that coil
                // value was restored in errorOperate.
                if (command.valueCoil[11 + mposition] == 0) {
                    toggleBtn.setChecked(false);
                    // A stop ends this pump's run, so its timer must not reset a later run.
                    if (myCountDownTimer[mposition] != null) {
                        myCountDownTimer[mposition].cancel();
                    }
                } else {
                    toggleBtn.setChecked(true);
                    Log.i("rock", "开始，有体积");
                    // The timer lasts runTime from the click; its one-second interval only drives
                    // onTick, which is empty.
                    if (command.valueHold[58 + mposition] > 0) {
                        myCountDownTimer[mposition] = new MyCountDownTimer(runTime, 1 * 1000, mposition);
                        myCountDownTimer[mposition].start();
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * One-shot timer for a single pump run; position selects the row whose state it clears.
     */
    class MyCountDownTimer extends CountDownTimer {
        int position;

        public MyCountDownTimer(long millisInFuture, long countDownInterval, int position) {
            super(millisInFuture, countDownInterval);
            this.position = position;
        }

        /**
         * This constructor leaves position at 0, so the timer would clear the first pump.
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            Log.i("ROCK", "position:" + position);
            tmpStartStops[position] = 0;
            toggleButtons[position].setChecked(false);
            command.valueCoil[position + 11] = 0;
            command.valueHold[position + 58] = 0;
        }
    }

    /**
     * Dismisses the waiting dialog, restores the coil for a start/stop write, clears funcCode and
     * reports the error.
     */
    @Override
    public void errorOperate(int errorCode) {
        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }
        switch (funcCode) {
            case 1: {

            }
            break;
            case 2: {
                // Puts back the coil value saved at the click, so the next click sees the pump's
                // earlier state.
                command.valueCoil[11 + mposition] = tmpStartStop;

            }
            break;
            default:
                break;
        }
        funcCode = 0;
        // Error code 6 gets its own message; any other code is formatted into the
        // communication-failed text.
        if (errorCode == 6) {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_request), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), String.format(getResources().getString(R.string.toa_net_communication_failed), errorCode), Toast.LENGTH_SHORT).show();
        }

    }


    private void operate() {
    }

    /**
     * Always four rows; getItem returns null because rows read the fragment's arrays by position.
     */
    class MaunalListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pNmaes.length;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.manual_listview_item_layout, null);
                viewHolder.pNmaeTxt = (TextView) convertView.findViewById(R.id.manual_listview_pname_txt);
                viewHolder.editText = (TextView) convertView.findViewById(R.id.manual_edittext);
                viewHolder.toggleButton = (ToggleButton) convertView.findViewById(R.id.toggleBtn);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The tag lets the click handler recover the row index from the clicked view alone.
            viewHolder.toggleButton.setTag(position);
            Log.i("ROCK", "添加的Tgb:" + viewHolder.toggleButton.getTag());
            toggleButtons[position] = viewHolder.toggleButton;
            tgblist.add(viewHolder.toggleButton);
            // An empty stored name means none was set for this serial and row, so the default name
            // is shown.
            String name = spUtil.getString(sn + position, "");
            if (name.equals("")) {
                viewHolder.pNmaeTxt.setText(pNmaes[position] + "");
            } else {
                viewHolder.pNmaeTxt.setText(spUtil.getString(sn + position, ""));
            }

            Log.i("rock", "刷新edit显示");
            viewHolder.editText.setText(volumes[position] + "");
            // The listener is set on every bind, replacing the old one, so a recycled row acts for
            // its current position.
            viewHolder.editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TextView edit = (TextView) v;
                    final EditDialog editDialog =
                            new EditDialog(getActivity(), getString(R.string.please_input_volume), "0", getString(R.string.btn_dialog_cancel), getString(R.string.btn_dialog_confirm));
                    editDialog.setCanceledOnTouchOutside(true);
                    editDialog.setClick(new EditDialog.OnClickListener() {
                        @Override
                        public void sure() {

                            int rs = editDialog.getEditNum();
                            // isReset is cleared even when the input is rejected, so from the next
                            // redraw rows show volumes and toggles keep their state.
                            isReset = false;
                            // -1 means the field was empty; values above 65535, the largest
                            // unsigned 16-bit number, are rejected and the dialog stays open.
                            if (rs == -1) {
                                Toast.makeText(getActivity(), getString(R.string.input_can_not_null), Toast.LENGTH_SHORT).show();
                            } else if (rs > 65535) {
                                Toast.makeText(getActivity(), getString(R.string.input_volume_must_between_min_max), Toast.LENGTH_SHORT).show();
                            } else {
                                edit.setText(rs + "");
                                volumes[position] = rs;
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
            // While isReset holds, "0" overrides the volume text set above and the toggle follows
            // the coil snapshot.
            if (isReset) {
                viewHolder.editText.setText("0");
                if (tmpStartStops[position] == 0) {
                    viewHolder.toggleButton.setChecked(false);
                } else {
                    viewHolder.toggleButton.setChecked(true);
                }
            }

            // A final copy so the click reads this row's text, not wherever the shared viewHolder
            // field points later.
            final ViewHolder finalViewHolder = viewHolder;
            viewHolder.toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // While another write is pending nothing is sent, so the click's flip is undone
                    // and the pending write keeps its button and index.
                    if (!command.canWrite) {
                        ((ToggleButton) view).setChecked(!((ToggleButton) view).isChecked());
                        return;
                    }
                    toggleBtn = (ToggleButton) view;
                    mposition = (int) toggleBtn.getTag();

                    // An empty volume text blocks the write and unchecks the button.
                    if (finalViewHolder.editText.getText().toString().length() == 0) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toa_input_is_none), Toast.LENGTH_SHORT).show();
                        toggleBtn.setChecked(false);
                        return;
                    }
                    funcCode = 2;
                    tmpStartStop = command.valueCoil[11 + mposition];

                    // A coil value of 0 means the pump is stopped, so this click is a start;
                    // otherwise it is a stop.
                    if (tmpStartStop == 0) {
                        dialogWaiting.show();
                        //延迟10秒，执行关闭Dialog事件
                        dialogWaiting.dissmissDialog(10 * 1000);

                        // The text is only ever set by this code to digits, from the dialog number
                        // or "0".
                        int value = Integer.valueOf(finalViewHolder.editText.getText().toString());
                        command.valueCoil[11 + mposition] = 1;
                        command.valueHold[58 + mposition] = value;
                        // The run time is holding register 116+3*index times the volume, divided by
                        // 10, in milliseconds. For example, a register value of 50 and a volume of
                        // 20 give 50*20/10 = 100 ms. The sum is int arithmetic, so the division
                        // truncates.
                        runTime = command.valueHold[116 + mposition * 3] * value / 10;
                        // A zero volume writes 1000 to the register and times the run with 1000;
                        // e.g. register 116+3*index at 50 gives 50*1000/10 = 5000 ms.
                        if (value == 0) {
                            command.valueHold[58 + mposition] = 1000;
                            runTime = command.valueHold[116 + mposition * 3] * 1000 / 10;
                            Toast.makeText(getActivity(), getString(R.string.pump_run_alltime), Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        command.valueCoil[11 + mposition] = 0;
                        //停止，清除VOLUME值
                        command.valueHold[58 + mposition] = 0;
                    }
                    // Only a start leaves the register above zero, so a stop sends the coil write
                    // alone; a register write is queued before the coil write.
                    if (command.valueHold[58 + mposition] > 0) {
                        // The middle numbers 6 and 5 are the Modbus function codes for writing one
                        // register and one coil, and the last is the address.
                        String volumeCmd = String.format("%d %d %d", 1, 6, 58 + mposition);
                        command.addCommand(volumeCmd);
                    }

                    String coilCmd = String.format("%d %d %d", 1, 5, 11 + mposition);
                    command.addCommand(coilCmd);

                    operate();
                    // The callback is set before startWrite so the reply reaches this fragment.
                    command.operate = ManualModeFragment.this;
                    comm.startWrite();
                }
            });

            return convertView;
        }
    }

    class ViewHolder {
        TextView pNmaeTxt;
        TextView editText;
        ToggleButton toggleButton;
    }

}
