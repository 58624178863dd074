/*
 * Supplies three fixed pages, with titles read from string resources in the same order as the
 * pages. getItem builds a new fragment for a page and remembers it in that page's field. The three
 * getters return that field only when asked with the matching position, and null otherwise. A
 * field stays null until getItem has built its page.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelnolix.R;
import com.pelnolix.fragments.BaseListFragment;
import com.pelnolix.fragments.MyBulletinFragment;
import com.pelnolix.fragments.ReplyBulletinFragment;
import com.pelnolix.fragments.ReplyMeFragment;

/**
 * “我的留言”界面Pager适配器
 */
public class MyBbsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    private final int pageCount = 3;
    private String[] titles;
    private Context context;
    private MyBulletinFragment releaseFragment = null;
    private ReplyMeFragment replyMeFragment = null;
    private ReplyBulletinFragment myReplyFragment = null;

    public MyBbsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        this.context = context;
        this.titles = new String[] {
                context.getString(R.string.my_bbs_my_release),
                context.getString(R.string.my_bbs_reply_me),
                context.getString(R.string.my_bbs_my_reply)
        };
    }

    @Override
    public Fragment getItem(int position) {
        BaseListFragment fragment = null;

        // A position outside 0 to 2 matches no branch and returns null. getCount keeps the pager
        // within that range.
        if (position == 0) {
            // 我的留言
            releaseFragment = new MyBulletinFragment();
            fragment = releaseFragment;
        } else if (position == 1) {
            // 回复我的
            replyMeFragment = new ReplyMeFragment();
            fragment = replyMeFragment;
        } else if (position == 2){
            // 我的回复
            myReplyFragment = new ReplyBulletinFragment();
            fragment = myReplyFragment;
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

    /**
     * Taking the position lets a caller pass the pager's current page straight through. For
     * example, getReleaseFragment(1) returns null even after the first page exists.
     */
    public MyBulletinFragment getReleaseFragment(int position) {
        if (position == 0) {
            return releaseFragment;
        }
        return null;
    }

    public ReplyMeFragment getReplyMeFragment(int position) {
        if (position == 1) {
            return replyMeFragment;
        }
        return null;
    }

    public ReplyBulletinFragment getMyReplyFragment(int position) {
        if (position == 2) {
            return myReplyFragment;
        }
        return null;
    }

}
