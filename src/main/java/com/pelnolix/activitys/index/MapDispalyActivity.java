/*
 * Shows a map with the user's position and markers for nearby retailers, and opens a print screen
 * for the one picked. onCreate forwards the lifecycle to the MapView, builds the Retrofit service
 * and configures the map with this activity as its LocationSource, so the map calls activate,
 * which starts a high-accuracy location client. Each successful fix is passed to the map's
 * listener and starts a retailer request. A non-empty reply replaces the markers and the stored
 * retailer list, and title lookups in that list give the info window's portrait and the retailer
 * sent on. onPause calls deactivate, which stops and releases the client.
 */
package com.pelnolix.activitys.index;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.RetailerService;
import com.pelnolix.commonutils.models.Retailer;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;

public class MapDispalyActivity extends BaseActivity implements AMapLocationListener,
        AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener, AMap.OnMarkerClickListener,
        LocationSource {

    private AMap aMap;
    private MapView mapView;

    /**
     * Supplied by the map in activate and cleared in deactivate; onLocationChanged drops fixes
     * while it is null.
     */
    private OnLocationChangedListener locationChangedListener;

    private AMapLocationClientOption locationClientOption;
    private AMapLocationClient locationClient;
    private MarkerOptions markerOptions;
    private LatLng latLng;
    private Marker marker;
    /**
     * Markers from the latest non-empty reply; addMarkers removes and refills them.
     */
    private List<Marker> markers = new ArrayList<>();
    private boolean infoWindowShown = false;

    /**
     * Last portrait address found by title; it keeps its earlier value when no retailer matches.
     */
    private String portrait;
    private RetailerService retailerService = null;
    /**
     * Latest non-empty reply, the list that marker titles are matched against.
     */
    private List<Retailer> retailers;
    private Retailer selectedRetailer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_dispaly);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.map_title));
        mapView = (MapView) findViewById(R.id.map);
        // The MapView works only if each activity lifecycle call is forwarded to it, and onCreate
        // has to reach it before getMap in initMap.
        mapView.onCreate(savedInstanceState);
        // The field starts null, so one service is built per activity from the shared Retrofit
        // instance.
        if (retailerService == null) {
            retailerService = BaseRequest.retrofit.create(RetailerService.class);
        }
        initMap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Releasing the client here means no fixes or requests arrive while the screen is paused.
        deactivate();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Called on every successful fix, so each fix sends a new request. The markers of a non-empty
     * response replace those of the earlier ones.
     */
    private void loadNearbyRetailers(float latitude, float longitude) {
        // The request runs on the io scheduler and delivers on the main thread, so onNext can
        // change the map.
        retailerService
                .getNearbyRetailers(latitude, longitude, 0)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<List<Retailer>>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures go to ErrorHandler with this activity as context; the markers
                        // already shown stay.
                        ErrorHandler.handle(MapDispalyActivity.this, e);
                    }

                    @Override
                    public void onNext(List<Retailer> retailers) {
                        // An empty reply leaves the earlier markers and list in place. Markers are
                        // drawn before the list is replaced, and both come from the same reply, so
                        // titles keep matching.
                        if (retailers.size() != 0) {
                            addMarkers(retailers);
                            MapDispalyActivity.this.retailers = retailers;
                        }
                    }
                });
    }

    private void initMap() {
        // The null check keeps configureMap to a single run per activity.
        if (aMap == null) {

            aMap = mapView.getMap();
            configureMap();
        }
    }

    private void configureMap() {

        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));

        myLocationStyle.strokeColor(Color.BLACK);
        // Alpha 100 of 255 gives a see-through blue fill for the accuracy circle.
        myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
        myLocationStyle.strokeWidth(1.0f);
        aMap.setMyLocationStyle(myLocationStyle);
        // Style and source are set before setMyLocationEnabled(true), which starts the map asking
        // this source for fixes through activate.
        aMap.setLocationSource(this);

        aMap.setOnMarkerClickListener(this);
        aMap.setInfoWindowAdapter(this);
        aMap.setOnInfoWindowClickListener(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.setMyLocationEnabled(true);
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15.0f));
    }

    /**
     * A non-null view here is the whole info window, so getInfoContents, which returns null, does
     * not shape it.
     */
    public View getInfoWindow(Marker marker) {
        View view = getLayoutInflater().inflate(R.layout.custom_info_window, null);
        renderInfoWindow(marker, view);
        return view;
    }

    public void renderInfoWindow(Marker marker, View view) {
        ImageView portraitView = (ImageView) view.findViewById(R.id.badge);
        // Every retailer is checked, so with duplicate names the last match wins.
        for (int i = 0; i < retailers.size(); i++) {
            if (retailers.get(i).retailerName.equals(marker.getTitle())) {
                portrait = retailers.get(i).retailerPortrait;
            }
        }
        // The image loads asynchronously into the badge with the shared display options.
        ImageLoader.getInstance().displayImage(portrait, portraitView, ImageLoaderHelper.displayOptions);

        String title = marker.getTitle();
        TextView titleUi = ((TextView) view.findViewById(R.id.title));
        // A marker without a title shows empty text.
        if (title != null) {
            SpannableString titleText = new SpannableString(title);
            titleUi.setText(titleText);
        } else {
            titleUi.setText("");
        }
        String snippet = marker.getSnippet();
        TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
        if (snippet != null) {
            SpannableString snippetText = new SpannableString(snippet);
            snippetUi.setText(snippetText);
            // Keeps a long address on a single line instead of wrapping.
            snippetUi.setHorizontallyScrolling(true);
            snippetUi.setFocusable(true);
        } else {
            snippetUi.setText("");
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Each click toggles the info window.
        if (!marker.isInfoWindowShown()) {
            marker.showInfoWindow();
            infoWindowShown = true;
            LayoutInflater inflater = this.getLayoutInflater();

            View customView = inflater.inflate(R.layout.custom_info_window, null);
            customView.setVisibility(View.VISIBLE);

        } else {
            marker.hideInfoWindow();
            infoWindowShown = false;
            LayoutInflater inflater = this.getLayoutInflater();

            View customView = inflater.inflate(R.layout.custom_info_window, null);
            customView.setVisibility(View.GONE);

        }
        // Returning true consumes the click, so the map's own marker click handling does not run.
        return true;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    public void addMarkers(List<Retailer> retailers) {
        // The markers added before are removed, so every marker's title is in the new list.
        for (Marker old : markers) {
            old.remove();
        }
        markers.clear();
        for (int i = 0; i < retailers.size(); i++) {
            // Retailers missing a latitude or longitude get no marker; a value that is not a
            // number makes Float.parseFloat throw NumberFormatException.
            if (retailers.get(i).latitude != null && retailers.get(i).longitude != null) {
                latLng = new LatLng(Float.parseFloat(retailers.get(i).latitude), Float.parseFloat(retailers.get(i).longitude));
                markerOptions = new MarkerOptions();
                // 设置marker经纬度
                markerOptions.position(latLng);
                // 设置marker标题
                markerOptions.title(retailers.get(i).retailerName);
                //设置marker内容
                markerOptions.snippet(retailers.get(i).retailerAddress);

                // Title and snippet carry the name and address that renderInfoWindow reads back,
                // and the name is the key for later lookups.
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                // 将Marker显示到地图
                marker = aMap.addMarker(markerOptions);
                markers.add(marker);
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Intent intent = new Intent(MapDispalyActivity.this, PrintSelectActivity.class);
        // Same title lookup as the info window. Only the latest response's markers are on the map,
        // so the title matches one of its retailers.
        for (int i = 0; i < retailers.size(); i++) {
            if (retailers.get(i).retailerName.equals(marker.getTitle())) {
                selectedRetailer = retailers.get(i);
            }
        }
        // The retailer goes as a JSON string under the key "retailer", made with the shared Gson
        // instance.
        intent.putExtra("retailer", BaseRequest.gson.toJson(selectedRetailer));
        startActivity(intent);
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (locationChangedListener != null && amapLocation != null) {
            // Only fixes with error code 0 are used; other fixes are ignored.
            if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                // Passing the fix to the map moves the my-location icon.
                locationChangedListener.onLocationChanged(amapLocation);
                // Coordinates are narrowed to float for the request.
                loadNearbyRetailers((float) amapLocation.getLatitude(), (float) amapLocation.getLongitude());
            }
        }
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        locationChangedListener = listener;
        // A single client exists at a time; a repeat activate only swaps the listener.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            locationClientOption = new AMapLocationClientOption();
            locationClient.setLocationListener(this);
            locationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationClient.setLocationOption(locationClientOption);
            locationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        locationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        // Clearing the field lets the next activate build a fresh client.
        locationClient = null;
    }
}
