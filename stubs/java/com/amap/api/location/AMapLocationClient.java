package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap location SDK, whose fixes need AMap's servers and key. It takes the fixes
 * of Android's LocationManager for the providers of the option's mode: the best last known fix at
 * once, then every update until stopLocation (or the first fix, for a once-only option). Without
 * the location permission it reports one AMapLocation with error code 12. Like the SDK, it calls
 * the listener later on the main thread, never from inside startLocation.
 */
public class AMapLocationClient {
    private static final long UPDATE_INTERVAL_MS = 2000;

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private AMapLocation lastLocation;
    private boolean started = false;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        // No AMap key is read or checked here, unlike the SDK, which fails fixes without a valid
        // key.
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        stopLocation();
        started = true;
        try {
            Location best = bestLastKnown();
            if (best != null) {
                post(best);
                if (option.isOnceLocation()) return;
            }
            for (String provider : providers()) {
                if (locationManager.getAllProviders().contains(provider)) {
                    // A fixed 2 s interval and no minimum distance here; the SDK takes its
                    // interval from the option's setInterval.
                    locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, updates, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            final AMapLocation error = new AMapLocation("");
            error.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (started && listener != null) listener.onLocationChanged(error);
                    started = false;
                }
            });
        }
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(updates);
    }

    /**
     * The last fix this client delivered, else the best fix LocationManager still holds.
     */
    public AMapLocation getLastKnownLocation() {
        if (lastLocation != null) return lastLocation;
        try {
            Location best = bestLastKnown();
            return best == null ? null : new AMapLocation(best);
        } catch (SecurityException e) {
            return null;
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void post(final Location location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(location);
            }
        });
    }

    private void deliver(Location location) {
        if (!started) return;
        lastLocation = new AMapLocation(location);
        if (option.isOnceLocation()) stopLocation();
        if (listener != null) listener.onLocationChanged(lastLocation);
    }

    private Location bestLastKnown() {
        Location best = null;
        for (String provider : providers()) {
            if (!locationManager.getAllProviders().contains(provider)) continue;
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        if (option.getLocationMode() != AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (option.getLocationMode() != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }
}
