/*
 * Shows the dosing times, in minutes, for four pumps, and lets the user edit them and send them to
 * the device over Modbus. On start, readData asks for four holding registers from 106, and
 * dataOperate rebuilds the list from the shared ModbusCommand.valueHold. Save checks that the
 * times add up to no more than 55, copies them into valueHold 106 to 109, and queues a register
 * write plus a write of coils 33 and 34. funcCode records which request is pending, so that
 * dataOperate and errorOperate know whether to refresh the list or to close the screen.
 */
package com.sysato.dosingpump.activity.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.util.SharePreferenceUtil;
import com.sysato.dosingpump.view.EditDialog;

public class PreventAntiAcitvity extends BaseActivity implements CommandBackOperate {
    ModbusCommand command = null;
    Communication comm = null;

    ImageView imgToleft;
    TextView headTxtleft;
    TextView headTitle;
    ImageView headState;
    ListView listView;
    Button btnSave;
    Context mContext;
    MyAdapter mAdapter;

    /**
     * Decimal strings, where index i holds the time for register 106 + i; the list cells and the
     * edit dialog read and change them directly.
     */
    String[] times = new String[4];
    String[] pNames = {"pump1", "pump2", "pump3", "pump4"};

    DialogWaiting dialogWaiting = null;
    SharePreferenceUtil spUtil = null;
    String sn;
    /**
     * Set to 1 by readData and to 2 by writeData just before the request is queued; the reply
     * callbacks branch on it.
     */
    int funcCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prevent_anti_acitvity);
        mContext = this;
        dialogWaiting = new DialogWaiting(mContext, R.style.dialog_wating_style);
        spUtil = new SharePreferenceUtil(mContext, "ksp_f04a_plus");
        sn = spUtil.getString("serial_number", "");
        initView();
        initData();
        initClick();
    }

    private void initView() {
        imgToleft = findViewById(R.id.head_turn_left);
        headTxtleft = findViewById(R.id.device_list);
        headTitle = findViewById(R.id.title);
        headState = findViewById(R.id.device_state);
        listView = findViewById(R.id.prevent_anti_listview);
        btnSave = findViewById(R.id.btnSave);

        headTxtleft.setText(getString(R.string.back));
        headTitle.setText(getString(R.string.action_chemical_reference));

        mAdapter = new MyAdapter();
        listView.setAdapter(mAdapter);
    }

    private void initData() {
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();

        // Formats the current cache values, so before the first read finishes the list shows
        // whatever valueHold already holds.
        times[0] = String.format("%d", command.valueHold[106]);
        times[1] = String.format("%d", command.valueHold[107]);
        times[2] = String.format("%d", command.valueHold[108]);
        times[3] = String.format("%d", command.valueHold[109]);

        // Replaces the Communication callback with one that only tracks link state; read and write
        // replies come back through dataOperate and errorOperate instead.
        comm.setCallBack(new Communication.RequestNetCallBack() {
            @Override
            public void connectState(final boolean state) {
                // A change in connection state ends any pending wait, whether or not a reply
                // arrived.
                if (dialogWaiting.isShowing()) {
                    dialogWaiting.dismiss();
                }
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

            @Override
            public void success(Object result) {

            }

            @Override
            public void fail(String message) {

            }
        });

        mAdapter.notifyDataSetChanged();
    }

    private void initClick() {
        // The read goes out as soon as the screen is set up, so the device values replace the
        // cached ones when dataOperate runs.
        readData();
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int total = 0;
                // Each entry came from a %d format or from an integer typed in the dialog, so
                // parseInt does not fail here.
                for (int i = 0; i < times.length; i++) {
                    total += Integer.parseInt(times[i]);
                }
                // For example 15, 15, 15 and 15 total 60 and are refused, while 10, 10, 15 and 20
                // total 55 and are written.
                if (total > 55) {
                    Toast.makeText(mContext, getString(R.string.prevent_antichemical_set_error), Toast.LENGTH_SHORT).show();
                } else {
                    writeData();
                }
            }
        });
        headTxtleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        imgToleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void writeData() {
        // When canWrite is false the save is dropped with no message, and the screen stays open.
        if (!command.canWrite) {
            return;
        }
        funcCode = 2;
        Log.i("ROCK", "防化学干扰时间：" + times[0] + "," + times[1] + "," + times[2] + "," + times[3]);
        // The cache is updated before the write is sent, so it holds the new values even if the
        // device later rejects them.
        command.valueHold[106] = Integer.valueOf(times[0]);
        command.valueHold[107] = Integer.valueOf(times[1]);
        command.valueHold[108] = Integer.valueOf(times[2]);
        command.valueHold[109] = Integer.valueOf(times[3]);
        command.valueCoil[33] = 1;
        command.valueCoil[34] = 1;
        // Modbus function 16 writes four consecutive holding registers starting at 106, taking
        // their values from valueHold.
        String commands = String.format("%d %d %d %d", 1, 16, 106, 4);
        command.addCommand(commands);
        // Modbus function 15 then writes two coils starting at 33, both set to 1 just above.
        String commands1 = String.format("%d %d %d %d", 1, 15, 33, 2);
        command.addCommand(commands1);
        // Makes this activity the receiver of the reply, so that dataOperate or errorOperate runs
        // once the queued commands finish.
        command.operate = this;
        comm.startWrite();
    }

    private void readData() {
        // When canWrite is false, no dialog is shown and no read is queued, and the list keeps the
        // cached values.
        if (!command.canWrite) {
            return;
        }
        dialogWaiting.show();
        dialogWaiting.dissmissDialog(10000);
        funcCode = 1;
        // Function 3 reads the four times into valueHold 106 to 109.
        String commands = String.format("%d %d %d %d", 1, 3, 106, 4);
        command.addCommand(commands);
        command.operate = this;
        comm.startWrite();
    }

    /**
     * One row per pump; getCount follows pNames, so times must keep the same length of four.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pNames.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows are built from the position alone, so no item object is needed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Inflates a row only when no recycled view is passed in, and keeps its two TextViews
            // in the tag for reuse.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.prevent_anti_listview_item_layout, null);
                viewHolder.pNmaeTxt = convertView.findViewById(R.id.pname_txt);
                viewHolder.timeTxt = convertView.findViewById(R.id.prevent_anti_time);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A custom pump name is stored under the serial number followed by the row index, for
            // example the serial plus "2" for the third pump; when it is empty the default name is
            // shown.
            if (spUtil.getString(sn + position, "").equals("")) {
                viewHolder.pNmaeTxt.setText(pNames[position]);
            } else {
                viewHolder.pNmaeTxt.setText(spUtil.getString(sn + position, ""));
            }
            viewHolder.timeTxt.setText(times[position] + " min");
            final ViewHolder finalViewHolder = viewHolder;
            // The listener is set again on every bind, so a recycled row always edits its current
            // position.
            viewHolder.timeTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditDialog editDialog = new EditDialog(mContext, getString(R.string.please_input_time), times[position], getString(R.string.btn_dialog_cancel), getString(R.string.btn_dialog_confirm));
                    editDialog.setCanceledOnTouchOutside(true);
                    editDialog.setClick(new EditDialog.OnClickListener() {
                        @Override
                        public void sure() {
                            int number = editDialog.getEditNum();
                            // -1 marks an empty input; the dialog stays open until a value is
                            // entered or it is cancelled.
                            if (number == -1) {
                                Toast.makeText(mContext, getString(R.string.input_can_not_null), Toast.LENGTH_SHORT).show();
                            } else {
                                finalViewHolder.timeTxt.setText(number + " min");
                                // Only the in-memory string changes; the total is checked and the
                                // device updated only when Save is pressed.
                                times[position] = "" + number;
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

            return convertView;
        }

        class ViewHolder {
            TextView pNmaeTxt;
            TextView timeTxt;
        }
    }

    /**
     * After a read, this rebuilds the adapter and reloads times from valueHold, so the list shows
     * what the device returned.
     */
    @Override
    public void dataOperate() {
        if (funcCode == 1) {
            initView();
            initData();
            headState.setImageResource(R.drawable.device_online);
        } else if (funcCode == 2) {
            Toast.makeText(mContext, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
            // A successful write closes the screen.
            finish();
        }
        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }
    }

    /**
     * A failed read only marks the device offline, while a failed write reports the failure and
     * leaves the screen open so the user can retry.
     */
    @Override
    public void errorOperate(int failCode) {
        if (funcCode == 1) {
            headState.setImageResource(R.drawable.device_offline);
        } else if (funcCode == 2) {
            Toast.makeText(mContext, getString(R.string.set_failed), Toast.LENGTH_SHORT).show();
        }
        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }
    }
}
