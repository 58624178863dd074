/*
 * Supplies four order-list pages, with titles from string resources. Each fragment that getItem
 * creates is kept in the array slot for its position, so callers can reach the pages afterwards.
 * reloadFragments and refreshFragments pass one call on to the pages, and getFragment returns a
 * single slot. A slot stays null until getItem has built that page.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelnolix.R;
import com.pelnolix.fragments.AllOrderFragment;
import com.pelnolix.fragments.BaseFragment2;
import com.pelnolix.fragments.OrderListFragment;
import com.pelnolix.fragments.UnPaidOrderFragment;
import com.pelnolix.fragments.UnReceiveOrderFragment;

/**
 * 订单Pager适配器
 */
public class OrderPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    final int pageCount = 4;
    private Context context;
    private String[] titles;

    private BaseFragment2[] fragments;


    public OrderPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        this.context = context;
        this.titles = new String[] {
                context.getString(R.string.all_order_all),
                context.getString(R.string.all_order_wait_paid),
                context.getString(R.string.all_order_wait_receive),
                context.getString(R.string.all_order_completed)
        };
        fragments = new BaseFragment2[this.pageCount];

    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment2 fragment = null;

        // Each branch replaces the slot with a new instance, so the array always holds the latest
        // fragment built for each position. The final else takes position 3, the last page that
        // getCount allows.
        if (position == 0) {
            // 全部订单
            fragments[position] = AllOrderFragment.newInstance();
            fragment = fragments[position];
        } else if (position == 1) {
            // 待付款
            fragments[position] = UnPaidOrderFragment.newInstance();
            fragment = fragments[position];
        } else if (position == 2){
            // 待收货
            fragments[position] = UnReceiveOrderFragment.newInstance();
            fragment = fragments[position];
        } else {
            // 已完成
            fragments[position] = OrderListFragment.newInstance();
            fragment = fragments[position];
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    public void reloadFragments() {
        for (int i = 0; i < pageCount; ++i) {
            // Unlike refreshFragments, this loop does not skip empty slots, so every page must
            // already have been built by getItem.
            fragments[i].reload();
        }
    }

    /**
     * Returns null for a page that getItem has not built yet.
     */
    public BaseFragment2 getFragment(int position) {
        return fragments[position];
    }


    public void refreshFragments() {
        for (int i = 0; i < pageCount; ++i) {
            // Pages not yet built are skipped, so this can be called at any time.
            if (fragments[i] != null) {
                fragments[i].updateCountdowns();
            }
        }
    }
}
