/*
 * Runs a one-tap backup of a connected pump's registers into the local SQLite table and then opens
 * UpgradeActivity. The button handler reconfigures the shared Communication singleton and starts
 * its connection thread. On connect it queues a batch of Modbus requests on the shared
 * ModbusCommand. Communication then calls back into dataOperate or errorOperate through the
 * CommandBackOperate interface. dataOperate reads the filled coil, discrete, input and holding
 * arrays, replaces any earlier rows for the same serial number, and stores the new ones. funcCode
 * and isShowDialog gate which callbacks act and when the failure dialog may appear.
 */
package com.sysato.dosingpump.activity.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.comman.Constants;
import com.sysato.dosingpump.comman.MyHandler;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.util.NetTool;
import com.sysato.dosingpump.util.SQLiteHelper;
import com.sysato.dosingpump.util.SharePreferenceUtil;

/**
 * Registered as the command's operate target, so the communication layer reports finished reads
 * here.
 */
public class BackupDataActivity extends BaseActivity implements CommandBackOperate {
    //关闭dialog
    ImageView imgClose;
    //备份按钮
    Button btnBackupData;
    //正在备份TV
    TextView isBackingupTxt;
    Context mContext;
    String localIp;
    DialogWaiting dialogWaiting;
    Communication comm;
    NetTool netTool;
    /**
     * Shared singleton whose value arrays are filled by the reads queued in readDataFromSlave and
     * read back in dataOperate.
     */
    ModbusCommand command = null;
    /**
     * Starts at 0 and is set to 2 only once the connection succeeds, so dataOperate and
     * errorOperate ignore any callback that arrives before a backup connection exists.
     */
    int funcCode;

    SQLiteDatabase sqLiteDatabase;
    SQLiteHelper sqLiteHelper;
    SharePreferenceUtil spUtil = null;

