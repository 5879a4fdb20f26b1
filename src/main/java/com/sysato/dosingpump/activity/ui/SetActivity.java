/*
 * Settings screen for one pump: it shows the serial number and nickname passed in the launching
 * intent, lets the user rename the pump, reads the firmware version over the shared Modbus
 * connection, and can write backed-up register values from SQLite back to the device. initData
 * points the Communication singleton at this screen's handler, address and command buffer, and
 * starts it on a new thread. When the connection reports up, a version read is queued. Replies
 * come back through dataOperate and errorOperate, which branch on the funcCode field set before
 * each write. The restore click depends on the type key that the version reply stores.
 */
package com.sysato.dosingpump.activity.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.comman.Constants;
import com.sysato.dosingpump.comman.MyHandler;
import com.sysato.dosingpump.comman.RefreshNameEvent;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.util.SQLiteHelper;
import com.sysato.dosingpump.util.SharePreferenceUtil;
import com.sysato.dosingpump.view.EditDialog;

import de.greenrobot.event.EventBus;

public class SetActivity extends BaseActivity implements CommandBackOperate {


    TextView headTxtleft, numTxt, pNameTxt, headTitle, versionTxt, dataRecoveryHintTxt;
    ImageView imgToleft,headState;
    LinearLayout versionLayout, dataRecoveryLayout;

    SharePreferenceUtil spUtil;
    Context mContext;

    String pName, IP, sNum;
    /**
     * Set to 1 before the version read and to 2 before a restore, so the shared reply callbacks
     * know which request they are answering.
     */
    int funcCode;
    /**
     * type is the SQLite lookup key (two-character model prefix plus serial number); it is only
     * filled in by a funcCode 1 reply.
     */
    String sn, type, version;
    ModbusCommand command = null;
    Communication comm = null;
    DialogWaiting dialogWaiting = null;

    SQLiteHelper sqLiteHelper;
    SQLiteDatabase sqLiteDatabase;
    /**
     * Shared between the restore click and dataOperate; the funcCode 2 branch checks it for null
     * before deleting the backup rows.
     */
    Cursor cursor;

    /**
     * Every message is handed to Communication together with this handler, so message handling
     * lives in the shared Communication code.
     */
    private MyHandler handler = new MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            comm.operateHandlerMessage(getApplicationContext(), this, msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        pName = getIntent().getStringExtra("name");
        IP = getIntent().getStringExtra("ip");
        sNum =  getIntent().getStringExtra("serial_number");
        mContext = this;
        dialogWaiting = new DialogWaiting(this,R.style.dialog_wating_style);
        spUtil = new SharePreferenceUtil(mContext,"ksp_f04a_plus");
        sn = spUtil.getString("serial_number","");
        // Order matters: initView fetches the command and comm singletons that initData uses, and
        // setClick attaches listeners to views that initView looks up.
        initView();
        initData();
        setClick();

    }

