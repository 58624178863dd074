/*
 * Observer for the place lookup. An answer is saved through UserPreferences and shown in
 * locationText, and a failure goes to ErrorHandler.
 */
package com.pelnolix.activitys.index;

import android.view.View;

import com.pelnolix.commonutils.models.Location;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.observers.DisposableObserver;

/**
 * Shows the place the server names for the device's location, and keeps it for the next start.
 */
class NearbySubscriber extends DisposableObserver<Location> {
    private final NewIndexActivity activity;

    NearbySubscriber(NewIndexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(Location location) {
        UserPreferences.saveLastAddress(activity, location.description);
        activity.locationText.setText(location.description);
        // The text view becomes visible only once a description has arrived.
        activity.locationText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(Throwable e) {
        ErrorHandler.handle(activity, e);
    }

    @Override
    public void onComplete() {
    }
}