    /**
     * True from onResume until onDestroy, so the failure dialog is only built while the activity
     * is alive.
     */
    boolean isShowDialog =true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_data);
        mContext = this;
        netTool = new NetTool(mContext);
        spUtil = new SharePreferenceUtil(this,"ksp_f04a_plus");
        dialogWaiting = new DialogWaiting(this,R.style.dialog_wating_style);
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShowDialog = true;
    }

    private void initView() {
        imgClose = (ImageView) findViewById(R.id.close);
        btnBackupData = (Button) findViewById(R.id.backup_data_btn);
        isBackingupTxt = (TextView) findViewById(R.id.is_backing_up);

        imgClose.setOnClickListener(mOnClickListener);
        btnBackupData.setOnClickListener(mOnClickListener);
    }

    private void initData() {
        localIp = "" +  netTool.getLocAddrIndex();
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.close:
                    onBackPressed();
                    break;
                case R.id.backup_data_btn:
                    // 连接设备，连接成功后读取数据进行备份
                    comm.stopConnect();
                    // The old connection is stopped before the singleton's handler, address and
                    // command are replaced, so a running session does not keep using the new
                    // settings.
                    comm.setHandler(handler);
                    // Uses the saved IP if one exists, otherwise the built-in default, with the
                    // fixed port constant.
                    comm.setIpPort(spUtil.getString("sp_net_ip","10.10.100.254"),Constants.SP_NET_PROT_VALUE);
                    comm.setActivity(null);
                    comm.setModbusCommand(command);
                    comm.startStop = true;
                    dialogWaiting.show();
                    dialogWaiting.dissmissDialog(10*1000);
                    // The callback is set before the thread starts so connectState has a target
                    // the moment the connection succeeds.
                    comm.setCallBack(new Communication.RequestNetCallBack() {
                        @Override
                        public void fail(String msg) {
                            Log.i("rock","断开连接");
                            Toast.makeText(mContext, getString(R.string.socket_is_disconnect), Toast.LENGTH_SHORT).show();
                            if (dialogWaiting.isShowing()) {
                                dialogWaiting.dismiss();
                            }
                        }

                        @Override
                        public void success(Object ret) {
                        }

                        // A successful connection is the only path that starts the reads; failure
                        // just shows a toast and closes the waiting dialog.
                        @Override
                        public void connectState(boolean isConnected) {
                            if (isConnected){
                                funcCode = 2;
                                command.canWrite = true;
                                readDataFromSlave();
                            }
                        }
                    });
                    new Thread(comm).start();

                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private MyHandler handler = new MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message is handed to Communication with the application context rather than
            // the activity.
            comm.operateHandlerMessage(getApplicationContext(), this, msg);
        }

    };

    // 读取下位机线圈寄存器，离散寄存器，保持寄存器，输入寄存器，备份数据
    public void readDataFromSlave() {
        // modbus 读取数据
        int func;
        int i;
        String commandLine;
        /*线圈：起始地址为将要读取线圈寄存器的地址，count为线圈寄存器的数量*/
        func = 1;
        // Each command string is "1 <function code> <start address> <count>", using standard
        // Modbus function codes 1 to 4 and 16. Coils here give "1 1 0 22", "1 1 22 22", then after
        // the loop i is 2, giving "1 1 44 3".
        for (i = 0; i < 2; i++) {
            commandLine = String.format("%d %d %d %d", 1, func, 22 * i, 22);
            command.addCommand(commandLine);
        }
        // func 是读线圈寄存器
        commandLine = String.format("%d %d %d %d", 1, func, 22 * i, 3);
        command.addCommand(commandLine);

        //离散寄存器
        func = 2;
        commandLine = String.format("%d %d %d %d", 1, func, 0, 5);
        command.addCommand(commandLine);
        //保持寄存器
        func = 3;
        // Holding registers are read in 16 blocks of 22 starting at 0, 22, …, 330, then a tail of
        // "1 3 352 15".
        for (i = 0; i < 16; i++) {
            commandLine = String.format("%d %d %d %d", 1, func, 22 * i, 22);
            command.addCommand(commandLine);
        }
        commandLine = String.format("%d %d %d %d", 1, func, 22 * i, 15);
        command.addCommand(commandLine);

        //输入寄存器
        func = 4;
        // The loop runs once, "1 4 0 22", and the tail is "1 4 22 9".
        for (i = 0; i < 1; i++) {
            commandLine = String.format("%d %d %d %d", 1, func, 22 * i, 22);
            command.addCommand(commandLine);
        }
        commandLine = String.format("%d %d %d %d", 1, func, 22 * i, 9);
        command.addCommand(commandLine);

        //写多个寄存器
        func = 16;
        // A function 16 request is queued before one more input read, "1 4 33 3", which fills
        // valueInput[33..35] that dataOperate uses for the serial number.
        commandLine = String.format("%d %d %d %d", 1, func, 19, 17);
        command.addCommand(commandLine);
        func = 4;
        commandLine = String.format("%d %d %d %d", 1, func, 33, 3);
        command.addCommand(commandLine);
        // The target must be set before startWrite so the queued reads report back to this
        // activity.
        command.operate = this;
        comm.startWrite();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The connection is closed only if one is open, after the default back handling.
        if (comm!=null && comm.isConnect){
            comm.stopConnect();
        }
    }

    //读取成功后，删除该序列号的旧数据，再保存备份
    @Override
    public void dataOperate() {
        // The waiting dialog is not closed at once; dissmissDialog is called with 2000.
        if (dialogWaiting.isShowing()) {
            dialogWaiting.dissmissDialog(2000);
        }
        if (funcCode == 2) {
            // The serial number is two characters from the high and low bytes of valueInput[35]
            // followed by valueInput[34] in decimal. For example, 0x4142 and 123 give "AB123".
            String serialHex = Integer.toHexString(command.valueInput[34])+Integer.toHexString(command.valueInput[33]);
            String serialNum = ""+command.valueInput[34];
            //产品序列号
            String nSerialNumber = "" + (char)(command.valueInput[35] >> 8) +
                    (char)( command.valueInput[35] & 255) + serialNum;

            // The version word is split as 4/4/8 bits. For example, 0x1203 gives major 1, minor 2
            // and patch 3, which are stored in preferences.
            int versionNum = command.valueInput[29];
            int major = command.valueInput[29] >> 12;
            int minor = ((command.valueInput[29] >> 8) & 15);
            int patch = (command.valueInput[29] & 255);
            spUtil.putInt("version_1",major);
            spUtil.putInt("version_2",minor);
            spUtil.putInt("version_3",patch);

            sqLiteHelper = new SQLiteHelper(mContext);
            sqLiteDatabase = sqLiteHelper.getReadableDatabase();
            Log.i("rock","sn=?:"+nSerialNumber);

            // An all-zero serial, while the activity can show dialogs, is treated as a failed
            // backup and nothing is written.
            if (command.valueInput[33] == 0 && command.valueInput[34] == 0 && command.valueInput[34] == 0){
                if (isShowDialog){
                    Log.i("rock","序列号为0");
                    showmDialog();
                    sqLiteHelper.close();
                    return;
                }
            }
            // Earlier rows for this serial are deleted first, so each serial keeps only its latest
            // backup.
            Cursor cursor = sqLiteDatabase.query(SQLiteHelper.table_name,null,"sn=?",new String[]{nSerialNumber},null,null,null);
            if (cursor!=null){
                cursor.close();
                sqLiteDatabase.delete(SQLiteHelper.table_name,"sn=?",new String[]{nSerialNumber});
            }

            Log.i("ROCK","计划次数："+(command.valueHold[148]>>8)+","+(command.valueHold[149]>>8) +","
                    +(command.valueHold[150]>>8)+","+(command.valueHold[151]>>8));

            // Each register value becomes one row keyed by serial, register label and index. That
            // is 60 coil, 20 discrete, 36 input and 370 holding rows, 486 in total.
            ContentValues mContentValues = new ContentValues();
            for (int i=0;i<60;i ++){
                mContentValues.clear();
                mContentValues.put("sn",nSerialNumber);
                mContentValues.put("versionNum",versionNum);
                mContentValues.put("register","value_coil");
                mContentValues.put("num",i);
                mContentValues.put("data",command.valueCoil[i]);
                sqLiteDatabase.insert(SQLiteHelper.table_name,null,mContentValues);
            }

            ContentValues mDisc_ContentValues = new ContentValues();
            for (int i=0;i<20;i ++){
                mDisc_ContentValues.clear();
                mDisc_ContentValues.put("sn",nSerialNumber);
                mDisc_ContentValues.put("versionNum",versionNum);
                mDisc_ContentValues.put("register","value_disc");
                mDisc_ContentValues.put("num",i);
                mDisc_ContentValues.put("data",command.valueDisc[i]);
                sqLiteDatabase.insert(SQLiteHelper.table_name,null,mDisc_ContentValues);
            }

            ContentValues mInput_ContentValues = new ContentValues();
            for (int i=0;i<36;i ++){
                mInput_ContentValues.clear();
                mInput_ContentValues.put("sn",nSerialNumber);
                mInput_ContentValues.put("versionNum",versionNum);
                mInput_ContentValues.put("register","value_input");
                mInput_ContentValues.put("num",i);
                mInput_ContentValues.put("data",command.valueInput[i]);
                sqLiteDatabase.insert(SQLiteHelper.table_name,null,mInput_ContentValues);
            }

            ContentValues mHold_ContentValues = new ContentValues();
            for (int i = 0;i<370;i ++){
                mHold_ContentValues.clear();
                mHold_ContentValues.put("sn",nSerialNumber);
                mHold_ContentValues.put("versionNum",versionNum);
                mHold_ContentValues.put("register","value_hold");
                mHold_ContentValues.put("num",i);
                mHold_ContentValues.put("data",command.valueHold[i]);
                sqLiteDatabase.insert(SQLiteHelper.table_name,null,mHold_ContentValues);
                Log.i("ROCK","value_date-"+i+":"+command.valueHold[i]);
            }
            // The database and connection are released before moving on to the upgrade screen.
            sqLiteHelper.close();
            if (comm!=null && comm.isConnect){
                comm.stopConnect();
            }
            startActivity(new Intent(mContext,UpgradeActivity.class));
        }
    }

    @Override
    public void errorOperate(int errorState) {
        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }
        // On a read error during a backup, the failure dialog offers to go to the upgrade screen
        // anyway.
        if (funcCode == 2){
            if (isShowDialog){
                showmDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared here so a late callback does not try to build an AlertDialog on a destroyed
        // activity.
        isShowDialog = false;
    }

    private void showmDialog(){
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mContext);
        mAlertDialog.setTitle(getString(R.string.alert));
        mAlertDialog.setMessage(getString(R.string.backup_data_failed_result));
        mAlertDialog.setCancelable(true);
        // The connection is stopped as soon as failure is reported, before the user chooses.
        if (comm!=null && comm.isConnect){
            comm.stopConnect();
        }

        // Confirm still opens UpgradeActivity, while cancel only closes the dialog and stays on
        // this screen.
        mAlertDialog.setPositiveButton(getString(R.string.btn_dialog_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startActivity(new Intent(mContext,UpgradeActivity.class));
            }
        });
        mAlertDialog.setNegativeButton(getString(R.string.btn_dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        mAlertDialog.create().show();
    }
}
