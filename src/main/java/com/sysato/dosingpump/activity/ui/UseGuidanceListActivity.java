/*
 * Shows a menu of usage guides, one row for each of three pump models plus an FAQ row and an
 * upgrade-guide row, and opens a detail screen when a row is tapped. onCreate inflates the layout
 * and makes the toolbar the action bar with an up arrow. It then calls initView to look up the
 * five rows and initListener to attach one shared click listener to them. The model rows open
 * UseGuidanceClassificationActivity with a "title" extra, the other two rows open PdfActivity with
 * a "name" extra, and the up arrow closes the screen.
 */
package com.sysato.dosingpump.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.activity.PdfActivity;
import com.sysato.dosingpump.activity.UseGuidanceClassificationActivity;

public class UseGuidanceListActivity extends AppCompatActivity  {


    /**
     * Set to this activity in onCreate and used as the Intent context by the click listener.
     */
    Context mContext;
    Toolbar titlebar = null;
    //产品使用教程视频中心界面
    RelativeLayout x4Layout;
    RelativeLayout x4PlusLayout;
    RelativeLayout f4Layout;
    RelativeLayout faqLayout;
    RelativeLayout upgradeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_guidance_list);
        titlebar = (Toolbar) findViewById(R.id.title_work);
        titlebar.setTitle(R.string.teach_content);
        mContext = this;
        setSupportActionBar(titlebar);
        // getSupportActionBar only returns the toolbar after the setSupportActionBar call above,
        // so these two calls must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // initView must run before initListener, because initListener calls methods on the fields
        // that initView fills; the other order throws a NullPointerException.
        initView();
        initListener();
    }

    private void initView(){
        x4Layout = (RelativeLayout)findViewById(R.id.x4_layout);
        x4PlusLayout = (RelativeLayout)findViewById(R.id.x4_plus_layout);
        f4Layout = (RelativeLayout)findViewById(R.id.f4_layout);
        faqLayout = (RelativeLayout)findViewById(R.id.faq_layout);
        upgradeLayout = (RelativeLayout)findViewById(R.id.upgrade_layout);
    }

    private void initListener(){
        x4Layout.setOnClickListener(mOnClick);
        x4PlusLayout.setOnClickListener(mOnClick);
        f4Layout.setOnClickListener(mOnClick);
        faqLayout.setOnClickListener(mOnClick);
        upgradeLayout.setOnClickListener(mOnClick);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item maps to id 0, which matches no case, so control goes straight to the
        // superclass.
        switch (item == null ? 0 : item.getItemId()) {
            case android.R.id.home:
                // After finishing, the method still falls through to the superclass call and
                // returns its result.
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One listener serves all five rows and picks its action from the clicked view's id; ids
     * outside the five cases do nothing.
     */
    View.OnClickListener mOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.x4_layout:
                    // The three model rows differ only in the "title" string passed on, for
                    // example "X4 Plus" for the second row.
                    Intent x4_intent = new Intent(UseGuidanceListActivity.this.mContext, UseGuidanceClassificationActivity.class);
                    x4_intent.putExtra("title", "X4");
                    startActivity(x4_intent);
                    break;
                case R.id.x4_plus_layout:
                    Intent x4plus_intent = new Intent(UseGuidanceListActivity.this.mContext, UseGuidanceClassificationActivity.class);
                    x4plus_intent.putExtra("title", "X4 Plus");
                    startActivity(x4plus_intent);
                    break;
                case R.id.f4_layout:
                    Intent f4_intent = new Intent(UseGuidanceListActivity.this.mContext, UseGuidanceClassificationActivity.class);
                    f4_intent.putExtra("title", "F4");
                    startActivity(f4_intent);
                    break;
                case R.id.faq_layout:
                    // These two rows use the key "name" instead of "title". FAQ passes a fixed
                    // literal, while the upgrade row passes a localized string resource.
                    Intent faq_intent = new Intent(UseGuidanceListActivity.this.mContext, PdfActivity.class);
                    faq_intent.putExtra("name", "FAQ");
                    startActivity(faq_intent);
                    break;
                case R.id.upgrade_layout:
                    Intent up_intent = new Intent(UseGuidanceListActivity.this.mContext, PdfActivity.class);
                    up_intent.putExtra("name", getString(R.string.upgrade_teach_content));
                    startActivity(up_intent);
                    break;
                default:
                    break;
            }
        }
    };
}
