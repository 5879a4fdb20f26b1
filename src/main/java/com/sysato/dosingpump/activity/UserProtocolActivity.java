/*
 * Displays the user agreement or privacy policy from bundled HTML assets in a WebView, choosing
 * the document from the "type" extra and the language from the device locale. onCreate sets up the
 * back button, title and page, and onDestroy releases the WebView.
 */
package com.sysato.dosingpump.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.activity.ui.BaseActivity;

public class UserProtocolActivity extends BaseActivity {

    WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solution_method);
        findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserProtocolActivity.this.finish();
            }
        });

        // Only the language code "zh" selects the Chinese file; every other language gets the
        // English one.
        String language = getResources().getConfiguration().locale.getLanguage();
        webView = findViewById(R.id.web_view);
        findViewById(R.id.teach_content).setVisibility(View.GONE);

        // A missing type extra counts as 1, the user agreement; any value other than 1 or 2 loads
        // no page and leaves the title unchanged.
        if(getIntent().getIntExtra("type",1) == 1){
            TextView toolbarTitle = findViewById(R.id.maintoolbar_title);
            toolbarTitle.setText(getString(R.string.user_agreement));
            if (language.equals("zh")){
                webView.loadUrl("file:///android_asset/Dosing_Pump_User_Use_Agreement_Chinese.html");
            }else {
                webView.loadUrl("file:///android_asset/Dosing_Pump_User_Use_Agreement.html");
            }
        }else if(getIntent().getIntExtra("type",1) == 2){
            TextView toolbarTitle = findViewById(R.id.maintoolbar_title);
            toolbarTitle.setText(getString(R.string.privacy_policy));
            if (language.equals("zh")){
                webView.loadUrl("file:///android_asset/DosingPumpPrivacyPolicyChinese.html");
            }else {
                webView.loadUrl("file:///android_asset/DosingPumpPrivacyPolicy.html");
            }
        }


        WebSettings webSettings= webView.getSettings();

        // JavaScript, wide viewport, zoom and overview mode let the HTML pages scale to the
        // screen.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadsImagesAutomatically(true);

        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient(){

        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing child views and destroying the WebView releases its resources once the activity
        // is gone.
        if (webView != null){
            webView.removeAllViews();
            webView.destroy();
        }
    }
}
