/*
 * Opens a fixed privacy page in a WebView, with zoom, a wide viewport and JavaScript turned on.
 */
package com.pelnolix.activitys;

import android.os.Bundle;
import android.webkit.WebView;

import com.pelnolix.R;

public class PrivacyActivity extends BaseActivity {

    private WebView webView;

    /**
     * Must run after setContentView, because it looks up the WebView in the inflated layout.
     */
    public void initWebView() {
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initWebView();

        // The address can be overridden through the pelnolix.privacy.url system property; if it is
        // not set, the built-in default is loaded.
        webView.loadUrl(System.getProperty("pelnolix.privacy.url", "http://app-site.example/privacy"));
    }
}
