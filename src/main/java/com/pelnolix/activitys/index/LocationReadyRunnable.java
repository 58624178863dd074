/*
 * Turns the spinner on before the two loads start. RetailerSubscriber turns it off when the shop
 * page finishes or fails, and the fresh fix is requested last.
 */
package com.pelnolix.activitys.index;

/**
 * With a cached location: loads the place and the first page of shops at once, and asks for a
 * fresh fix as well.
 */
class LocationReadyRunnable implements Runnable {
    private final NewIndexActivity activity;

    LocationReadyRunnable(NewIndexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshLayout.setRefreshing(true);
        activity.loadNearbyRetailers();
        activity.loadRetailers();
        activity.locationClient.startLocation();
    }
}
