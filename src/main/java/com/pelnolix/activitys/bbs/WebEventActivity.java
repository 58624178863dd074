/*
 * Shows the web page whose URL arrives in the "path" extra, with JavaScript, zoom and
 * wide-viewport layout turned on. A progress bar resets on each page start and hides at 100%.
 * Before each link is followed, any app_url query value is URL-decoded and passed to
 * DeepLinkRouter together with the advertisement, which may be null. Back first steps through the
 * WebView's history and only then leaves the screen.
 */
package com.pelnolix.activitys.bbs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.models.AdvertisementInfo;
import com.pelnolix.helpers.DeepLinkRouter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebEventActivity extends BaseActivity {

    // views
    private WebView webView;
    private ProgressBar progressBar;

    // member variables
    private String path;
    private AdvertisementInfo advertisement;

    public void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webView);

        webView.getSettings().setBuiltInZoomControls(true);
        // Wide viewport together with overview mode zooms the page out to fit its full width on
        // screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new UrlInterceptClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar is hidden only at 100; onPageStarted shows it again for the next page.
                progressBar.setProgress(newProgress);
                if (newProgress == 100)
                    progressBar.setVisibility(View.GONE);
            }
        });
        // Must run after path is read in onCreate; initViews is therefore called last.
        webView.loadUrl(path);
    }

    @Override
    public void onBackPressed() {
        if(webView.canGoBack()){
            webView.goBack(); //goBack()表示返回webView的上一页面
        } else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_event);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        path = getIntent().getStringExtra("path");
        // The advertisement is needed both for the title and for deep-link routing in
        // UrlInterceptClient. A link from a notification comes without one, and the screen keeps
        // its own title.
        advertisement = BaseRequest.gson.fromJson(getIntent().getStringExtra("advertisementInfo"), AdvertisementInfo.class);
        if (advertisement != null)
            setTitle(advertisement.description);
        initViews();
    }

    public class UrlInterceptClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String flag = "app_url=";
            int parameterIndex = url.indexOf("?");
            // With no '?' in the URL, parameterIndex is -1, and indexOf treats that as 0, so the
            // whole URL is searched.
            int startIndex = url.indexOf(flag, parameterIndex);
            if(startIndex != -1){
                startIndex += flag.length();
                int endIndex = url.indexOf("&", startIndex);
                // If app_url is the last parameter, its value runs to the end of the URL.
                if(endIndex == -1) endIndex = url.length();
                try {
                    String deepUrl = URLDecoder.decode(url.substring(startIndex, endIndex), "UTF-8");
                    DeepLinkRouter.route(WebEventActivity.this, deepUrl, advertisement);
                }catch (UnsupportedEncodingException e){
                    Log.e("UnsupportedEncoding", e.toString());
                }
            }
            // Always false, so the WebView still loads the link itself even when a deep link was
            // routed.
            return false;
        }
    }
}
