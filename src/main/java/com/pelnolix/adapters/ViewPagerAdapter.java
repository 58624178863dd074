/*
 * Pages a ViewPager through a list of ready-made views. Each view is added to the container when
 * its page is shown and removed when the page is destroyed, and the view itself serves as the
 * page's key object.
 */
package com.pelnolix.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    private List<View> views;

    public ViewPagerAdapter() {
        views = new ArrayList<>();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    /**
     * Clearing and resetting the adapter makes the pager drop and rebuild all pages, since the
     * default getItemPosition keeps existing pages in place after notifyDataSetChanged.
     */
    public void removeViewAt(ViewPager pager, int position) {
        pager.setAdapter(null);
        views.remove(position);
        pager.setAdapter(this);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Looks the view up by position, so the list order must stay as it was when the page was
        // created.
        container.removeView(views.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    public void addView(View view) {
        views.add(view);
        // Appending only adds a page at the end, which notifyDataSetChanged handles.
        notifyDataSetChanged();
    }
}
