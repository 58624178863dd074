/*
 * Builds three GoodFragment tabs that filter goods as all, new or used, and passes each tab's item
 * count changes to one OnTabSelectedListener. getItem and instantiateItem both record the page in
 * fragments and give it its filter and a forwarding listener, so refreshAll and getFragment reach
 * the live pages.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.pelnolix.R;
import com.pelnolix.fragments.GoodFragment;

/**
 * GoodFragment 的分页 adapter
 */
public class ProductTabsAdapter extends FragmentPagerAdapter {
    public interface OnTabSelectedListener {
        void onTabSelected(int count);
    }

    /**
     * Page count; the fragments array is sized from it.
     */
    final int tabCount = 3;
    private OnTabSelectedListener listener = null;
    private String[] titles;
    private GoodFragment[] fragments;

    public ProductTabsAdapter(FragmentManager fm, Context context) {
        super(fm);
        titles = new String[] {context.getString(R.string.good_all), context.getString(R.string.good_new),
        context.getString(R.string.good_second_hand), ""};

        fragments = new GoodFragment[tabCount];
    }

    @Override
    public Fragment getItem(int i) {
        // newInstance is called only when the fragment manager has no page stored for position i.
        fragments[i] = GoodFragment.newInstance();
        // 设置对应value值
        if (i == 0) {
            fragments[i].setFilter("all");
        } else if (i == 1) {
            fragments[i].setFilter("new");
        } else if (i == 2) {
            fragments[i].setFilter("used");
        } else {
            fragments[i].setFilter("all");
        }
        // The wrapper reads listener only when a count changes, so setListener may be called after
        // pages exist.
        fragments[i].setListener(new GoodFragment.ItemCountListener() {
            @Override
            public void onItemCountChanged(int itemCount) {
                if (listener != null)
                    listener.onTabSelected(itemCount);
            }
        });
        return fragments[i];
    }

    /**
     * A page that the fragment manager restored after the activity was recreated skips getItem:
     * it is kept here and given its filter and listener as getItem gives them.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GoodFragment page = (GoodFragment) super.instantiateItem(container, position);
        // A page made by getItem is the same object, so it is left as it is.
        if (page != fragments[position]) {
            fragments[position] = page;
            // Same mapping as getItem: 1 is new, 2 is used and anything else is all.
            page.setFilter(position == 1 ? "new" : position == 2 ? "used" : "all");
            page.setListener(new GoodFragment.ItemCountListener() {
                @Override
                public void onItemCountChanged(int itemCount) {
                    if (listener != null)
                        listener.onTabSelected(itemCount);
                }
            });
        }
        return page;
    }

    public void setListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    public void refreshAll() {
        // Refreshes every tab made so far; null entries are tabs not created yet.
        for (int k = 0; k < tabCount; k++) {
            if (fragments[k] != null)
                fragments[k].refresh();
        }
    }

    public GoodFragment getFragment(int index) {
        return fragments[index];
    }
}
