/*
 * Shows the About screen: a toolbar with an up button, a clickable website link, the app version
 * and two firmware versions. The firmware values come from the "ksp_f04a_plus" preferences that
 * LoginActivity writes after a successful device read. Until then, the defaults given here are
 * shown.
 */
package com.sysato.dosingpump.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.mywidget.NoUnderLineURLSpan;
import com.sysato.dosingpump.util.SharePreferenceUtil;

/**
 * 关于Activity
 *
 */
public class AboutActivity extends AppCompatActivity {
    private ImageButton btnTitle = null;
    private TextView tvCompanyAddr = null;
    private TextView tvAppVersion = null;
    private TextView tvFirmwareAppVersion = null;
    private TextView tvFirmwareVersion = null;
    private SharePreferenceUtil spUtil = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.title_work);
        setSupportActionBar(mToolbar);
        // The up arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setTitle(R.string.actionbar_title_about);
        tvCompanyAddr = (TextView) findViewById(R.id.tv_company_address);
        tvAppVersion = (TextView) findViewById(R.id.tv_softwarvertion);//软件版本
        tvFirmwareAppVersion = (TextView) findViewById(R.id.tv_firmware_app_version);//本地app固件版本
        tvFirmwareVersion = (TextView) findViewById(R.id.tv_firmware_version);//固件版本
        SpannableString sp = new SpannableString("http://www.ab.example");
        // The span runs from 0 to 21, which is the full length of the 21-character address string,
        // so the whole text acts as one link.
        sp.setSpan(new NoUnderLineURLSpan("http://www.ab.example"), 0, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvCompanyAddr.setText(sp);
        tvCompanyAddr.setTextColor(0xFF0000);
        // Without LinkMovementMethod the TextView ignores taps on the span, so the link would not
        // open.
        tvCompanyAddr.setMovementMethod(LinkMovementMethod.getInstance());//产生效果
        tvAppVersion.setText(getResources().getText(R.string.app_version)+ " 1.2.0");
        spUtil = new SharePreferenceUtil(this, "ksp_f04a_plus");
        // These keys are the same strings LoginActivity.dataOperate stores under, including
        // "sp_frmware_version" on the next line. Changing a key on one side alone makes this
        // screen fall back to the defaults.
        tvFirmwareAppVersion.setText(getResources().getText(R.string.firmware_app_version) + " " + spUtil.getString("sp_firmware_app_version", "1.0.1"));
        tvFirmwareVersion.setText(getResources().getText(R.string.firmware_version) + " " + spUtil.getString("sp_frmware_version", "240713"));


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            if (item.getItemId() == android.R.id.home) {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
