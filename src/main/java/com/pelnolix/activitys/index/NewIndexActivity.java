/*
 * Shows the home tab: a list of nearby retailers under a header holding a banner carousel and
 * shortcut buttons. On create it reads the stored user, builds the Retrofit services, requests
 * banner ads and sets up an AMap location client for a single battery-saving fix. Retailers are
 * fetched page by page for the latest location, with page and loading guarding against overlapping
 * or finished loads. Each accepted location fix resets paging, cancels a pending retailer request
 * and also asks the server to describe the place. Requests run on IO threads and report back on
 * the main thread through subscriber classes holding this activity.
 */
package com.pelnolix.activitys.index;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.pelnolix.R;
import com.pelnolix.adapters.RetailerAdapter.RetailerSelectListener;
import com.pelnolix.adapters.RetailerAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.NavigationActivity;
import com.pelnolix.activitys.ad.PrintMoneyActivity;
import com.pelnolix.activitys.ad.WelcomeSignActivity;
import com.pelnolix.activitys.bbs.BBSActivity;
import com.pelnolix.commonutils.models.AdvertisementInfo;
import com.pelnolix.commonutils.models.Retailer;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.AdvertisementApi;
import com.pelnolix.commonutils.internetrequest.api.LocationApi;
import com.pelnolix.commonutils.internetrequest.api.RetailerService;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.DeepLinkRouter;
import com.pelnolix.views.ImageGallery;
import com.pelnolix.views.LoadMoreRecyclerView;
import com.pelnolix.wxapi.WXEntryActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class NewIndexActivity extends BaseActivity implements View.OnClickListener, AMapLocationListener, RetailerSelectListener {

    /**
     * Stored user whose userId and token go with ad and location requests. It is read in onCreate
     * after initViews.
     */
    private UserId user;

    SwipeRefreshLayout refreshLayout;
    RetailerAdapter adapter;
    private LoadMoreRecyclerView recyclerView;
    private View headerView;
    ImageGallery imageGallery;
    TextView locationText;


    private RetailerService retailerService = null;
    private AdvertisementApi advertisementService = null;
    private LocationApi nearbyService = null;

    AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    private AMapLocation lastLocation = null;

    /**
     * Next page to request, counted from 1. While page is 0, loadRetailers does nothing.
     */
    int page = 1;
    /**
     * True while a retailer request is in flight, so a scroll or refresh trigger cannot start a
     * second one.
     */
    boolean loading = false;
    /**
     * Kept so a new location fix can dispose the running retailer request.
     */
    private RetailerSubscriber retailerSubscriber;


    /**
     * Header height in pixels, read from resources in initViews.
     */
    int headerHeight = 0;


    /**
     * Needs user and advertisementService to be set, which onCreate does before calling this.
     */
    private void loadAdvertisements() {
        advertisementService.getBannerAdvertisements(user.userId, user.token)
        .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AdvertisementSubscriber(this));
    }

    void handleAdvertisementClick(AdvertisementInfo info) {
        String link = info.link;
        // An ad with no link does nothing, and no click is reported for it.
        if (link == null || link.equals("")) {
            return;
        }

        DeepLinkRouter.route(this, link, info);

        // The click is reported to the server after routing, with the ad's order id and the action
        // "click".
        advertisementService.performAdvertisementAction(user.userId, info.advertisementOrderId, user.token, "click").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new AdClickSubscriber(this));
    }

    final void loadRetailers() {
        // Skips when no location is known yet, when page is 0, or when a request is running. For
        // example, a second load-more while page 2 is in flight returns here.
        if (lastLocation == null || page == 0 || loading) {
            return;
        }

        loading = true;

        float latitude = (float) lastLocation.getLatitude();
        float longitude = (float) lastLocation.getLongitude();

        // Post-increment sends the current page and advances it. For example, page 1 is requested
        // and page becomes 2. The server counts pages from 0, so page 1 is sent as 0.
        retailerService.getNearbyRetailers(latitude, longitude, page++ - 1).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(retailerSubscriber = new RetailerSubscriber(this));
    }


    /**
     * Asks the server to describe the current location. Unlike loadRetailers it has no guard, so
     * lastLocation must already be set; onLocationChanged ensures this before calling it.
     */
    final void loadNearbyRetailers() {

        float latitude = (float) lastLocation.getLatitude();
        float longitude = (float) lastLocation.getLongitude();

        nearbyService.getLocationDescription(user.userId, user.token, latitude, longitude).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new NearbySubscriber(this));
    }

    @Override
    public void onRetailerSelected(Retailer retailer) {
        Intent intent = new Intent(this, PrintSelectActivity.class);
        // The retailer travels as JSON text in the "retailer" extra, serialized with the shared
        // Gson instance.
        intent.putExtra("retailer", BaseRequest.gson.toJson(retailer));
        startActivity(intent);
    }

    public void initViews() {
        setTitle("");
        // mutate gives this toolbar its own drawable state, so setting alpha 0 does not change
        // other views sharing the same background drawable.
        toolbar.getBackground().mutate().setAlpha(0);

        headerHeight = getResources().getDimensionPixelOffset(R.dimen.index_header_height);

        recyclerView = (LoadMoreRecyclerView) findViewById(R.id.recyclerView);

        adapter = new RetailerAdapter(this);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreListener(new RetailerLoadMoreListener(this));

        // Inflated against the list to get its layout params, but not attached to it; the adapter
        // places it as the list header.
        headerView = LayoutInflater.from(this).inflate(R.layout.list_item_index_header, recyclerView, false);
        headerView.findViewById(R.id.scan_button).setOnClickListener(this);
        headerView.findViewById(R.id.print_button).setOnClickListener(this);
        headerView.findViewById(R.id.good_goods).setOnClickListener(this);
        headerView.findViewById(R.id.bbs_button).setOnClickListener(this);
        headerView.findViewById(R.id.takein_button).setOnClickListener(this);

        locationText = (TextView) findViewById(R.id.tv_address);
        // The last stored address is shown only if one exists; otherwise the text keeps its layout
        // visibility.
        String city = UserPreferences.getLastAddress(this);
        if (city != null) {
            locationText.setVisibility(View.VISIBLE);
            locationText.setText(city);
        }

        imageGallery = (ImageGallery) headerView.findViewById(R.id.carousel_view);

        adapter.setHeaderView(headerView);
        imageGallery.startAutoPlay();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new IndexRefreshListener(this));

        recyclerView.addOnScrollListener(new HeaderScrollListener(this));
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.scan_button) {
            // A visitor's userId equals the visitor name string. Visitors get a warning and are
            // sent to WXEntryActivity instead of the sign page.
            if (!user.userId.equals(getString(R.string.visitor_name))) {
                Intent intent = new Intent(this, WelcomeSignActivity.class);
                intent.putExtra("isOpen", true);
                startActivity(intent);
            } else {
                Toast.makeText(this, getString(R.string.no_login_warning), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, WXEntryActivity.class));
            }
        } else if (id == R.id.print_button) {
            Intent intent = new Intent(this, NavigationActivity.class);
            // SINGLE_TOP makes the running NavigationActivity receive this intent in onNewIntent,
            // which switches to the print tab. "good" below works the same way for the Good tab.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("operation", "print");
            startActivity(intent);
        } else if (id == R.id.good_goods) {
            Intent intent = new Intent(this, NavigationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("operation", "good");
            startActivity(intent);
        } else if (id == R.id.bbs_button) {
            startActivity(new Intent(this, BBSActivity.class));
        } else if (id == R.id.takein_button) {
            startActivity(new Intent(this, PrintMoneyActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_index);

        // initViews must run first because it finds locationText and headerView, which are used
        // below.
        initViews();

        locationText.setOnClickListener(new LocationTextClickListener(this));

        user = UserPreferences.getObject(this, UserId.class);
        View printMoneyView = headerView.findViewById(R.id.print_money_button);
        // The print money button in the header is shown only for alumni.
        printMoneyView.setVisibility(user.isAlumnus ? View.VISIBLE : View.GONE);

        // Services are built only when missing. All three must exist before any load below.
        if (retailerService == null) {
            retailerService = BaseRequest.retrofit.create(RetailerService.class);
        }

        if (advertisementService == null) {
            advertisementService = BaseRequest.retrofit.create(AdvertisementApi.class);
        }

        if (nearbyService == null) {
            nearbyService = BaseRequest.retrofit.create(LocationApi.class);
        }

        locationClient = new AMapLocationClient(this);
        locationOption = new AMapLocationClientOption();

        // A cached fix, if any, lets retailers load without waiting for a new one.
        lastLocation = locationClient.getLastKnownLocation();

        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        locationOption.setNeedAddress(false);
        // One fix per request, in battery-saving mode and without address lookup; results arrive
        // in onLocationChanged.
        locationOption.setOnceLocation(true);
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(this);



        loadAdvertisements();


        // The follow-up work is posted to refreshLayout, so it runs on the main thread after
        // onCreate returns rather than during it.
        if (lastLocation != null) {

            refreshLayout.post(new LocationReadyRunnable(this));
        } else {
            refreshLayout.post(new NoLocationRunnable(this));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the AMap client, then drops the references to it and its options.
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Only a fix with error code 0 is kept and asked about.
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
            lastLocation = aMapLocation;
            // A new location restarts paging from the first page. A request already in flight
            // is for the old place, so its answer is dropped.
            page = 1;
            if (loading) {
                retailerSubscriber.dispose();
                loading = false;
            }

            // Reloads from page 1 for the new place and refreshes the place description.
            loadRetailers();
            loadNearbyRetailers();
        }
    }
}
