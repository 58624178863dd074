/*
 * Base for the paged list fragments: holds their shared load-more list.
 */
package com.pelnolix.fragments;

import android.support.v4.app.Fragment;

import com.pelnolix.views.LoadMoreRecyclerView;

public abstract class BaseListFragment extends Fragment {
    protected LoadMoreRecyclerView recyclerView;
}
