package com.amap.api.services.core;

/**
 * Stand-in for the AMap search SDK: one place found by PoiSearch, its name (title), address
 * (snippet) and position. Plain fields, so the app's Gson can pass it between screens.
 */
public class PoiItem {
    private String title;
    private String snippet;
    private LatLonPoint latLonPoint;

    /**
     * The SDK's constructor reads (poiId, point, title, snippet).
     */
    public PoiItem(String title, String snippet, LatLonPoint latLonPoint) {
        this.title = title;
        this.snippet = snippet;
        this.latLonPoint = latLonPoint;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }
}
