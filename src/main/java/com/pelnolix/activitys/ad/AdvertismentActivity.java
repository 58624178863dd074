/*
 * Shows a WebView that loads the address passed in the launching Intent's "url" extra, with zoom,
 * wide viewport and JavaScript enabled. Back steps through the page history before closing the
 * screen.
 */
package com.pelnolix.activitys.ad;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;

/**
 * 广告下面的H5 Activity
 */
public class AdvertismentActivity extends BaseActivity {

    private WebView webView;

    public void initWebView() {
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps clicked links inside this WebView instead of handing them to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    public void onBackPressed() {
        // Only when the WebView has no earlier page does Back fall through to the normal activity
        // behaviour.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisment);
        initWebView();
        String url = this.getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }
}
