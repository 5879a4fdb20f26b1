/*
 * Displays one PDF bundled in the app's assets, chosen by the "name" intent extra (also the
 * toolbar title) and by the device language. Chinese devices get the zh files and every other
 * language gets the en files. A name that matches no branch leaves the viewer empty. Page changes
 * reported by the PDF view are recorded in pageNumber, which initData passes as the starting page.
 */
package com.sysato.dosingpump.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.sysato.dosingpump.R;

import java.util.Locale;

public class PdfActivity extends AppCompatActivity implements OnPageChangeListener{
    private PDFView mPdfview;

    /**
     * Starts at 1 and is updated by onPageChanged; it is read only when initData builds a load
     * request.
     */
    private Integer pageNumber = 1;
    private String x4android = "android.pdf";
    private String en_x4android = "enandroid.pdf";
    private String x4pc = "pc.pdf";
    private String en_x4pc = "enpc.pdf";
    private String en_x4attention = "notes and tips.pdf";
    private String fr_x4attention = "remarques et astuces.pdf";
    private String ge_x4attention = "hinweise und tipps.pdf";
    private String x4attention = "attention.pdf";
    private String german_use_gudiance="german.pdf";
    private String french_use_gudiance="french.pdf";
    private String firmwareupdate="x4 firmware update.pdf";
    private String zh_firmwareupdate="x4zhupdate.pdf";
    private String en_firmwareupdate="x4enupdate.pdf";
    /**
     * These strings are asset file names and must match the bundled files exactly, spaces and
     * parentheses included.
     */
    private String x4_product_manual_zh="X4 product manual(zh).pdf";
    private String x4_quick_start_zh="X4 quick start guide(zh).pdf";
    private String x4_user_manual_zh="X4 user manual(zh).pdf";
    private String x4plus_product_manual_zh="X4 Plus product manual(zh).pdf";
    private String x4plus_quick_start_zh="X4 Plus quick start guide(zh).pdf";
    private String x4plus_user_manual_zh="X4 Plus user manual(zh).pdf";
    private String f4_product_manual_zh="F4 product manual(zh).pdf";
    private String f4_quick_start_zh="F4 quick start guide(zh).pdf";
    private String f4_user_manual_zh="F4 user manual(zh).pdf";
    private String faq_zh = "faq_zh.pdf";

    private String x4_product_manual_en="X4 product manual A2(en).pdf";
    private String x4_quick_start_en="X4 quick start guide(en).pdf";
    private String x4_user_manual_en="X4 user manual V2.0(en).pdf";
    private String x4plus_product_manual_en="X4 Plus product manual A1(en).pdf";
    private String x4plus_quick_start_en="X4 Plus quick start guide(en).pdf";
    private String x4plus_user_manual_en="X4 Plus user manual V1.0(en).pdf";
    private String f4_product_manual_en="F4 product manual A0(en).pdf";
    private String f4_quick_start_en="F4 quick start guide(en).pdf";
    private String f4_user_manual_en="F4 user manual V1.0(en).pdf";
    private Toolbar mToolbar = null;
    private String mName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_activity);
        // The extra is required, because the comparisons below call equals on it and a missing
        // extra would throw.
        mName = getIntent().getStringExtra("name");
        mToolbar = (Toolbar) findViewById(R.id.title_work);
        mToolbar.setTitle(mName);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // initView must run before initData, since initData uses mPdfview.
        initView();
        // Only the language code is checked, so every Chinese locale, whatever its region, takes
        // the zh branch.
        Locale locale = getResources().getConfiguration().locale;
        String lan = locale.getLanguage();
        if(lan.equals("zh")){
            // Each name is a product prefix plus a localized resource string, so an extra matches
            // only if it was built the same way. For example, "X4 " plus operating_instructions
            // selects the X4 user manual.
            if(mName.equals("X4 "+getString(R.string.operating_instructions))) {//操作说明
                initData(x4_user_manual_zh);
            }else if(mName.equals("X4 "+getString(R.string.connect_instructions))){
                initData(x4_quick_start_zh);
            }else if(mName.equals("X4 "+getString(R.string.product_manual))){
                initData(x4_product_manual_zh);
            }else if(mName.equals("X4 Plus "+getString(R.string.operating_instructions))) {//操作说明
                initData(x4plus_user_manual_zh);
            }else if(mName.equals("X4 Plus "+getString(R.string.connect_instructions))){
                initData(x4plus_quick_start_zh);
            }else if(mName.equals("X4 Plus "+getString(R.string.product_manual))){
                initData(x4plus_product_manual_zh);
            }else if(mName.equals("F4 "+getString(R.string.operating_instructions))) {//操作说明
                initData(f4_user_manual_zh);
            }else if(mName.equals("F4 "+getString(R.string.connect_instructions))){
                initData(f4_quick_start_zh);
            }else if(mName.equals("F4 "+getString(R.string.product_manual))){
                initData(f4_product_manual_zh);
            }else if(mName.equals("FAQ")) {
                initData(faq_zh);
            }
            else if(mName.equals(getString(R.string.upgrade_teach_content))){//固件升级
                initData(zh_firmwareupdate);
            }
        }else{
            // This branch repeats the name tests above, loading the en files instead.
            if(mName.equals("X4 "+getString(R.string.operating_instructions))) {//操作说明
                initData(x4_user_manual_en);
            }else if(mName.equals("X4 "+getString(R.string.connect_instructions))){
                initData(x4_quick_start_en);
            }else if(mName.equals("X4 "+getString(R.string.product_manual))){
                initData(x4_product_manual_en);
            }else if(mName.equals("X4 Plus "+getString(R.string.operating_instructions))) {//操作说明
                initData(x4plus_user_manual_en);
            }else if(mName.equals("X4 Plus "+getString(R.string.connect_instructions))){
                initData(x4plus_quick_start_en);
            }else if(mName.equals("X4 Plus "+getString(R.string.product_manual))){
                initData(x4plus_product_manual_en);
            }else if(mName.equals("F4 "+getString(R.string.operating_instructions))) {//操作说明
                initData(f4_user_manual_en);
            }else if(mName.equals("F4 "+getString(R.string.connect_instructions))){
                initData(f4_quick_start_en);
            }else if(mName.equals("F4 "+getString(R.string.product_manual))){
                initData(f4_product_manual_en);
            }else if(mName.equals("FAQ")) {
                initData(faq_zh);
            }
            else if(mName.equals(getString(R.string.upgrade_teach_content))){//固件升级
                initData(en_firmwareupdate);
            }
        }
    }

    public void initView(){
        mPdfview = (PDFView) findViewById(R.id.pdfview);
    }

    public void initData(String asset){
        // fromAsset reads from the app's assets folder. onPageChange(this) routes page changes to
        // onPageChanged, and load() then starts rendering with the minimap off and swiping on.
        mPdfview.fromAsset(asset)
                .defaultPage(pageNumber)
                .showMinimap(false)
                .enableSwipe(true)
                .onPageChange(this)
                .load();
    }

    @Override
    public void onPageChanged(int page, int total) {
        pageNumber = page;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            // The toolbar up arrow enabled in onCreate closes the viewer.
            if (item.getItemId() == android.R.id.home) {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
