/*
 * Implements the login screen for a device reached through the shared Communication and
 * ModbusCommand singletons. Pressing login queues a Modbus read of the stored device password. The
 * reply arrives in dataOperate because this activity sets itself as command.operate, and funcCode
 * records which request is outstanding. A matching password triggers readDataFromSlave. When that
 * read completes, the firmware versions and mode are saved to preferences, HomeActivity opens and
 * this activity finishes; failures go to errorOperate. Back or the toolbar up button must be
 * pressed twice within 2000 ms to quit.
 */
package com.sysato.dosingpump.activity;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.activity.ui.HomeActivity;
import com.sysato.dosingpump.comman.ExitApplication;
import com.sysato.dosingpump.comman.MyHandler;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogNetSetup;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import java.lang.reflect.Field;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, CommandBackOperate, TimePickerDialog.OnTimeSetListener {
    private static final String TAG = "WorkActivity";
    private ExitApplication exitApp = null;
    private Button btnLogin;
    private SharePreferenceUtil spUtil = null;
    private TextView tvAppVersion = null;
    private Button btn_guidace = null;
    private CheckBox savePassword = null;
    private EditText etPassword = null;
    private ModbusCommand command = null;
    private Communication comm = null;
    /**
     * True during the 2000 ms after a first exit request; a second request inside that window
     * exits the app.
     */
    private boolean exitFlag = false;
    /**
     * The value is 0 before any request, 1 while awaiting the password registers and 2 while
     * awaiting the full read; dataOperate branches on it.
     */
    private int funcCode = 0;
    private DialogWaiting dialogWaiting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.title_work);
        this.setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // initData must run before initView, because initView reads spUtil to restore the saved
        // password.
        initData();
        initView();
        exitApp = ExitApplication.getInstance();
        dialogWaiting = new DialogWaiting(this, R.style.dialog_wating_style);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        exitApp.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The net setup entry opens DialogNetSetup and consumes the event, and the auto connect
        // entry opens SmartLinkActivity. The up arrow goes through exit(), so it also needs a
        // double press.
        if (item != null) {
            if (item.getItemId() == R.id.action_login_net_setup) {
                DialogNetSetup dialog = new DialogNetSetup(this, R.style.dialog_style);
                dialog.show();
                return true;
            }
            if (item.getItemId() == R.id.action_login_auto_connect) {
                startActivity(new Intent(LoginActivity.this, SmartLinkActivity.class));

            } else if (item.getItemId() == android.R.id.home) {
                exit();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void initData() {
        spUtil = new SharePreferenceUtil(this, "ksp_f04a_plus");
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();
        // Registering this handler routes Communication's messages to this activity, where
        // handleMessage passes them back to comm.operateHandlerMessage.
        comm.setHandler(handler);
        comm.setModbusCommand(command);
    }

    private void initView() {
        btnLogin = (Button) findViewById(R.id.btn_login);
        btn_guidace = (Button) findViewById(R.id.btn_use_guidace);
        btnLogin.setOnClickListener(this);
        btn_guidace.setOnClickListener(this);
        tvAppVersion = (TextView) findViewById(R.id.tv_app_version);
        etPassword = (EditText) findViewById(R.id.et_login_password);
        savePassword = (CheckBox) findViewById(R.id.login_save_password);
        tvAppVersion.setText(getResources().getText(R.string.app_version) + " 1.2.0");
        // When saving is enabled, the field is prefilled from "sp_password", falling back to the
        // default literal if nothing was stored yet.
        if (spUtil.getSavePassword()) {
            savePassword.setChecked(true);
            etPassword.setText(spUtil.getString("sp_password", "345678"));
        }
        savePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Only the preference flag changes here; the password text itself is written in
                // dataOperate when a password reply arrives.
                spUtil.setSavePassword(checked);
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                // With no connection a toast is shown; if ModbusCommand cannot accept writes, the
                // click is silently ignored.
                if (!comm.isConnect) {
                    Toast.makeText(getApplicationContext(), R.string.toa_net_connect_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!command.canWrite) {
                    return;
                }
                funcCode = 1;
                // 读取密码
                String cmd = String.format("%d %d %d %d", 1, 3, 0x00A1, 4);
                command.addCommand(cmd);
                command.operate = this;
                comm.startWrite();
                break;
            case R.id.btn_use_guidace:
                Intent intent = new Intent(this, UseGuidanceClassificationActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void dataOperate() {
        if (funcCode == 1) {
            // Each register holds two password bytes, high byte first. For example, 0x4142 in
            // register 162 gives bpass[0] = 0x41 and bpass[1] = 0x42.
            byte[] bpass = new byte[6];
            bpass[0] = (byte) (command.valueHold[162] >> 8);
            bpass[1] = (byte) (command.valueHold[162] & 0xFF);
            bpass[2] = (byte) (command.valueHold[163] >> 8);
            bpass[3] = (byte) (command.valueHold[163] & 0xFF);
            bpass[4] = (byte) (command.valueHold[164] >> 8);
            bpass[5] = (byte) (command.valueHold[164] & 0xFF);
            String password = etPassword.getText().toString();
            // The typed text is stored here before the comparison below, whatever its outcome.
            if (savePassword.isChecked()) {
                spUtil.putString("sp_password", password);
            }
            byte[] btbPass = password.getBytes();
            boolean hasPass = true;
            // The typed length must equal the count in register 161. Only then are the bytes
            // compared one by one, and the first difference fails the check. The typed bytes use
            // the platform default charset.
            if (btbPass.length != command.valueHold[161]) {
                hasPass = false;
            } else {
                for (int i = 0; i < btbPass.length; i++) {
                    if (btbPass[i] != bpass[i]) {
                        hasPass = false;
                        break;
                    }
                }
            }
            if (hasPass) {
                // The waiting dialog stays up through the batch of queued reads and is dismissed
                // in the funcCode 2 branch or in errorOperate.
                dialogWaiting.show();
                funcCode = 2;
                readDataFromSlave();
                Toast.makeText(getApplicationContext(), R.string.toa_net_communication_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.toa_password_is_error, Toast.LENGTH_SHORT).show();
            }
        } else if (funcCode == 2) {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, HomeActivity.class);
            LoginActivity.this.startActivity(intent);

            // Input register 29 packs the version as a 4-bit major, a 4-bit minor and an 8-bit
            // patch. For example, 0x1203 gives "1.2.3".
            String firmwareAppVersion = String.format("%d.%d.%d", command.valueInput[29] >> 12, (command.valueInput[29] >> 8) & 0x0F, command.valueInput[29] & 0xFF);
            spUtil.putString("sp_firmware_app_version", firmwareAppVersion);// 固件app版本号
            // Input register 30 is offset by 200000 before storing; for example, 40713 becomes
            // "240713".
            String firmwareVersion = String.format("%d", command.valueInput[30] + 200000);
            spUtil.putString("sp_frmware_version", firmwareVersion);// 固件版本号
            // Only the low byte of holding register 148 is kept, stored under "auto_custom".
            int MODE_STATE = command.valueHold[148] & 0xFF;
            spUtil.putInt("auto_custom", MODE_STATE);
            Log.i("ROCK", "MODE_STATE:" + MODE_STATE);
            if (dialogWaiting.isShowing()) {
                dialogWaiting.dismiss();
            }
            this.finish();
        }
    }


    @Override
    public void errorOperate(int errorCode) {
        // The dialog is closed first, so a failure during either the password step or the bulk
        // read does not leave it showing.
        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }
        // Error code 6 gets its own message; every other code is formatted into the generic
        // failure text.
        if (errorCode == 6) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.no_request), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(),
                    String.format(getResources().getString(R.string.toa_net_communication_failed), errorCode),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private MyHandler handler = new MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "login handler message:" + msg.what);
            comm.operateHandlerMessage(getApplicationContext(), this, msg);
        }
    };
    private Handler opHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 arrives 2000 ms after the first exit request and re-arms the double-press
            // check.
            if (msg.what == 0) {
                exitFlag = false;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            // super.onKeyDown is skipped for back, so exit() alone decides what happens.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        if (!exitFlag) {
            exitFlag = true;
            Toast.makeText(getApplicationContext(), R.string.toa_exit_program_request, Toast.LENGTH_SHORT).show();
            opHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            // On a second press within the window, communication is shut down before the app
            // exits.
            exitApp.exitCommunication();
            exitApp.exitApp();
        }
    }

    /**
     * Queues every read needed after login in chunks of at most 22 items, then starts sending. The
     * reads cover coils 0 to 46 (22 + 22 + 3), discrete inputs 0 to 4, holding registers 0 to 366
     * (16 × 22 + 15) and input registers 0 to 30 (22 + 9), 23 requests in all.
     */
    public void readDataFromSlave() {
        int i;
        //read coil status
        for (i = 0; i < 2; i++) {
            String cmd = String.format("%d %d %d %d", 1, 1, 22 * i, 22);
            command.addCommand(cmd);
        }
        // After the loop i is 2, so this last coil read starts at 44.
        String cmd = String.format("%d %d %d %d", 1, 1, 22 * i, 3);
        command.addCommand(cmd);
        //read discrete input
        cmd = String.format("%d %d %d %d", 1, 2, 0, 5);
        command.addCommand(cmd);
//readHolding register
        for (i = 0; i < 16; i++) {
            cmd = String.format("%d %d %d %d", 1, 3, 22 * i, 22);
            command.addCommand(cmd);
        }
        // Here i is 16, so the last holding block starts at 352 and ends at 366, covering
        // registers 148 and 161 to 164.
        cmd = String.format("%d %d %d %d", 1, 3, 22 * i, 15);
        command.addCommand(cmd);
//readInput register
        for (i = 0; i < 1; i++) {
            cmd = String.format("%d %d %d %d", 1, 4, 22 * i, 22);
            command.addCommand(cmd);
        }
        // Here i is 1, so this reads input registers 22 to 30, reaching registers 29 and 30 used
        // in dataOperate.
        cmd = String.format("%d %d %d %d", 1, 4, 22 * i, 9);// 29 读取出厂固件版本号
        command.addCommand(cmd);
        // When this batch completes, dataOperate is called with funcCode already set to 2.
        command.operate = this;
        comm.startWrite();
    }

    /**
     * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so the
     * action bar shows its overflow button even on devices with a hardware menu key. Any
     * reflection failure is only printed.
     */
    private void forceShowActionBarOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        Log.i(TAG, "time set");

    }
}
