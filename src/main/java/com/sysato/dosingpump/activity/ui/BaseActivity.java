package com.sysato.dosingpump.activity.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * Common parent of the app's AppCompat screens.
 */
public class BaseActivity extends AppCompatActivity {
}