    private void setClick()
    {
        imgToleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetActivity.this.onBackPressed();
            }
        });
        headTxtleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetActivity.this.onBackPressed();
            }
        });
        dataRecoveryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogWaiting.show();
                // Uses the same 10000 value as the waiting dialog in initData.
                dialogWaiting.dissmissDialog(10000);
                Log.i("ROCK" , "sn:" + type);
                // Selects every backup row whose sn column equals the key from the last version
                // reply.
                cursor = sqLiteDatabase.query(SQLiteHelper.table_name, null,
                        "sn=?", new String[]{type}, null, null, null);
                // With no matching rows nothing is written and the no-backup message shows.
                if (cursor != null && cursor.getCount() > 0)
                {
                    // restore every backed-up register value into the command buffers
                    while (cursor.moveToNext())
                    {
                        // The register column picks one of four arrays, num is the index and data
                        // is the value, both stored as text; a non-numeric string throws
                        // NumberFormatException and an index past an array's length throws
                        // ArrayIndexOutOfBoundsException.
                        if (cursor.getString(cursor.getColumnIndex("register")).equals("value_coil"))
                        {
                            int num = Integer.parseInt(cursor.getString(cursor.getColumnIndex("num")));
                            int data = Integer.parseInt(cursor.getString(cursor.getColumnIndex("data")));
                            command.valueCoil[num] = data;
                        }
                        if (cursor.getString(cursor.getColumnIndex("register")).equals("value_disc"))
                        {
                            int num = Integer.parseInt(cursor.getString(cursor.getColumnIndex("num")));
                            int data = Integer.parseInt(cursor.getString(cursor.getColumnIndex("data")));
                            command.valueDisc[num] = data;
                        }
                        if (cursor.getString(cursor.getColumnIndex("register")).equals("value_hold"))
                        {
                            int num = Integer.parseInt(cursor.getString(cursor.getColumnIndex("num")));
                            int data = Integer.parseInt(cursor.getString(cursor.getColumnIndex("data")));
                            command.valueHold[num] = data;
                            Log.i("rock" , "data:" + data);
                        }
                        if (cursor.getString(cursor.getColumnIndex("register")).equals("value_input"))
                        {
                            int num = Integer.parseInt(cursor.getString(cursor.getColumnIndex("num")));
                            int data = Integer.parseInt(cursor.getString(cursor.getColumnIndex("data")));
                            command.valueInput[num] = data;
                        }
                    }
                    // Setting 2 here makes the reply report restore success and delete these
                    // backup rows, or report restore failure.
                    funcCode = 2;
                    // Coils 33 and 34 are forced to 1 after the loop, so backed-up values for
                    // those two indices are always overwritten.
                    command.valueCoil[33] = 1;
                    command.valueCoil[34] = 1;
                    // Five commands are queued in this order before the write starts.
                    command.addCommand(String.format("%d %d %d" , 1 , 6 , 148));
                    command.addCommand(String.format("%d %d %d %d" , 1 , 16 , 0 , 372));
                    command.addCommand(String.format("%d %d %d %d", 1, 1, 0, 46));
                    command.addCommand(String.format("%d %d %d %d", 1, 2, 0, 4));
                    command.addCommand(String.format("%d %d %d %d", 1, 4, 0, 35));
                    // Opens the connection only if it is down, e.g. after a failure, so an open
                    // link is reused.
                    if (!comm.isConnect) {
                        comm.startConnect();
                    }
                    // Makes this activity the receiver of dataOperate/errorOperate for the queued
                    // commands.
                    command.operate = SetActivity.this;
                    comm.startWrite();
                }
                else
                {
                    Toast.makeText(getApplicationContext() , getString(R.string.no_backup_data),Toast.LENGTH_SHORT).show();
                }
                cursor.close();
            }
        });
    }

    private void initView()
    {
        imgToleft = (ImageView) findViewById(R.id.head_turn_left);
        headTxtleft = (TextView) findViewById(R.id.device_list);
        headTitle = (TextView) findViewById(R.id.title);
        headState = (ImageView) findViewById(R.id.device_state);
        headState.setVisibility(View.GONE);
        headTxtleft.setText(getString(R.string.back));
        headTitle.setText(getString(R.string.set));
        numTxt = (TextView) findViewById(R.id.pump_num);
        pNameTxt = (TextView) findViewById(R.id.pump_name);
        versionLayout = (LinearLayout) findViewById(R.id.pump_version_layout);
        versionTxt = (TextView) findViewById(R.id.current_version);
        dataRecoveryLayout = (LinearLayout)findViewById(R.id.data_recovery_layout);
        dataRecoveryHintTxt = (TextView)findViewById(R.id.data_recovery_hint_txt);
        numTxt.setText(sNum);
        pNameTxt.setText(pName);
        // Both are process-wide singletons, so the fields set on them here stay in effect for any
        // other screen that uses them.
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();

        pNameTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditDialog editDialog = new EditDialog(mContext, getString(R.string.please_set_nickname), "",
                        getString(R.string.btn_dialog_cancel), getString(R.string.btn_dialog_confirm), 2);
                editDialog.setCanceledOnTouchOutside(true);
                editDialog.setClick(new EditDialog.OnClickListener() {
                    @Override
                    public void sure() {
                        String name = editDialog.getStringEdit();
                        // The nickname is keyed per pump, e.g. serial "12" is stored under
                        // "pump_nickname12".
                        spUtil.putString("pump_nickname" + sNum, name);
                        pNameTxt.setText(name);
                        editDialog.dismiss();
                        // Posted so that EventBus subscribers can refresh the displayed pump name.
                        EventBus.getDefault().post(new RefreshNameEvent("isrefresh"));
                    }

                    @Override
                    public void cancel() {
                        editDialog.dismiss();
                    }
                });
                editDialog.show();
            }
        });

    }

    private void initData()
    {
        // The restore entry starts hidden, and the funcCode 1 reply sets it hidden again whether
        // or not backup rows exist.
        dataRecoveryLayout.setVisibility(View.GONE);
        sqLiteHelper = new SQLiteHelper(mContext);
        sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        comm.setHandler(handler);
        Log.i("rock","IP:" + IP);
        comm.setIpPort(IP, Constants.SP_NET_PROT_VALUE);
        comm.setActivity(null);
        comm.setModbusCommand(command);
        comm.startStop = true;
        dialogWaiting.show();
        dialogWaiting.dissmissDialog(10000);
        // Failure only closes the waiting dialog; a successful connect triggers the version read.
        comm.setCallBack(new Communication.RequestNetCallBack() {
            @Override
            public void success(Object result) {

            }

            @Override
            public void fail(String failMessage) {
                if (dialogWaiting.isShowing()) {
                    dialogWaiting.dismiss();
                }
            }

            @Override
            public void connectState(boolean state) {
                if (state) {
                    funcCode = 1;
                    // canWrite is set before the command is queued and the write is started.
                    command.canWrite = true;
                    command.addCommand(String.format("%d %d %d %d", 1, 4, 29 ,1));
                    command.operate = SetActivity.this;
                    comm.startWrite();
                }
            }
        });
        // Communication runs as a Runnable on a fresh thread each time this screen is created.
        new Thread(comm).start();
    }

    @Override
    public void dataOperate() {
        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }
        // Version reply: the register is read as a 16-bit pattern split 4/4/8 bits.
        if (funcCode == 1)
        {
            // input register 29 holds the firmware version packed as 4.4.8 bits
            String versionBits = "" + Integer.toBinaryString(command.valueInput[29]);
            // Left-pads to 16 digits, e.g. 4611 (0x1203) gives "0001001000000011", which decodes
            // to 1.2.3; a value wider than 16 bits is not padded and only its first 16 digits are
            // used.
            while (versionBits.length() < 16) {
                versionBits = "0" + versionBits;
            }
            String serialNum = "" + command.valueInput[34];
            // model prefix is two ASCII chars packed into register 35
            type = "" + (char)(command.valueInput[35] >>8) + (char)(command.valueInput[35] & 0x00ff) + serialNum;
            Log.i("rock" , "sn:" + type);
            Log.i("rock" , "versions:" + versionBits);
            String majorBits = versionBits.substring(0,4);
            String minorBits = versionBits.substring(4,8);
            String patchBits = versionBits.substring(8,16);
            int major = Integer.parseInt(majorBits,2);
            int minor = Integer.parseInt(minorBits,2);
            int patch = Integer.parseInt(patchBits,2);
            version = major + "." + minor + "." + patch;
            versionTxt.setText(version);
            // This lookup only decides the restore entry's visibility, which is GONE on both
            // branches, and the cursor is closed right after.
            cursor = sqLiteDatabase.query(SQLiteHelper.table_name,null,
                    "sn=?",new String[]{type},null,null,null);
            Log.i("rock","cursor:" + cursor.getColumnCount());
            if (cursor != null && cursor.getCount() > 0)
            {
                dataRecoveryLayout.setVisibility(View.GONE);
            }
            else
            {
                dataRecoveryLayout.setVisibility(View.GONE);
            }
            cursor.close();
        }
        // Restore reply: on success all backup rows for this key are deleted, so a second restore
        // click shows the no-backup message.
        if (funcCode == 2)
        {
            Toast.makeText(getApplicationContext() , getResources().getString(R.string.data_recovery_success),Toast.LENGTH_SHORT).show();
            // Still holds the cursor from the restore click, closed but non-null, so the delete
            // runs whenever a query has been made.
            if (cursor != null)
            {
                sqLiteDatabase.delete(SQLiteHelper.table_name, "sn=?",new String[]{type});
            }
        }
    }

    @Override
    public void errorOperate(int errorType) {
        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }
        // The decision here uses the field funcCode, not the errorType parameter.
        if (funcCode == 2)
        {
            Toast.makeText(getApplicationContext() , getResources().getString(R.string.data_recovery_failed),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // After the normal back handling, the shared connection is stopped only if it is currently
        // open.
        super.onBackPressed();
        if (comm != null) {
            if (comm.isConnect) {
                comm.stopConnect();
            }
        }
    }
}
