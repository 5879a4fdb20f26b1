/*
 * Lets the user send the phone's current Wi-Fi SSID and password to a pump module through the
 * SnifferSmartLinker, then connects to the module it finds. The start button begins linking and
 * shows a waiting dialog. The linker calls onLinked, which stores the module's IP, then
 * onCompleted, which points the Communication singleton at that IP, starts its thread and closes
 * the screen. Every dismissal of the dialog stops the linker, and a Wi-Fi broadcast receiver keeps
 * the SSID field and start button in step with connectivity. The class also receives Communication
 * results through dataOperate and errorOperate.
 */
package com.sysato.dosingpump.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;
import com.hiflying.smartlink.v3.SnifferSmartLinker;
import com.sysato.dosingpump.R;
import com.sysato.dosingpump.activity.ui.HomeActivity;
import com.sysato.dosingpump.comman.Constants;
import com.sysato.dosingpump.comman.MyHandler;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.util.SharePreferenceUtil;

/**
 * 智能连接类
 */
public class SmartLinkActivity extends AppCompatActivity implements OnSmartLinkListener, CommandBackOperate {
    private static final String TAG = "WorkActivity";
    private SharePreferenceUtil spUtil = null;
    protected EditText mSsidEditText;
    protected EditText mPasswordEditText;
    protected Button mStartButton;
    protected SnifferSmartLinker mSnifferSmartLinker;
    protected ProgressDialog mWaitingDialog;
    private BroadcastReceiver mWifiChangedReceiver;
    /**
     * Guards against starting the linker twice; set only after start returns, and cleared by
     * stopLinker, onCompleted and onTimeOut so the button works again.
     */
    private boolean mIsConncting = false;
    /**
     * Created with the activity on the main thread, so runnables posted by the linker callbacks
     * run on that thread, where toasts and views can be used.
     */
    protected Handler mViewHandler = new Handler();
    /**
     * Holds the queued read commands and the valueInput array that dataOperate reads.
     */
    private ModbusCommand command = null;

