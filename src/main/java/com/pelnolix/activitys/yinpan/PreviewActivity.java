package com.pelnolix.activitys.yinpan;

import android.os.Bundle;
import android.webkit.WebView;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.models.OfflineFile;

public class PreviewActivity extends BaseActivity {
    private WebView webView;
    private OfflineFile offlineFile;

    public void initViews() {
        webView = findViewById(R.id.webView);
        // Zoom controls, overview mode and a wide viewport let the page first fit the screen and
        // then be zoomed in.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        initViews();
        offlineFile = BaseRequest.gson.fromJson(getIntent().getStringExtra("offlineFile"), OfflineFile.class);
        webView.loadUrl("file:///" + offlineFile.getRealPath());
    }
}
