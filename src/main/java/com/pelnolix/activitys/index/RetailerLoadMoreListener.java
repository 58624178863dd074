/*
 * Passes the list's end-reached callback straight to the activity's loadRetailers, which keeps the
 * paging state.
 */
package com.pelnolix.activitys.index;

import com.pelnolix.views.LoadMoreRecyclerView;

/**
 * Asks for the next page of shops when the list reaches its end.
 */
class RetailerLoadMoreListener implements LoadMoreRecyclerView.LoadMoreListener {
    private final NewIndexActivity activity;

    RetailerLoadMoreListener(NewIndexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadMore() {
        activity.loadRetailers();
    }
}
