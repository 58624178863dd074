/*
 * Shows the user's goods as tabs of GoodByMeTabsAdapter and passes each status change reported by
 * a tab's fragment to filterTabs.
 */
package com.pelnolix.activitys.good;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.adapters.GoodByMeTabsAdapter;
import com.pelnolix.fragments.GoodByMeFragment;

/**
 * My goods by status, one GoodByMeFragment a tab. A good changed on one tab reloads the others.
 */
public class GoodByMeActivity extends BaseActivity implements GoodByMeFragment.GoodByMeListener {
    private GoodByMeTabsAdapter tabsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_by_me);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // A limit of 3 keeps up to three pages on each side of the current one alive, so the tabs
        // that filterTabs updates keep their fragments.
        viewPager.setOffscreenPageLimit(3);
        tabsAdapter = new GoodByMeTabsAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(tabsAdapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    @Override
    public void onStatusChanged(String status) {
        tabsAdapter.filterTabs(status);
    }
}
