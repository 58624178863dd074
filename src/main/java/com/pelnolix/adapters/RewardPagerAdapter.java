/*
 * Supplies a two-tab pager in which position 0 shows RewardByMeFragment and any other position
 * shows RewardByOthersFragment, with the tab titles read once from string resources in the
 * constructor.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelnolix.R;
import com.pelnolix.fragments.RewardByMeFragment;
import com.pelnolix.fragments.RewardByOthersFragment;

public class RewardPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    private final int tabCount = 2;

    private String[] tabTitles = null;

    public RewardPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        tabTitles = new String[] {
                context.getString(R.string.reward_by_me_tab1),
                context.getString(R.string.reward_by_me_tab2)
        };
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it holds no fragment for the position yet, so
        // creating a new instance on each call is expected.
        return position == 0 ? new RewardByMeFragment() : new RewardByOthersFragment();
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Valid only for positions 0 and 1, matching tabCount.
        return tabTitles[position];
    }
}
