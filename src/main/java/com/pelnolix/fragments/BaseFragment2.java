/*
 * Abstract base whose hooks do nothing by default: reload hands off to refresh and
 * updateCountdowns to decrementCountdowns, so a subclass only needs to override the end of each
 * chain.
 */
package com.pelnolix.fragments;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

/**
 * Base for the order list pages of OrderPagerAdapter. Subclasses assign recyclerView in
 * onCreateView. refresh reloads the list from its first page; updateCountdowns is the once-a-second
 * tick that counts the unpaid orders down.
 */
public abstract class BaseFragment2 extends Fragment {
    protected RecyclerView recyclerView;

    public void refresh() {
    }

    public void reload() {
        refresh();
    }

    public void scrollToTop() {
        // Throws if recyclerView has not been assigned, so this may only be called after
        // onCreateView.
        recyclerView.scrollToPosition(0);
    }

    public void updateCountdowns() {
        decrementCountdowns();
    }

    public void decrementCountdowns() {
    }
}
