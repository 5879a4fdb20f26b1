/*
 * Lets the user pick a pump model, flash its firmware from the app assets over a raw TCP socket,
 * and restore backed-up register values over Modbus. An upgrade runs a short text handshake, sends
 * the padded image through Xmodem, asks the pump to send it back, compares that copy with the
 * asset and then sends a final command. The Xmodem callbacks process, readprocess and isStop share
 * the socket streams, firmwareName and file set earlier. A restore reads three input registers,
 * finds the matching SQLite backup, loads it into the ModbusCommand arrays and queues writes, with
 * funcCode telling dataOperate which stage answered.
 */
package com.sysato.dosingpump.activity.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.comman.Constants;
import com.sysato.dosingpump.comman.MyHandler;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.communication.ModbusSockect;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.util.SQLiteHelper;
import com.sysato.dosingpump.util.SharePreferenceUtil;
import com.sysato.dosingpump.util.Xmodem;
import com.sysato.dosingpump.view.ProgressbarView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

//wifi升级下位机程序
public class UpgradeActivity extends BaseActivity implements Xmodem.DataCallBack,
        CommandBackOperate {

    //App端Menu按钮及Title控件
    ImageView imgToleft, headState;
    TextView headTitle, headTxtleft;

    //控件界面(升级提示、升级按钮、进度条、进度百分比、恢复成功提示、恢复按钮、恢复Layout、新泵机按钮)
    TextView upgradeHintTxt, pecentTxt, successHintTxt;
    ImageView pumpImg;
    ProgressbarView progressbarView;
    Button btnUpgrade, btnRestoreData;
    LinearLayout recoverLayout;

    //Botloader工具
    Xmodem xmodem;
    /**
     * Stage of the restore as seen by dataOperate: 1 after the identifying read, 2 after the
     * queued writes.
     */
    int funcCode;
    String IP;
    Context mContext;
    DialogWaiting dialogWaiting;
    /**
     * Asset name of the image to flash. It is set from the locale in onCreate, replaced by the
     * model chosen in showDialog, and read again by every size calculation and transfer step.
     */
    String firmwareName;

    //Modbus命令工具
    ModbusCommand command;
    Communication comm;
    /**
     * These streams and the socket are set in the upgrade connection callback and reused by isStop
     * for the read-back and the final command, so isStop depends on that callback having run
     * first.
     */
    OutputStream outputStream;
    InputStream inputStream;
    Socket socket;
    static final String TAG = "ROCK";
    SharePreferenceUtil spUtil;
    AssetManager assetManager;
    /**
     * Local target of the read-back image. It is assigned only in isStop stage 1, which is why
     * stage 2 checks it for null.
     */
    File file;
    ModbusSockect modbusSockect;

    //数据库变量
    SQLiteHelper sqLiteHelper;
    SQLiteDatabase sqLiteDatabase;
    Cursor cursor;
    /**
     * Backup key built in dataOperate from the pump's input registers and matched against the sn
     * column.
     */
    String type;

    public UpgradeActivity() {
        command = null;
        comm = null;
        dialogWaiting = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        mContext = this;
        dialogWaiting = new DialogWaiting(UpgradeActivity.this, R.style
                .dialog_wating_style);
        // Holds the saved pump address under sp_net_ip, which both buttons read with a built-in
        // default.
        spUtil = new SharePreferenceUtil(mContext, "ksp_f04a_plus");
        IP = getIntent().getStringExtra("ip");
        assetManager = mContext.getAssets();

        sqLiteHelper = new SQLiteHelper(mContext);
        // Kept open for the life of the activity; dataOperate queries the backup table through it.
        sqLiteDatabase = sqLiteHelper.getReadableDatabase();

        //获取当前语言环境，选择对应的固件文件
        if (getLanguage().equals("zh")) {
            firmwareName = "X4_1.1.14_CN.bin";
        } else {
            firmwareName = "X4_1.1.14_EN.bin";
        }

        initView();
        setClick();
        showDialog();
    }

    private void setClick() {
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

        //进行升级按钮
        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pecentTxt.setText("0%");
                progressbarView.setProgress(0);
                // Any Modbus session is stopped first, then the raw socket is pointed at the saved
                // pump address and port 8899. The IP from the intent is not used here.
                if (comm.isConnect) {
                    comm.stopConnect();
                }
                modbusSockect.stopConnect();
                modbusSockect.setIpPort(spUtil.getString("sp_net_ip", "10.10.100.254"), Constants.SP_NET_PROT_VALUE);
                modbusSockect.startStop = true;
                modbusSockect.setCallBack(new ModbusSockect.RequestNetCallBack() {
                    @Override
                    public void connectState(boolean isConnected) {

                    }

                    @Override
                    public void success(Object object) {

                        Log.i(TAG, "连接成功");
                        // Everything from here to sendData runs inside this callback and blocks on
                        // each socket read. The streams are stored in fields so the later Xmodem
                        // callbacks can use them.
                        socket = (Socket) object;
                        int hex = 0;
                        String getHex;
                        byte[] buffer = new byte[1024];
                        try {
                            Thread.sleep(100);
                            inputStream = socket.getInputStream();
                            outputStream = socket.getOutputStream();
                            outputStream.write("#".getBytes());

                            // Only the first byte of the reply is checked; how many bytes arrived
                            // is ignored.
                            inputStream.read(buffer);
                            hex = buffer[0];
                            // A reply byte 0x80 is -128 as a Java byte, which negates to 128 and
                            // prints as "80". Any other first byte fails the test and ends the
                            // callback with no further step.
                            getHex = Integer.toHexString(-hex);
                            Log.i(TAG, "返回值1：" + getHex);
                            if (getHex.equals("80")) {
                                // Stays unclickable until isStop(2) reaches 100% or a step fails with
                                // an error (upgradeFailed); an unexpected reply leaves it off.
                                btnUpgrade.setClickable(false);
                                Log.i(TAG, "进入升级接收命令状态");
                                String state = "I1000,3d0#";
                                outputStream.write(state.getBytes());
                                inputStream.read(buffer);
                                hex = buffer[0];
                                getHex = Integer.toHexString(-hex);
                                Log.i(TAG, "返回值2：" + getHex);
                                if (getHex.equals("80")) {
                                    // Announces the size padded to 128-byte blocks, in hex. For a
                                    // 1000-byte asset getFileSize gives 1024, so this sends
                                    // S1000,400#.
                                    String sendStart = "S1000," + getFileSize() + "#";
                                    Log.i(TAG, "发送文件准备命令：" + sendStart);
                                    outputStream.write(sendStart.getBytes());
                                    inputStream.read(buffer);
                                    hex = buffer[0];
                                    // This reply is compared without negation, so it must be byte
                                    // 0x43, the ASCII 'C' an Xmodem receiver sends to ask for CRC
                                    // blocks.
                                    getHex = Integer.toHexString(hex);
                                    Log.i(TAG, "返回值3：" + hex);
                                    if (getHex.equals("43")) {
                                        xmodem = new Xmodem(inputStream, outputStream);
                                        xmodem.setDataCallBack(UpgradeActivity.this);
                                        // Xmodem gets the same socket streams and this activity as
                                        // its callback before the image is sent.
                                        sendData();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any exception in the handshake, such as an interrupted sleep or a
                            // closed socket, goes to upgradeFailed, which re-enables the button.
                            Log.i(TAG, "error:" + e);
                            upgradeFailed();
                        }

                    }

                    @Override
                    public void fail(String string) {
                        upgradeFailed();
                    }
                });
                new Thread(modbusSockect).start();
            }
        });

        //数据恢复按钮
        btnRestoreData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts Communication on the saved pump address with this activity's handler
                // and no activity. clearCommand empties the queue before the identifying read is
                // added.
                comm.stopConnect();
                comm.setHandler(handler);
                String ip = spUtil.getString("sp_net_ip", "10.10.100.254");
                Log.i("rock", "IP:" + ip);
                command.setIp(ip);
                comm.setIpPort(ip, Constants.SP_NET_PROT_VALUE);
                comm.setActivity(null);
                command.clearCommand();
                comm.setModbusCommand(command);
                comm.startStop = true;

                dialogWaiting.show();
                dialogWaiting.dissmissDialog(10000);
                comm.setCallBack(new Communication.RequestNetCallBack() {
                    @Override
                    public void connectState(boolean isConnected) {
                        if (isConnected) {
                            // Marks the identifying read so that dataOperate knows which stage
                            // answered.
                            funcCode = 1;
                            int startAddr = 33;
                            // Formats as "1 4 33 3": unit 1, function 0x04 (read input registers),
                            // start 33, count 3. dataOperate then uses valueInput[33] to [35].
                            String cmd = String.format("%d %d %d %d", 1, 0x04, startAddr, 3);
                            command.addCommand(cmd);
                            command.operate = UpgradeActivity.this;
                            comm.startWrite();
                        }
                    }

                    @Override
                    public void success(Object object) {

                    }

                    @Override
                    public void fail(String string) {

                        // A connection failure only closes the waiting dialog; no message is
                        // shown.
                        if (dialogWaiting.isShowing()) {
                            dialogWaiting.dismiss();
                        }
                    }
                });
                new Thread(comm).start();
            }
        });

        //选择升级泵机型号弹窗
        pumpImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    /**
     * 输入字符串，返回对应的byte数组
     */
    public byte[] getbytes(String newString) {
        //将String转成byte数组
        byte[] bytes = new byte[newString.getBytes().length];
        String decString;
        // Each byte of the default-charset encoding becomes a two-digit hex string and is parsed
        // back, so its value is unchanged: 'A' gives 0x41, then "41", then 65 again. The string is
        // encoded again on every pass.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = newString.getBytes()[i];
            decString = Integer.toHexString(bytes[i] & 0xff);
            if (decString.length() == 1) {
                decString = "0" + decString;
            }
            bytes[i] = (byte) Integer.parseInt(decString, 16);
            Log.i("rock", "hex:" + bytes[i]);
        }

        return bytes;
    }


    private String getFileSize() {
        // Takes available() on the freshly opened asset as its length and rounds it up to whole
        // 128-byte Xmodem blocks. 1000 gives 7 full blocks, so (7 + 1) * 128 = 1024, returned as
        // "400"; 1024 stays 1024.
        int fileSize, size;
        try {
            InputStream inputStream = assetManager.open(firmwareName);
            fileSize = inputStream.available();
            inputStream.close();
            if (fileSize % 128 != 0) {
                size = fileSize / 128;
                size = (size + 1) * 128;
            } else {
                size = fileSize;
            }
            Log.i(TAG, "文件大小:" + size);
            return Long.toHexString(size);
        } catch (IOException e1) {
            Log.i(TAG, "E:" + e1.toString());
            e1.printStackTrace();
        }
        // Reached only when the asset cannot be opened.
        return null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the activity finishes, the raw upgrade socket is stopped and, if a transfer opened
        // one, closed too, so a read still blocked on it throws.
        modbusSockect.stopConnect();
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendData() {
        byte[] buffer = new byte[1024];
        InputStream assetStream;
        DataInputStream dataInputStream;
        try {
            assetStream = assetManager.open(firmwareName);
            dataInputStream = new DataInputStream(assetStream);
            Log.i(TAG, "abpath.SIZE:" + assetStream.available());
            // The whole image is read into memory and handed to Xmodem in one call; readTextFile
            // closes the asset stream.
            buffer = readTextFile(assetStream);
            xmodem.send(buffer);
        } catch (IOException e) {
            Log.i(TAG, "sendData_Error:" + e);
            e.printStackTrace();
            upgradeFailed();
        }
    }

    private void initView() {
        imgToleft = (ImageView) findViewById(R.id.head_turn_left);
        headTxtleft = (TextView) findViewById(R.id.device_list);
        headTitle = (TextView) findViewById(R.id.title);
        headState = (ImageView) findViewById(R.id.device_state);
        pecentTxt = (TextView) findViewById(R.id.pecent_txt);
        recoverLayout = (LinearLayout) findViewById(R.id.recovery_layout);

        headState.setVisibility(View.GONE);
        headTxtleft.setText(getString(R.string.back));
        headTitle.setText(getString(R.string.btn_upgrade));

        //界面控件绑定
        upgradeHintTxt = (TextView) findViewById(R.id.upgrade_hint);
        btnUpgrade = (Button) findViewById(R.id.btnUpgrade);
        progressbarView = (ProgressbarView) findViewById(R.id.progressbar);
        successHintTxt = (TextView) findViewById(R.id.data_recover_hint);
        btnRestoreData = (Button) findViewById(R.id.btn_data_recovery);
        pumpImg = (ImageView) findViewById(R.id.pump_img);

        progressbarView.setProgress(0);
        // The command, the Communication link and the raw socket come from getInstance; both
        // buttons reconfigure these objects before each use.
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();
        modbusSockect = ModbusSockect.getInstance();
    }

    /**
     * Given to comm for the restore; every message is forwarded to Communication with the
     * application context.
     */
    private MyHandler handler = new MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            comm.operateHandlerMessage(getApplicationContext(), this, msg);
        }
    };

    @Override
    public void process(final long result) {
        // The padded size is recomputed from the asset on each call, and the write count is mapped
        // onto 0 to 50 percent. With a padded size of 1024 and result 512, 512 * 50 / 1024 gives
        // 25%.
        long fileSize = Long.parseLong(getFileSize(), 16);
        long currentMillion = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date(currentMillion);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Counts past the padded size are capped at 50%, the half that the read-back fills
                // next.
                if (result * 50 / fileSize > 50) {
                    pecentTxt.setText("50%");
                    progressbarView.setProgress(50);
                } else {
                    pecentTxt.setText((result * 50 / fileSize) + "%");
                    progressbarView.setProgress((int) (result * 50 / fileSize));
                }

            }
        });
        Log.i(TAG, "时间:" + sdf.format(date) + "，写结果：" + result);
    }

    @Override
    public void readprocess(final long size) {
        long fileSize = Long.parseLong(getFileSize(), 16);
        long currentMillion = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date(currentMillion);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The read-back fills the second half starting from 49. Size 512 of 1024 shows 25
                // + 49 = 74%, and a full read shows 99%, which leaves 100% to isStop stage 2.
                pecentTxt.setText(((int) (size * 50 / fileSize) + 49) + "%");
                progressbarView.setProgress(((int) (size * 50 / fileSize)) + 49);
            }
        });
        Log.i(TAG, "时间:" + sdf.format(date) + "，读结果：" + size);
    }

    @Override
    public void isStop(int stage) {
        byte[] b = new byte[1024];

        // When stage is 1 the send has ended. The pump is asked to send the image back with the padded
        // size, and XMODEM receives it into a file named after the firmware in the external
        // storage root. The file is created first if it is missing.
        if (stage == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pecentTxt.setText("50%");
                    progressbarView.setProgress(50);
                }
            });

            int hex;
            String getHex;
            try {
                // Opening and closing the asset only confirms that it still exists. If that fails,
                // control jumps to upgradeFailed before anything is sent.
                assetManager.open(firmwareName).close();
                String readyTransmit = "R1000," + getFileSize() + "#";
                Log.i(TAG, "readyTransmit:" + readyTransmit);
                outputStream.write(readyTransmit.getBytes());

                // The pump must answer with byte 0x80 again; any other reply ends stage 1 with no
                // further step.
                inputStream.read(b);
                hex = b[0];
                getHex = Integer.toHexString(-hex);
                Log.i(TAG, "返回值4：" + hex);
                if (getHex.equals("80")) {
                    Log.i("rock", "开始读文件");
                    assetManager.open(firmwareName).close();
                    String filePath = Environment.getExternalStorageDirectory().toString()
                            + File.separator + firmwareName;
                    file = new File(filePath);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    xmodem.receive(filePath);
                }
            } catch (Exception e) {
                Log.i(TAG, "ERROR1:" + e);
                e.printStackTrace();
                upgradeFailed();
            }
        }

        //读文件完成，计算机接收到G1000，写入到port，flash完成
        if (stage == 2 && file != null) {
            // Stage 2 needs the file from stage 1; without it the call does nothing. Both the
            // asset and the received copy are read fully into memory and closed by readTextFile.
            try {
                InputStream assetStream = assetManager.open(firmwareName);
                FileInputStream fileInputStream = new FileInputStream(file);
                Log.i(TAG, "fileInputStream_count:" + fileInputStream.available());
                byte[] bytes = readTextFile(assetStream);
                byte[] bytes2 = readTextFile(fileInputStream);
                b = new byte[1024];
                // The read-back carries the padded size; the asset's bytes must come back as sent.
                if (bytes2.length >= bytes.length && Arrays.equals(Arrays.copyOf(bytes2,
                        bytes.length), bytes)) {
                    // Sent only after the comparison passes. The pump's reply byte is logged but
                    // not checked before the bar is set to 100% and the button re-enabled.
                    String finish = "G1000#G1000#";
                    outputStream.write(finish.getBytes());
                    inputStream.read(b);
                    Log.i(TAG, "buffer:" + b[0]);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressbarView.setProgress(100);
                            pecentTxt.setText("100%");
                            btnUpgrade.setClickable(true);
                        }
                    });
                } else {
                    upgradeFailed();
                }
            } catch (IOException e) {
                Log.i(TAG, "ERROR2:" + e);
                upgradeFailed();
            }
        }
    }

    // Tells the user the upgrade failed and lets the upgrade button start it again.
    private void upgradeFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, getString(R.string.upgrade_failed),
                        Toast.LENGTH_SHORT).show();
                btnUpgrade.setClickable(true);
            }
        });
    }

    //操作流获取字节
    private byte[] readTextFile(InputStream inputStream) {
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            // Copies in 1024-byte chunks until end of stream, then closes the passed-in stream, so
            // callers must not read it again. On an IOException the bytes read so far are returned
            // and the stream may stay open.
            while ((len = inputStream.read(buffer)) != -1) {
                outSteam.write(buffer, 0, len);
            }
            outSteam.close();
            inputStream.close();
        } catch (IOException e) {
            Log.i(TAG, "readTextFile_error:" + e);
        }
        return outSteam.toByteArray();
    }

    @Override
    public void dataOperate() {
        // Runs for each finished stage of the restore, through command.operate. funcCode chooses
        // between loading the backup and reporting success.
        if (funcCode == 1) {
            String revisionStr = Integer.toHexString(command.valueInput[34]) + Integer.toHexString
                    (command.valueInput[33]);
            int sub = command.valueInput[36 - 1];
            String submStr = command.valueInput[34] + "";
            // The key is the high and low bytes of valueInput[35] as two characters, followed by
            // valueInput[34] in decimal. For 0x4142 and 7 it becomes "AB7".
            type = (char) (sub >> 8) + "" + (char) (sub & 0xFF) + submStr;
            String sql = "sn=?";
            // Selects every column of the backup rows whose sn equals that key.
            cursor = sqLiteDatabase.query(SQLiteHelper.table_name, null, sql, new String[]{type},
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                Log.i("rock", "cursor不为空:" + cursor.getCount() + "," + sql + type);
                //使用循环，可以获取对应字段的值
                while (cursor.moveToNext()) {
                    // Each row names a register table in "register", an index in "num" and a value
                    // in "data". num and data are stored as text and parsed to int; rows naming
                    // any other table are skipped.
                    if (cursor.getString(cursor.getColumnIndex("register")).equals
                            ("value_coil")) {
                        int num = Integer.parseInt(cursor.getString(cursor.getColumnIndex
                                ("num")));
                        int data = Integer.parseInt(cursor.getString(cursor.getColumnIndex
                                ("data")));
                        command.valueCoil[num] = data;
                    }
                    if (cursor.getString(cursor.getColumnIndex("register")).equals
                            ("value_disc")) {
                        int num = Integer.parseInt(cursor.getString(cursor.getColumnIndex
                                ("num")));
                        int data = Integer.parseInt(cursor.getString(cursor.getColumnIndex
                                ("data")));
                        command.valueDisc[num] = data;
                    }
                    if (cursor.getString(cursor.getColumnIndex("register")).equals
                            ("value_hold")) {
                        int num = Integer.parseInt(cursor.getString(cursor.getColumnIndex
                                ("num")));
                        int data = Integer.parseInt(cursor.getString(cursor.getColumnIndex
                                ("data")));
                        command.valueHold[num] = data;
                        Log.i("ROCK", "valueHold:" + data);
                    }
                    if (cursor.getString(cursor.getColumnIndex("register")).equals
                            ("value_input")) {
                        int num = Integer.parseInt(cursor.getString(cursor.getColumnIndex
                                ("num")));
                        int data = Integer.parseInt(cursor.getString(cursor.getColumnIndex
                                ("data")));
                        command.valueInput[num] = data;
                    }
                }
                int planNum = command.valueHold[148] >> 8;
                Log.i("ROCK", "计划次数：" + planNum);
                //数据恢复
                boolean isWrite = command.canWrite;
                // Coils 33 and 34 are set to 1 after the backup is loaded, so these two override
                // whatever the backup held.
                command.valueCoil[33] = 1;
                command.valueCoil[34] = 1;
                // Twenty-two writes of 16 holding registers (function 0x10) start at 0, 16, up to
                // 336 and so cover addresses 0 to 351. The next command adds 352 to 371.
                for (int i = 0; i < 22; i++) {
                    int startAddr = i * 16;
                    int num = 16;
                    String cmd = String.format("%d %d %d %d", 1, 0x10, startAddr, num);
                    command.addCommand(cmd);
                }

                int startAddr = 352;
                int num = 20;
                String cmd = String.format("%d %d %d %d", 1, 0x10, startAddr, num);
                command.addCommand(cmd);

                // Function 0x0F writes coils 0 to 22 and then 23 to 45. The final 0x02 command
                // reads discrete inputs 0 to 3.
                cmd = String.format("%d %d %d %d", 1, 0x0F, 0, 23);
                command.addCommand(cmd);

                cmd = String.format("%d %d %d %d", 1, 0x0F, 23, 23);
                command.addCommand(cmd);

                cmd = String.format("%d %d %d %d", 1, 0x02, 0, 4);
                command.addCommand(cmd);

                // With funcCode 2 the next call, once the queued writes are all answered, reports
                // the success below.
                funcCode = 2;
                command.operate = this;//完成后，会执行this.dataOperate();
                comm.startWrite();
            } else {
                // No backup exists for this pump, so only a toast is shown; the waiting dialog is
                // not closed here.
                Toast.makeText(getApplicationContext(), getString(R.string.no_backup_data),
                        Toast.LENGTH_SHORT).show();
            }
            cursor.close();
        } else if (funcCode == 2) {
            // The dialog is given three seconds to close, and the calling thread sleeps for the
            // same time before the success toast appears.
            if (dialogWaiting.isShowing()) {
                dialogWaiting.dissmissDialog(3000);
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string
                    .data_recovery_success), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void errorOperate(int type) {
        // Any Modbus error in either stage only closes the waiting dialog. funcCode keeps its
        // value until the next connection sets it to 1 again.
        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }
    }


    //弹出泵机型号选择对话框
    public void showDialog() {
        final String language = getLanguage();
        // The dialog is shown before its window is configured. Touching outside does not close it,
        // and it sits at the bottom at full width.
        final AlertDialog myDialog = new AlertDialog.Builder(mContext).create();
        myDialog.show();
        myDialog.setCanceledOnTouchOutside(false);

        Window window = myDialog.getWindow();//layout设置在dialog中

        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.popupAnimation);
        View pumpSelectView = View.inflate(mContext, R.layout.pump_select_layout, null);
        LinearLayout x4Layout = (LinearLayout) pumpSelectView.findViewById(R.id.x4_layout);
        LinearLayout x4plusLayout = (LinearLayout) pumpSelectView.findViewById(R.id.x4_plus_layout);
        LinearLayout f4Layout = (LinearLayout) pumpSelectView.findViewById(R.id.f4_layout);
        LinearLayout f4plusLayout = (LinearLayout) pumpSelectView.findViewById(R.id.f4_plus_layout);
        // Each of the four choices sets firmwareName to that model's Chinese or English image, by
        // the language read when the dialog opened, then updates the pump picture and closes the
        // dialog. Closing it another way keeps the previous image.
        x4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (language.equals("zh")) {
                    firmwareName = "X4_1.1.14_CN.bin";
                } else {
                    firmwareName = "X4_1.1.14_EN.bin";
                }
                pumpImg.setBackgroundResource(R.drawable.x4_pump_b6);
                myDialog.dismiss();
            }
        });

        x4plusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (language.equals("zh")) {
                    firmwareName = "X4P_1.1.13_CN.bin";
                } else {
                    firmwareName = "X4P_1.1.13_EN.bin";
                }
                pumpImg.setBackgroundResource(R.drawable.x4_plus_pump_b7);
                myDialog.dismiss();
            }
        });

        f4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (language.equals("zh")) {
                    firmwareName = "F4_1.1.14_CN.bin";
                } else {
                    firmwareName = "F4_1.1.14_EN.bin";
                }

                pumpImg.setBackgroundResource(R.drawable.f4_pump_b8);
                myDialog.dismiss();
            }
        });

        f4plusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (language.equals("zh")) {
                    firmwareName = "F4P_1.1.11_CN.bin";
                } else {
                    firmwareName = "F4P_1.1.11_EN.bin";
                }

                pumpImg.setBackgroundResource(R.drawable.f4_plus_pump_b9);
                myDialog.dismiss();
            }
        });
        window.setContentView(pumpSelectView);
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams
                .WRAP_CONTENT);
    }

    //获取当前手机的语言环境
    private String getLanguage() {
        // Returns the language code of the current configuration's locale; only "zh" selects the
        // Chinese images.
        String language;
        Resources resources = this.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;
        language = locale.getLanguage();
        Log.i(TAG, "本机语言:" + language);
        return language;
    }

}
