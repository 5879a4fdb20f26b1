/*
 * Shows three help entries for a product whose name arrives in the "title" extra, each opening
 * PdfActivity with a document name built from that title. onCreate reads the title, sets up the
 * toolbar, then calls initView to label the rows and initListener to wire their clicks. The
 * toolbar's up arrow closes the screen.
 */
package com.sysato.dosingpump.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysato.dosingpump.R;

/**
 * 帮助文件选项窗口
 */
public class UseGuidanceClassificationActivity extends AppCompatActivity {
    Toolbar titlebar = null;
    /*界面组件*/
    RelativeLayout productManuallayout;
    RelativeLayout quickStartLayout;
    RelativeLayout useManualLayout;
    TextView productManualTxt;
    TextView quickStartTxt;
    TextView useManualTxt;
    String title ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.useguidance);
        titlebar = findViewById(R.id.title_work);
        // Read first because the toolbar, the row labels and the PDF names all use it; a missing
        // extra gives null, which then appears as "null" in the joined strings.
        title = getIntent().getStringExtra("title");
        titlebar.setTitle(title);
        setSupportActionBar(titlebar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // initView must follow setContentView, since it looks up views, and must come before
        // initListener, which attaches to the rows it finds.
        initView();
        initListener();
    }


    public void initView(){
        productManuallayout = findViewById(R.id.product_manual_layout);
        quickStartLayout = findViewById(R.id.quick_start_guide_layout);
        useManualLayout = findViewById(R.id.user_manual_layout);
        productManualTxt = findViewById(R.id.product_manual_txt);
        quickStartTxt = findViewById(R.id.quick_start_guide_txt);
        useManualTxt = findViewById(R.id.user_manual_txt);
        // Each label is the title, a space and a resource string, built the same way as the name
        // passed in the matching click, so the shown label equals the document name PdfActivity
        // receives.
        productManualTxt.setText(title +" "+ getString(R.string.operating_instructions));
        quickStartTxt.setText(title+" "+ getString(R.string.connect_instructions));
        useManualTxt.setText(title+" "+getString(R.string.product_manual));
    }
    public void initListener(){
        productManuallayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name extra is the only thing that tells PdfActivity which document to show.
                Intent intent = new Intent(UseGuidanceClassificationActivity.this,PdfActivity.class);
                intent.putExtra("name",title +" "+ getString(R.string.operating_instructions));
                startActivity(intent);
            }
        });

        quickStartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(UseGuidanceClassificationActivity.this,PdfActivity.class);
                intent.putExtra("name",title+" "+ getString(R.string.connect_instructions));
                startActivity(intent);

            }
        });
        useManualLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UseGuidanceClassificationActivity.this,PdfActivity.class);
                intent.putExtra("name",title+" "+getString(R.string.product_manual));
                startActivity(intent);
            }
        });
    }


    /**
     * 标题栏回退键
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply finishes; the item is still passed on to the superclass.
        if(item != null && item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
