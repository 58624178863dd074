/*
 * Shows a help page in a WebView, with a progress bar that appears when a page starts and hides
 * when loading reaches 100. The caller can pass an anchor in the LABELPATH extra to jump to a
 * section. The back key first steps back through the WebView's own history before it leaves the
 * screen.
 */
package com.pelnolix.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelnolix.R;

public class FAQActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private String url;

    /**
     * Must run after setContentView, because it looks up views from the inflated layout.
     */
    public void initViews() {
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // This client shows the bar again at 0 whenever a new page starts, including links
        // followed inside the page.
        webView.setWebViewClient(new ProgressWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // newProgress runs from 0 to 100, which matches the bar's value range, so it is
                // copied as is.
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        url = "";

        Intent intent = getIntent();
        String labelPath = intent.getStringExtra("LABELPATH");

        // Jump to the requested section of the page
        if (labelPath != null)
            url += "#" + labelPath;

        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back presses first go back through pages opened inside the WebView; only when there is
        // no history does the screen close.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
    }

    public class ProgressWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps link clicks inside this WebView instead of handing them to
            // another app.
            return false;
        }
    }
}
