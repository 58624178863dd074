/*
 * Shows the signed-in user's portrait and nickname, read from the stored UserInfo, above three
 * tabbed pages held in a ViewPager. onCreate must load userInfo before initViews, because the
 * header reads it right away. Two taps on the toolbar less than 200 ms apart scroll the current
 * page's list back to the top.
 */
package com.pelnolix.activitys.bbs;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.adapters.MyBbsPagerAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.models.UserInfo;
import com.pelnolix.commonutils.storage.UserPreferences;

public class MyBBSActivity extends BaseActivity {

    private MyBbsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    // views
    private ImageView iconView;
    private TextView nameView;

    // member variable
    private UserInfo userInfo;

    public void initViews(){
        iconView = (ImageView) findViewById(R.id.iv_icon);
        nameView = (TextView) findViewById(R.id.tv_name);
        // ImageLoader loads the portrait URL into the icon using the shared display options from
        // ImageLoaderHelper.
        ImageLoader.getInstance().displayImage(userInfo.portraitPicture, iconView, ImageLoaderHelper.displayOptions);
        nameView.setText(userInfo.nickname);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // A limit of 2 keeps both neighbours of any page alive, so all three pages stay created
        // and each fragment getter below has a live fragment to scroll.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new MyBbsPagerAdapter(getSupportFragmentManager(), MyBBSActivity.this);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tab titles and the tab selection now follow the pager adapter.
        tabLayout.setupWithViewPager(viewPager);

        // a double tap on the toolbar acts on the current page
        toolbar.setOnClickListener(new View.OnClickListener() {
            // Starts at 0, so the first tap can never count as a double tap.
            public long lastClickTime = 0;

            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                // Example: taps at 1000 ms and 1150 ms are 150 ms apart, which is under 200, so
                // the current page scrolls to the top.
                if(currentTime - lastClickTime < 200){
                    // Pages 0, 1 and 2 map to the release, reply-me and my-reply fragments, and
                    // each getter is given its own index.
                    if(viewPager.getCurrentItem() == 0)
                        pagerAdapter.getReleaseFragment(0).scrollToTop();
                    if(viewPager.getCurrentItem() == 1)
                        pagerAdapter.getReplyMeFragment(1).scrollToTop();
                    if(viewPager.getCurrentItem() == 2)
                        pagerAdapter.getMyReplyFragment(2).scrollToTop();
                }
                // Updated on every tap, so three quick taps scroll twice.
                lastClickTime = currentTime;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bbs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        userInfo = UserPreferences.getObject(this, UserInfo.class);
        initViews();
    }
}
