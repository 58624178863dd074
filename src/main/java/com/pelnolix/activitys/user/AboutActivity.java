/*
 * Shows an about page in a WebView with zoom controls, a wide viewport, overview scaling and
 * JavaScript enabled. The page address comes from a system property, with a built-in fallback.
 */
package com.pelnolix.activitys.user;

import android.os.Bundle;
import android.webkit.WebView;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;

public class AboutActivity extends BaseActivity {

    private WebView webView;

    public void initViews() {

        webView = findViewById(R.id.webView);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();

        // When the system property is set it overrides the fallback address, which is used
        // otherwise.
        webView.loadUrl(System.getProperty("pelnolix.about.url", "http://printshop.example/about"));
    }
}
