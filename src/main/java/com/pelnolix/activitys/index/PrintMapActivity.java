/*
 * Shows a single place on a map, taken from the intent extras "Lat", "Lon", "Name", "Address" and
 * "Portrait". onCreate sets the layout, forwards the lifecycle to the MapView, gets the map in
 * initMap and then calls showLocation. That adds one red draggable marker, opens its info window
 * and centres the camera on it at zoom 18. getInfoWindow builds that window from the marker's
 * title and snippet and the portrait extra.
 */
package com.pelnolix.activitys.index;

import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;

public class PrintMapActivity extends BaseActivity implements AMap.InfoWindowAdapter {

    private AMap aMap;
    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_map);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Unlike the home screen, this screen passes false to setExitOnDoubleBack.
        setExitOnDoubleBack(false);
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        // initMap has to run first, since showLocation uses aMap.
        initMap();
        showLocation();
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

    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }


    }

    public View getInfoWindow(Marker marker) {
        View view = getLayoutInflater().inflate(R.layout.custom_info_window, null);
        renderInfoWindow(marker,view);
        return view;
    }

    public void renderInfoWindow(Marker marker,View view){
        ImageView portraitView = (ImageView) view.findViewById(R.id.badge);

        // The portrait address comes from the intent each time the window is built.
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra("Portrait"), portraitView, ImageLoaderHelper.displayOptions);

        String title = marker.getTitle();
        TextView titleUi = ((TextView) view.findViewById(R.id.title));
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

            snippetUi.setHorizontallyScrolling(true);
            snippetUi.setFocusable(true);
        } else {
            snippetUi.setText("");
        }
    }



    public void showLocation() {
        // "Lat" and "Lon" must be numeric strings: parseDouble throws NullPointerException when an
        // extra is missing and NumberFormatException when it is not a number.
        LatLng latLng = new LatLng(Double.parseDouble(getIntent().getStringExtra("Lat")), Double.parseDouble(getIntent().getStringExtra("Lon")));
        // The adapter is set before showInfoWindow, so the window opened below uses the custom
        // layout.
        aMap.setInfoWindowAdapter(this);
        aMap.addMarker(new MarkerOptions().position(latLng)
                .title(getIntent().getStringExtra("Name"))
                .snippet(getIntent().getStringExtra("Address"))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                .draggable(true)).showInfoWindow();
        // The camera is first centred on the place, then zoomed to 18 around it.
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18f));

    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
