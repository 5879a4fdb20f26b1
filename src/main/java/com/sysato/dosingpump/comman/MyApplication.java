/*
 * Runs as the app's Application object, created before any activity. onCreate saves the instance
 * in a static field and opens a SharePreferenceUtil on Constants.SP_NAME. Both static getters
 * return null until onCreate has run. The class also reads the status-bar height through
 * reflection and holds a button reference set by other code.
 */
package com.sysato.dosingpump.comman;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.widget.Button;

import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import java.lang.reflect.Field;

public class MyApplication extends Application{

    private static MyApplication instance = null;
    private static SharePreferenceUtil spUtil=null;
    /**
     * Log lines from this class are written under the "WorkActivity" tag.
     */
    private static final String TAG = "WorkActivity";

    private ModbusCommand command=null;
    private Button btnAutoCustom=null;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        spUtil=new SharePreferenceUtil(this, Constants.SP_NAME);
        Log.i(TAG, "myapplication onCreate");

    }

    public static  MyApplication getContext() {
        return instance;
    }

    public static SharePreferenceUtil getSharePreferenceUtil(){
        return  spUtil;
    }
    // 获取status_bar_height资源的ID
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        try {
            int resourceId;
            // Reads the resource id of the platform's internal status_bar_height dimension by
            // reflection. Any failure along the way prints the stack trace and returns 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The field's value is turned into a string and parsed back to an int to get the
            // resource id.
            resourceId = Integer.parseInt(field.get(o).toString());
            result = context.getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setAutoCustomButton(Button btnCustom){
        this.btnAutoCustom=btnCustom;
    }
    public Button getBtnAutoCustom(){
        return btnAutoCustom;
    }

}
