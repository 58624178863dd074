/*
 * Only a fix is requested here. Unlike LocationReadyRunnable, no shop or place load starts until a
 * location exists.
 */
package com.pelnolix.activitys.index;

/**
 * Without a cached location: shows the spinner and waits for the fix that onLocationChanged gets.
 */
class NoLocationRunnable implements Runnable {
    private final NewIndexActivity activity;

    NoLocationRunnable(NewIndexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshLayout.setRefreshing(true);
        activity.locationClient.startLocation();
    }
}
