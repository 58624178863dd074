/*
 * Swipe-refresh callback that resets the activity's paging state before it reloads.
 */
package com.pelnolix.activitys.index;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh: reloads the shops from the first page and asks for a new location fix.
 */
class IndexRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final NewIndexActivity activity;

    IndexRefreshListener(NewIndexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        // Page 1 makes RetailerSubscriber replace the list instead of appending to it.
        // setLoading(true) brings back the loading footer after an empty page turned it off.
        activity.page = 1;
        activity.adapter.setLoading(true);
        activity.loadRetailers();
        activity.locationClient.startLocation();
    }
}
