/*
 * Writes a page description into its own launch intent, then lets the parent web screen start from
 * that intent.
 */
package com.pelnolix.activitys.reward;

import android.os.Bundle;

import com.pelnolix.R;
import com.pelnolix.activitys.bbs.WebEventActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.models.AdvertisementInfo;

/**
 * 悬赏（网页版）：首页入口打开的悬赏页面。页面由 WebEventActivity 显示，页面里的 app_url= 链接同样交给
 * DeepLinkRouter。The address comes from the setting pelnolix.reward.url.
 */
public class RewardWebActivity extends WebEventActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AdvertisementInfo page = new AdvertisementInfo();
        page.description = getString(R.string.reward_web_title);
        // A system property can replace the address; without it the built-in default applies.
        page.link = System.getProperty("pelnolix.reward.url", "http://app-site.example/reward");
        getIntent().putExtra("path", page.link);
        getIntent().putExtra("advertisementInfo", BaseRequest.gson.toJson(page));
        // Runs after the extras are in place, so the parent's onCreate finds them in getIntent().
        super.onCreate(savedInstanceState);
    }
}
