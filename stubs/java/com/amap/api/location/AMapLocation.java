package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the AMap location SDK: a fix taken from Android's LocationManager. The error code
 * is 0 for a fix and 12 when the app may not read the location.
 */
public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private int errorCode = LOCATION_SUCCESS;
    private String cityCode = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    /**
     * Copies only Location's fields, so the error code is 0 and no address is set, unlike SDK
     * fixes.
     */
    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Empty: the stand-in does no reverse geocoding, so place searches cover every city.
     */
    public String getCityCode() {
        return cityCode;
    }
}
