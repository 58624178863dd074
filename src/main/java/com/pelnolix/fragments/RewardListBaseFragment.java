/*
 * Base for the reward list fragments. It inflates a layout holding a load-more list and a
 * swipe-refresh layout, hands both to subclasses and sets the refresh color. Subclasses call
 * super.onCreateView first and then attach their own adapter and listeners.
 */
package com.pelnolix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnolix.R;
import com.pelnolix.views.LoadMoreRecyclerView;

abstract public class RewardListBaseFragment extends Fragment {

    /**
     * Assigned only in onCreateView, so it is null until then.
     */
    protected LoadMoreRecyclerView recyclerView;
    protected SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reward_by_me, container, false);

        recyclerView = (LoadMoreRecyclerView) view.findViewById(R.id.recyclerView);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.sky_blue);

        return view;
    }

}
