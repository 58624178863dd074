/*
 * Observer for one page of shops that writes into the activity's adapter and its shared paging
 * fields. Completion and failure both clear the loading flag and the spinner.
 */
package com.pelnolix.activitys.index;

import com.pelnolix.commonutils.models.Retailer;
import com.pelnolix.helpers.ErrorHandler;

import java.util.List;

import io.reactivex.observers.DisposableObserver;

/**
 * One page of nearby shops for NewIndexActivity. loadRetailers has already advanced page, so
 * page == 2 means the first page arrived and replaces the list; an empty page sets page to 0, which
 * stops further loads until a refresh.
 */
class RetailerSubscriber extends DisposableObserver<List<Retailer>> {
    private final NewIndexActivity activity;

    RetailerSubscriber(NewIndexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(List<Retailer> retailers) {
        if (retailers.size() == 0) {
            // setLoading(false) hides the loading footer, so the list shows no more shops.
            activity.page = 0;
            activity.adapter.setLoading(false);
        } else if (activity.page == 2) {
            activity.adapter.setRetailers(retailers);
        } else {
            activity.adapter.appendRetailers(retailers);
        }
    }

    @Override
    public void onError(Throwable e) {
        ErrorHandler.handle(activity, e);
        // Calling onComplete here resets loading, so the failed page can be asked for again.
        onComplete();
    }

    @Override
    public void onComplete() {
        activity.loading = false;
        activity.refreshLayout.setRefreshing(false);
    }
}
