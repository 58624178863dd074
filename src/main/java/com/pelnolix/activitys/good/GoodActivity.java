/*
 * Hosts the product tabs in a ViewPager and keeps them current from two triggers. One is a
 * "com.pelnolix.good" broadcast received while the activity lives. The other is a RESULT_OK from
 * GoodReleaseActivity started with request 100. Both end in tabsAdapter.refreshAll. The receiver
 * is registered in onCreate and unregistered in onDestroy, so the pair must stay in those two
 * callbacks. Search opens GoodFindActivity without expecting a result.
 */
package com.pelnolix.activitys.good;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.adapters.ProductTabsAdapter;
import com.pelnolix.broadcastreceiver.GoodReceiver;

/**
 * The goods market, the tab that NavigationActivity gives alumni: goods by filter in the tabs of
 * ProductTabsAdapter, with search and listing a good in the menu. A listed good, or an edited one
 * (GoodReceiver), reloads the tabs.
 */
public class GoodActivity extends BaseActivity {
    private ProductTabsAdapter tabsAdapter;
    /**
     * Created with the activity, and its listener is set before registration, so the first
     * broadcast already has a target.
     */
    private GoodReceiver goodReceiver = new GoodReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // All three tabs stay alive, so refreshAll reaches each of them.
        viewPager.setOffscreenPageLimit(2);
        tabsAdapter = new ProductTabsAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(tabsAdapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        goodReceiver.setListener(new GoodReceiver.GoodListener() {
            @Override
            public void onGoodReceived() {
                tabsAdapter.refreshAll();
            }
        });
        registerReceiver(goodReceiver, new IntentFilter("com.pelnolix.good"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(goodReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, and a release that was cancelled, go to the superclass and leave
        // the tabs as they are.
        if (requestCode == 100 && resultCode == RESULT_OK) tabsAdapter.refreshAll();
        else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_good, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            startActivity(new Intent(this, GoodFindActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_release) {
            startActivityForResult(new Intent(this, GoodReleaseActivity.class), 100);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
