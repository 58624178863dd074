/*
 * Gives a four-tab pager of the user's goods, each tab a GoodByMeFragment filtered by a status
 * string. getItem makes the fragment for a tab, records it in fragments and sets its status, which
 * filterTabs and getFragment then read.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelnolix.R;
import com.pelnolix.fragments.GoodByMeFragment;

public class GoodByMeTabsAdapter extends FragmentPagerAdapter {
    /**
     * Must match the number of titles and the size of the fragments array.
     */
    private final int tabCount = 4;
    private String[] titles;
    private GoodByMeFragment[] fragments;

    public GoodByMeTabsAdapter(FragmentManager fm, Context context) {
        super(fm);
        titles = new String[] {context.getString(R.string.good_by_me_all),
                context.getString(R.string.good_by_me_unsell),
                context.getString(R.string.good_by_me_dealing),
                context.getString(R.string.good_by_me_sold)};

        fragments = new GoodByMeFragment[tabCount];
    }

    @Override
    public Fragment getItem(int i) {
        // The fragment manager calls this only when it has no fragment stored for the tab, and
        // each call replaces the entry kept for index i.
        GoodByMeFragment fragment = new GoodByMeFragment();
        fragments[i] = fragment;
        // Tab order is 0 all, 1 pending, 2 in-progress and 3 complete, matching the titles array.
        switch (i) {
            case 0:
                fragment.setStatus("all");
                break;
            case 1:
                fragment.setStatus("pending");
                break;
            case 2:
                fragment.setStatus("in-progress");
                break;
            case 3:
                fragment.setStatus("complete");
                break;
            default:
                fragment.setStatus("all");
                break;
        }
        return fragment;
    }

    /**
     * Refreshes every created page whose status differs from status, so the page matching it
     * is left as it is.
     */
    public void filterTabs(String status) {
        for (int k = 0; k < tabCount; k++) {
            // Tabs not created yet are null and are skipped.
            if (fragments[k] != null) {
                if (!fragments[k].getStatus().equals(status))
                    fragments[k].refresh();
            }
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    /**
     * Returns null for a tab whose fragment has not yet been made through getItem.
     */
    public GoodByMeFragment getFragment(int index) {
        return fragments[index];
    }
}
