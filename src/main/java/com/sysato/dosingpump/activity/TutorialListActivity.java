/*
 * Shows a list with two rows that open the user agreement or the privacy policy in
 * UserProtocolActivity, plus a back button that closes the screen; the onClick handler dispatches
 * on the clicked view's id.
 */
package com.sysato.dosingpump.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.activity.ui.BaseActivity;

/**
 * 用户协议与隐私政策列表
 */
public class TutorialListActivity extends BaseActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_list);
        TextView toolbarTitle = findViewById(R.id.maintoolbar_title);
        toolbarTitle.setText(getString(R.string.user_agreement));
        findViewById(R.id.rl_user_protocol).setOnClickListener(this);
        findViewById(R.id.rl_privacy_policy).setOnClickListener(this);
        // The shared toolbar layout has a tutorial element that this screen hides, while the back
        // icon is shown and wired to finish.
        findViewById(R.id.teach_content).setVisibility(View.GONE);
        findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_user_protocol:
                // The type extra picks the document: 1 for the user agreement, 2 for the privacy
                // policy, as UserProtocolActivity reads it.
                startActivity(new Intent(this,UserProtocolActivity.class).putExtra("type",1));
                break;
            case R.id.rl_privacy_policy:
                startActivity(new Intent(this,UserProtocolActivity.class).putExtra("type",2));
                break;
        }
    }
}