    // 通讯类
    private Communication comm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSnifferSmartLinker = SnifferSmartLinker.getInstence();
        mWaitingDialog = new ProgressDialog(this);
        mWaitingDialog.setMessage(getString(R.string.hiflying_smartlinker_waiting));
        // The empty listener still closes the dialog, because a dialog button click dismisses it,
        // so Cancel stops the linker through the dismiss listener below.
        mWaitingDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        // Any dismissal stops the linker and resets mIsConncting: cancel, timeout, completion,
        // lost Wi-Fi, or the dataOperate and errorOperate paths.
        mWaitingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopLinker();
            }
        });

        setContentView(R.layout.activity_smart_link);
        Toolbar titleBar = findViewById(R.id.title_work);
        setSupportActionBar(titleBar);
        ActionBar actionBar = getSupportActionBar();
        // The home arrow shown here is handled in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        titleBar.setTitle(R.string.action_login_auto_connect);

        // 保存数据的句柄
        spUtil = new SharePreferenceUtil(this, "ksp_f04a_plus");
        mSsidEditText = findViewById(R.id.editText_hiflying_smartlinker_ssid);
        mPasswordEditText = findViewById(R.id.editText_hiflying_smartlinker_password);
        mStartButton = findViewById(R.id.button_hiflying_smartlinker_start);

        //Get current WiFi SSID
        mSsidEditText.setText(getSSid());
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while a link is in progress are ignored.
                if (!mIsConncting) {
                    try {
                        mSnifferSmartLinker.setOnSmartLinkListener(SmartLinkActivity.this);
                        // Both fields are trimmed, so leading and trailing spaces never reach the
                        // linker; note that the password argument comes before the SSID.
                        mSnifferSmartLinker.start(getApplicationContext(), mPasswordEditText.getText().toString().trim(), mSsidEditText.getText().toString().trim());
                        // The flag and dialog are set only after start returns; if start throws,
                        // the trace is printed and the user can tap again.
                        mIsConncting = true;
                        mWaitingDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mWifiChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action == null) {
                    return;
                }
                switch (action) {
                    case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                        //获取WifiInfo对象
                        WifiInfo ifo = null;
                        // Above API 27 the info is read from WifiManager, otherwise from the
                        // broadcast extra; a null result is treated as no Wi-Fi.
                        if (Build.VERSION.SDK_INT > 27)
                            ifo = ((WifiManager) (getApplicationContext().getSystemService(WIFI_SERVICE))).getConnectionInfo();
                        else
                            ifo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);

                        if (ifo != null) {
                            mSsidEditText.setText(getSSid());
                            mPasswordEditText.requestFocus();
                            mStartButton.setEnabled(true);
                        } else {
                            mSsidEditText.setText(getString(R.string.hiflying_smartlinker_no_wifi_connectivity));
                            mSsidEditText.requestFocus();
                            mStartButton.setEnabled(false);
                            // Dismissing here also stops the linker, through the dismiss listener.
                            if (mWaitingDialog.isShowing()) {
                                mWaitingDialog.dismiss();
                            }
                        }
                        break;
                }
            }
        };
        //注册系统广播
        registerReceiver(mWifiChangedReceiver,
                new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        comm = Communication.getInstance();
        // Routes Communication messages to the handler field below.
        comm.setHandler(handler);
    }

    // 消息句柄
    private MyHandler handler = new MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "login handler message:" + msg.what);
            comm.operateHandlerMessage(getApplicationContext(), this, msg);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the shared linker; an exception from unregistering the
        // receiver is only printed.
        mSnifferSmartLinker.setOnSmartLinkListener(null);
        try{
            unregisterReceiver(mWifiChangedReceiver);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item != null && item.getItemId() == android.R.id.home) {
            // Stops the linker before leaving so no link keeps running behind a closed screen.
            stopLinker();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLinked(final SmartLinkedModule module) {
        Log.w(TAG, "onLinked");
        mViewHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.hiflying_smartlinker_new_module_found)
                        + module.getMac() + module.getModuleIP(), Toast.LENGTH_SHORT).show();
                Log.i(TAG, "Mac:"+module.getMac() + "IP:"+module.getModuleIP());

                // The dialog stays up and the screen open: dismissing would stop the linker and
                // clear its listener, so onCompleted, which dismisses and finishes, would never run.
                // The IP and port are stored here so that onCompleted can read them back. The port
                // must match the one used there.
                spUtil.putString("sp_net_ip", module.getModuleIP()); // 保存ip地址
                spUtil.putInt("sp_net_port", Constants.SP_NET_PROT_VALUE); // 保存端口号
            }
        });
    }

    /**
     *  读取io参数的全部数值
     */
    public void readDataFromSlave() {

        // 读权限状态
        int i;
        // Each command is four numbers, the second picking the block being read; the last loop
        // value of i becomes the start of a shorter remainder read. Here starts 0 and 22 read 22
        // each, then start 44 reads 3.
        for(i=0; i<2; ++i) {
            String cmd = String.format("%d %d %d %d", 1, 1, i * 22, 22);
            command.addCommand(cmd);
        }
        String cmd = String.format("%d %d %d %d", 1, 1, i * 22, 3);
        command.addCommand(cmd);

        // 读 io 设备 id 号
        cmd = String.format("%d %d %d %d", 1, 2, 0, 5);
        command.addCommand(cmd);

        // 读数据寄存器
        for(i=0; i<16; ++i) {
            // Sixteen blocks of 22 start at 0, 22, … 330; the remainder then starts at 352 and
            // reads 15.
            cmd = String.format("%d %d %d %d", 1, 3, i * 22, 22);
            command.addCommand(cmd);
        }
        cmd = String.format("%d %d %d %d", 1, 3, i * 22, 15);
        command.addCommand(cmd);

        // 读报警
        for(i=0; i<1; ++i) {
            // One block of 22 at 0, then a remainder of 9 starting at 22.
            cmd = String.format("%d %d %d %d", 1, 4, i * 22, 22);
            command.addCommand(cmd);
        }
        cmd = String.format("%d %d %d %d", 1, 4, i * 22, 9);
        command.addCommand(cmd);

        // Results come back to this activity through dataOperate or errorOperate once writing
        // starts.
        command.operate = this;
        comm.startWrite();
    }

    /**
     * 智能连接结束时的处理
     */
    @Override
    public void onCompleted() {
        Log.w(TAG, "onCompleted");
        mViewHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.hiflying_smartlinker_completed), Toast.LENGTH_SHORT).show();
                Communication communication = Communication.getInstance();
                // Reads back the IP stored by onLinked; if none was stored, the literal default is
                // used; the port is always the constant.
                communication.setIpPort(spUtil.getString("sp_net_ip", "10.10.100.254"), Constants.SP_NET_PROT_VALUE);// 设置ip和端口号

                // Cleared before the thread starts so the new communication thread is allowed to
                // run.
                communication.startStop = false;
                new Thread(communication).start(); // 开启通讯

                // Dismissing triggers stopLinker before the screen finishes.
                mWaitingDialog.dismiss();
                mIsConncting = false;
                finish();
            }
        });
    }

    /**
     * 关联设备超时
     */
    @Override
    public void onTimeOut() {
        Log.w(TAG, "onTimeOut");
        mViewHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.hiflying_smartlinker_timeout), Toast.LENGTH_SHORT).show();
                // Dismissal stops the linker, so the user can retry with the start button.
                mWaitingDialog.dismiss();
                mIsConncting = false;
            }
        });
    }

    /**
     * 获取当前连接wifi的ssid
     */
    public String getSSid() {
        // From API 27 the SSID comes from WifiManager and surrounding quotes are stripped only
        // when both are present and the name is longer than 2, e.g. "\"Home\"" becomes Home; older
        // versions use the active network's extra info with every quote removed.
        if(Build.VERSION.SDK_INT >= 27) {
            WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiManager != null) {
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if(connectionInfo != null) {
                    String ssid = connectionInfo.getSSID();
                    if(ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    return ssid;
                }
            }
        } else {
            ConnectivityManager connManager = (ConnectivityManager) this.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkINfo = connManager.getActiveNetworkInfo();
            if (networkINfo != null && networkINfo.isConnected() && networkINfo.getExtraInfo() != null) { //获取WIFI连接信息
                return networkINfo.getExtraInfo().replace("\"", "");
            }
        }
        return "";
    }

    /**
     * 停止智能连接
     */
    public void stopLinker(){
        // Reached from the dialog's dismiss listener and the home button; clearing the flag
        // re-enables starting.
        this.mSnifferSmartLinker.setOnSmartLinkListener((OnSmartLinkListener)null);
        this.mSnifferSmartLinker.stop();
        this.mIsConncting = false;
    }

    // 函数的操作模式
    int funcCode;
    /**
     * 正常读到返回值时处理
     */
    @Override
    public void dataOperate() {
        // Only a funcCode of 2 is handled here and in errorOperate; the field starts at 0.
        if(funcCode == 2) {
            // Splits register 29 into 4, 4 and 8 bits: 0x1203 gives 1 (top 4 bits), 2 (bits 8 to
            // 11) and 3 (low byte), stored as "1.2.3".
            String ver = String.format("%d.%d.%d", command.valueInput[29]>>12, (command.valueInput[29]>>8)&0xf, command.valueInput[29]&0xff);
            spUtil.putString("sp_firmware_app_version",ver);

            // Register 30 is offset by 200000, so a value of 15 is stored as "200015".
            String firmwareVersion = String.format("%d", command.valueInput[30]+200000);
            spUtil.putString("sp_frmware_version",firmwareVersion);

            if(mWaitingDialog.isShowing())
                mWaitingDialog.dismiss();

            // The versions are saved before HomeActivity opens so it can read them from
            // preferences.
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 发生错误时进行可操作
     * @param errCode 错误类型
     */
    @Override
    public void errorOperate(int errCode) {
        // Dismissing stops the linker whatever the error; the toast appears only in mode 2.
        if(mWaitingDialog.isShowing())
            mWaitingDialog.dismiss();

        if(funcCode == 2)
            Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.read_data_failed), Toast.LENGTH_SHORT).show();

    }

}
