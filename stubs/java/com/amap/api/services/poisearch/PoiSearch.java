package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Stand-in for the AMap search SDK, whose searches need AMap's servers and key. It asks the
 * stand-in server for the places it holds: GET {pelnolix.places.url}search with keywords, types
 * ("|"-separated type codes), city, page, pageSize and, for a bound, latitude, longitude and radius
 * in metres; the answer is {"pois":[{"title","snippet","latitude","longitude"}]}. The listener gets
 * the result on the main thread with code 1000, or an empty one with code 1806 when the server
 * can't be reached.
 */
public class PoiSearch {
    private static final int CODE_SUCCESS = 1000;
    private static final int CODE_NETWORK_ERROR = 1806;

    private Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        final String url = requestUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<PoiItem> pois = new ArrayList<>();
                int code = CODE_SUCCESS;
                try {
                    pois = fetch(url);
                } catch (Exception e) {
                    // Every failure becomes 1806 here: an unreachable server, an HTTP error
                    // status, malformed JSON or a missing key. The SDK reports timeouts and parse
                    // errors with codes of their own.
                    code = CODE_NETWORK_ERROR;
                }
                final PoiResult result = new PoiResult(pois);
                final int resultCode = code;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onPoiSearched(result, resultCode);
                    }
                });
            }
        }).start();
    }

    private String requestUrl() {
        StringBuilder url = new StringBuilder(System.getProperty("pelnolix.places.url", "http://127.0.0.1:8080/places/"))
                .append("search?keywords=").append(encode(query.keyword))
                .append("&types=").append(encode(query.type))
                .append("&city=").append(encode(query.city))
                .append("&page=").append(query.pageNum)
                .append("&pageSize=").append(query.pageSize);
        if (bound != null) {
            url.append("&latitude=").append(bound.center.getLatitude())
                    .append("&longitude=").append(bound.center.getLongitude())
                    .append("&radius=").append(bound.radiusInMeters);
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static ArrayList<PoiItem> fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        ArrayList<PoiItem> pois = new ArrayList<>();
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            JsonArray array = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("pois");
            for (JsonElement element : array) {
                JsonObject poi = element.getAsJsonObject();
                pois.add(new PoiItem(poi.get("title").getAsString(), poi.get("snippet").getAsString(),
                        new LatLonPoint(poi.get("latitude").getAsDouble(), poi.get("longitude").getAsDouble())));
            }
        } finally {
            connection.disconnect();
        }
        return pois;
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem item, int code);
    }

    /**
     * What to look for: a keyword, "|"-separated type codes and a city (empty for any), one page.
     */
    public static class Query {
        private final String keyword;
        private final String type;
        private final String city;
        private int pageNum = 0;
        private int pageSize = 20;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.type = type;
            this.city = city;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }

    /**
     * A circle to search in: its centre and radius in metres.
     */
    public static class SearchBound {
        private final LatLonPoint center;
        private final int radiusInMeters;

        /**
         * isDistanceSort is ignored, so results keep the server's order, whereas the SDK sorts by
         * distance when it is true.
         */
        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            this.center = center;
            this.radiusInMeters = radiusInMeters;
        }
    }
}
