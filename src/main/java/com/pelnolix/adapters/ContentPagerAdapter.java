/*
 * Feeds a two-page ViewPager with content views that already sit inside its layout:
 * instantiateItem looks each page up by id instead of inflating it, and isViewFromObject matches a
 * page by identity, so getCount's fixed two keeps positions to 0 and 1.
 */
package com.pelnolix.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.pelnolix.R;

public class ContentPagerAdapter extends android.support.v4.view.PagerAdapter
{
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        int resId = 0;
        switch (position)
        {
            case 0:
                resId = R.id.primaryContentView;
                break;
            case 1:
                resId = R.id.secondContentView;
                break;
        }

        return container.findViewById(resId);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public int getCount()
    {
        return 2;
    }
}
