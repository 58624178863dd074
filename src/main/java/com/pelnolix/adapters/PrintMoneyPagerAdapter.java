/*
 * Supplies UserJournalFragment pages with titles from string resources. getItem builds a fresh
 * fragment for the requested position, sets its journal type and stores it in the fragments array.
 * getFragment reads that array back.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelnolix.R;
import com.pelnolix.fragments.UserJournalFragment;

/**
 * Three journal pages. Titles, fragments and journal types are all matched by index 0 to 2.
 */
public class PrintMoneyPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must match the length of titles, since getPageTitle indexes that array with the same
     * positions.
     */
    final int pageCount = 3;
    private String[] titles;
    private UserJournalFragment[] fragments;

    private Context context;

    public PrintMoneyPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        this.titles = new String[] {
                context.getString(R.string.print_money_point_detail),
                context.getString(R.string.print_money_income),
                context.getString(R.string.print_money_out)
        };

        // Filled lazily by getItem, one slot per page.
        fragments = new UserJournalFragment[pageCount];
    }

    @Override
    public Fragment getItem(int position) {
        // Each call replaces the stored entry, so getFragment returns the instance most recently
        // built for that position.
        fragments[position] = UserJournalFragment.newInstance();
        if (position == 0) {
            fragments[position].setJournalType(0);
        } else if (position == 1) {
            fragments[position].setJournalType(1);
        } else if (position == 2) {
            // The third page uses -1, not 2, as its journal type.
            fragments[position].setJournalType(-1);
        }
        return fragments[position];
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    /**
     * Returns null for a page that getItem has not built yet.
     */
    public UserJournalFragment getFragment(int position) {
        return fragments[position];
    }
}
