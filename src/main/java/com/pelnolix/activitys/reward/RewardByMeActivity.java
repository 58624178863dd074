/*
 * Shows RewardPagerAdapter's pages in a swipeable ViewPager with a linked TabLayout; it is opened
 * from the reward list's "me" menu item.
 */
package com.pelnolix.activitys.reward;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.pelnolix.R;
import com.pelnolix.adapters.RewardPagerAdapter;
import com.pelnolix.activitys.BaseActivity;

public class RewardByMeActivity extends BaseActivity {

    private TabLayout tabs;
    private ViewPager viewPager;
    private RewardPagerAdapter pagerAdapter;

    public void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not rebuild them.
        viewPager.setOffscreenPageLimit(3);
        tabs = (TabLayout) findViewById(R.id.tabs);

        pagerAdapter = new RewardPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        // Binding comes after setAdapter because the tabs are built from the adapter's pages and
        // titles.
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_by_me);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
    }
}
