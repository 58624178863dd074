/*
 * Lets the user pick a place, either from places near the map center or from a keyword search, and
 * returns the chosen item as JSON under "POISELECT". One PoiSearch object serves both lists, and
 * the listener set on it at the moment decides which list gets the results: the activity itself
 * fills the nearby list, and poiSearchListener fills the search list. Tapping or typing in the
 * search field switches to the search listener and shows the search list; back hides it and
 * switches back. The map uses this activity as its location source. The first successful fix
 * registers the camera listener, so each finished camera move then searches near the new center.
 */
package com.pelnolix.activitys.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.adapters.PoiAdapter;
import com.pelnolix.commonutils.internetrequest.BaseRequest;

public class AddressMapActivity extends BaseActivity implements View.OnClickListener, AMapLocationListener, AMap.OnCameraChangeListener, LocationSource, PoiSearch.OnPoiSearchListener, PoiAdapter.PoiClickListener {

    private MapView mapView;
    private RecyclerView nearbyRecyclerView;
    private RecyclerView searchResultRecyclerView;
    private PoiAdapter nearbyAdapter;
    private PoiAdapter searchResultAdapter;
    private EditText searchEditText;
    /**
     * Sends search results to the search-result list instead of the nearby list.
     */
    private PoiSearch.OnPoiSearchListener poiSearchListener;

    private AMap aMap;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationClientOption;
    private OnLocationChangedListener locationChangedListener;
    /**
     * Shared by both searches. Each search sets its own query and bound before it runs.
     */
    private PoiSearch poiSearch;

    private void initMap() {

        // Makes the map call activate and deactivate on this activity.
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.setMyLocationEnabled(true);
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));

        // Created with a null query. No search runs until a query has been set.
        poiSearch = new PoiSearch(this, null);
        // By default results go to the nearby list, through onPoiSearched on this activity.
        poiSearch.setOnPoiSearchListener(this);

        poiSearchListener = new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int i) {
                // A failed search may bring a null result, which leaves the list as it was.
                if (poiResult != null) {
                    searchResultAdapter.setItems(poiResult.getPois());
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {
            }
        };
    }

    @Override
    public void onPoiClick(PoiItem poiItem) {

        Intent intent = new Intent();
        // Serialized with the shared Gson instance. EditAddressActivity parses it back into a
        // PoiItem.
        intent.putExtra("POISELECT", BaseRequest.gson.toJson(poiItem));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {

        // The map's listener is kept so fixes can be forwarded to it. The client is built only if
        // none exists, so a repeated activate does not start a second one.
        locationChangedListener = onLocationChangedListener;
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

        // Clearing the listener makes onLocationChanged ignore late fixes. Nulling the client lets
        // the next activate build a fresh one, and makes the search guards treat locating as
        // stopped.
        locationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    public void initViews() {

        mapView = findViewById(R.id.map);
        nearbyRecyclerView = findViewById(R.id.recyclerView);
        nearbyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        nearbyAdapter = new PoiAdapter(this);
        nearbyAdapter.setListener(this);
        nearbyRecyclerView.setAdapter(nearbyAdapter);

        searchResultRecyclerView = findViewById(R.id.rv_search);
        searchResultRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchResultAdapter = new PoiAdapter(this);
        searchResultAdapter.setListener(this);
        searchResultRecyclerView.setAdapter(searchResultAdapter);

        searchEditText = findViewById(R.id.et_search);
        // Tapping the field switches to search mode before anything is typed.
        searchEditText.setOnClickListener(this);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The location client exists only between activate and deactivate. Typing outside
                // that window starts no search. Before the first fix there is no city, so the
                // search covers every city. Typed text shows the search list and sends the results
                // there, also when the tap only focused the field.
                if (poiSearch!=null && locationClient!=null) {
                    searchResultRecyclerView.setVisibility(View.VISIBLE);
                    poiSearch.setOnPoiSearchListener(poiSearchListener);
                    AMapLocation lastLocation = locationClient.getLastKnownLocation();
                    PoiSearch.Query query = new PoiSearch.Query(searchEditText.getText().toString()
                            , "", lastLocation != null ? lastLocation.getCityCode() : "");
                    // Asks for the first page of ten results. setBound(null) drops the circle left
                    // by a nearby search, so the keyword search is not limited to the map center.
                    query.setPageNum(0);
                    query.setPageSize(10);
                    poiSearch.setQuery(query);
                    poiSearch.setBound(null);
                    poiSearch.searchPOIAsyn();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {

        // A visible search list means search mode is on. Back leaves search mode first, and leaves
        // the screen only on a second press.
        if (searchResultRecyclerView.getVisibility() == View.VISIBLE) {

            searchResultRecyclerView.setVisibility(View.GONE);
            // Sends later results to the nearby list again.
            poiSearch.setOnPoiSearchListener(this);

            // Hides the soft keyboard only if a view has focus.
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken() , 0);
            }

        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Nearby searches run only while a location client exists.
        if (locationClient != null) {
            LatLng latLng = cameraPosition.target;
            // The query has an empty keyword, a fixed category filter and the city code from the
            // last fix.
            PoiSearch.Query query = new PoiSearch.Query("","1202|1203|14|1904", locationClient.getLastKnownLocation().getCityCode());
            query.setPageSize(10);
            query.setPageNum(0);
            poiSearch.setQuery(query);
            // Limits the search to a 100 m circle around the camera's target.
            poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(latLng.latitude, latLng.longitude), 100, true));
            poiSearch.searchPOIAsyn();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.et_search:
                searchResultRecyclerView.setVisibility(View.VISIBLE);
                poiSearch.setOnPoiSearchListener(poiSearchListener);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_map);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();

        // The saved state is forwarded to the map view before its map is fetched.
        mapView.onCreate(savedInstanceState);
        // The guard keeps initMap to a single run per instance.
        if (aMap == null) {
            aMap = mapView.getMap();
            initMap();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (locationChangedListener != null && aMapLocation != null) {
            // Only fixes with error code 0 are forwarded. Registering the camera listener here
            // means nearby searches start only after a usable fix.
            if (aMapLocation.getErrorCode() == 0) {

                locationChangedListener.onLocationChanged(aMapLocation);
                aMap.setOnCameraChangeListener(this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {
    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int i) {

        // A failed search may bring a null result, which leaves the list as it was.
        if (poiResult != null) {
            // Replaces the nearby list with the places found around the latest camera center.
            nearbyAdapter.setItems(poiResult.getPois());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map view save its own state with the activity's state.
        mapView.onSaveInstanceState(outState);
    }
}
