/*
 * Supplies a two-page pager titled from string resources. Position 0 is a PrintSelectFragment and
 * any other position is a PrintSelectWenkuFragment. Only the first page's fragment is kept, so
 * addFile can forward a file to it.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelnolix.R;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.fragments.FileSelectBaseFragment;
import com.pelnolix.fragments.PrintSelectFragment;
import com.pelnolix.fragments.PrintSelectWenkuFragment;

public class PrintSelectPagerAdapter extends FragmentPagerAdapter {
    private Context context;
    private String[] titles;

    /**
     * Matches the two entries in titles.
     */
    private final int pageCount = 2;
    private PrintSelectFragment yinPanFragment;

    public PrintSelectPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        titles = new String[] {
                context.getString(R.string.print_select_yin_pan),
                context.getString(R.string.print_select_wenku)
        };
    }

    @Override
    public Fragment getItem(int position) {
        FileSelectBaseFragment res;
        if (position == 0) {
            // Each getItem(0) call replaces the kept reference with the new fragment.
            res = yinPanFragment = new PrintSelectFragment();
        } else {
            res = new PrintSelectWenkuFragment();
        }

        return res;
    }

    /**
     * If page 0 has not been built yet, the file is dropped without notice.
     */
    public void addFile(File file) {
        if (yinPanFragment != null) {
            yinPanFragment.addFile(file);
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
