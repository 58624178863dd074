/*
 * Home screen: a header with a looping ad gallery and shortcut buttons, above a paged list of
 * retailers near the current position. The first onCreateView builds the views, creates the
 * Retrofit services and a one-shot, battery-saving AMap location client. With a cached fix it
 * loads the address and the first retailer page at once, then starts a fresh fix. Each good fix in
 * onLocationChanged resets paging, drops a page in flight and reloads both. Paging is kept in page
 * and loading, every tracked request is collected in requests and disposed in onDestroy, and
 * scrolling the header fades the toolbar and status bar in.
 */
package com.pelnolix.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.activitys.ad.PrintMoneyActivity;
import com.pelnolix.activitys.index.MapDispalyActivity;
import com.pelnolix.activitys.index.PrintSelectActivity;
import com.pelnolix.activitys.reward.RewardWebActivity;
import com.pelnolix.adapters.RetailerAdapter2;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.AdvertisementApi;
import com.pelnolix.commonutils.internetrequest.api.LocationApi;
import com.pelnolix.commonutils.internetrequest.api.RetailerService;
import com.pelnolix.commonutils.models.AdvertisementInfo;
import com.pelnolix.commonutils.models.Location;
import com.pelnolix.commonutils.models.Retailer;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.DeepLinkRouter;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.views.ImageGallery;
import com.pelnolix.views.LoadMoreRecyclerView;
import com.pelnolix.wxapi.WXEntryActivity;

import java.util.List;

public class NewIndexFragment extends BaseFragment implements View.OnClickListener, AMapLocationListener
        , RetailerAdapter2.OnRetailerClickListener {

    /**
     * Created from BaseRequest.retrofit in onCreateView if still null.
     */
    private RetailerService retailerApi = null;
    private AdvertisementApi advertisementApi = null;
    private LocationApi locationApi = null;

    private LoadMoreRecyclerView recyclerView;
    private RetailerAdapter2 adapter;
    private View header;
    private ImageGallery imageGallery;
    private View statusBar;
    private SwipeRefreshLayout refreshLayout;
    private TextView addressView;

    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Position used by the retailer and address requests; loadRetailers does nothing while it is
     * null.
     */
    private AMapLocation lastLocation = null;

    /**
     * Next page to request; loadRetailers sends it and then increments it, and -1 means an empty
     * page came back and no more pages are loaded.
     */
    private int page = 0;
    /**
     * True while a retailer request is pending, so scroll, refresh and new fixes never overlap
     * requests.
     */
    private boolean loading = false;
    /**
     * Observer of the latest retailer request, kept so a refresh or a new fix can dispose it.
     */
    private io.reactivex.observers.DisposableObserver<List<Retailer>> retailerSubscriber;
    /**
     * The pending requests, disposed when the fragment is destroyed.
     */
    private final io.reactivex.disposables.CompositeDisposable requests = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Read from preferences in onCreateView; its id and token go with the ad, address and click
     * requests.
     */
    private UserId user;
    /**
     * Gallery height in pixels; minus the toolbar height, it is the scroll distance over which the
     * toolbar fades in.
     */
    private int galleryHeight = 0;

    /**
     * Expects rootView, toolbar and statusBar to be set already, as onCreateView does before
     * calling it.
     */
    public void initViews() {
        //初始化toolbar
        toolbar.getBackground().mutate().setAlpha(0);
        statusBar.getBackground().mutate().setAlpha(0);

        galleryHeight = getResources().getDimensionPixelOffset(R.dimen.new_index_gallery_height);

        recyclerView = (LoadMoreRecyclerView) rootView.findViewById(R.id.recyclerView);
        adapter = new RetailerAdapter2(getActivity());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        // Loads the next page; loadRetailers ignores the call while a page is pending or the end
        // was reached.
        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadRetailers();
            }
        });
        // Inflated against the list for its layout params but not attached; the adapter shows it
        // as row 0.
        header = LayoutInflater.from(getActivity()).inflate(R.layout.item_new_index_header, recyclerView, false);
        header.findViewById(R.id.iv_print_center).setOnClickListener(this);
        header.findViewById(R.id.ll_index1).setOnClickListener(this);
        header.findViewById(R.id.ll_index2).setOnClickListener(this);
        header.findViewById(R.id.ll_index3).setOnClickListener(this);
        header.findViewById(R.id.ll_index4).setOnClickListener(this);

        //地址
        addressView = (TextView) rootView.findViewById(R.id.tv_address);
        // Shows the last saved address before any fix arrives.
        String lastAddress = UserPreferences.getLastAddress(getActivity());
        if (lastAddress != null) {
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(lastAddress);
        }

        //广告图片轮播
        imageGallery = (ImageGallery) header.findViewById(R.id.imageGallery);

        //包含页头
        adapter.setHeaderView(header);
        imageGallery.startAutoPlay();

        //下拉刷新
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.sky_blue);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // setLoading(true) undoes the setLoading(false) made when an empty page ended the
                // list.
                page = 0;
                adapter.setLoading(true);
                // A page still in flight is dropped, so the first page replaces the list.
                if (loading) {
                    retailerSubscriber.dispose();
                    loading = false;
                }
                loadRetailers();
                // A fresh fix also arrives later in onLocationChanged and reloads from page 0
                // again.
                locationClient.startLocation();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
                //只处理headerView滚动的情况
                if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    // Integer math on the header's top: with a fade distance of 300 px, top 0
                    // gives 0, top -150 gives 127 and top -300 gives 255, and anything beyond is
                    // clamped to 255.
                    int alpha = layoutManager.findViewByPosition(0).getTop()
                            * -255 / (galleryHeight - toolbar.getHeight());
                    //根据滚动距离设置透明度
                    toolbar.getBackground().mutate().setAlpha(alpha > 255 ? 255 : alpha);
                    statusBar.getBackground().mutate().setAlpha(alpha > 255 ? 255 : alpha);
                    // Runs opposite to the toolbar: with 300 px, top 0 gives 96, top -150 gives 48
                    // and top -300 gives 0, clamped at 0.
                    int textAlpha = layoutManager.findViewByPosition(0).getTop()
                            * 96 / (galleryHeight - toolbar.getHeight()) + 96;
                    addressView.getBackground().mutate().setAlpha(textAlpha > 0 ? textAlpha : 0);
                }
            }
        });
    }

    @Override
    public void onRetailerClick(Retailer retailer) {
        //打开打印选择页面
        Intent intent = new Intent(getActivity(), PrintSelectActivity.class);
        // The retailer is passed as Gson JSON, so the receiving activity must parse it back.
        intent.putExtra("retailer", BaseRequest.gson.toJson(retailer));
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_print_center:
                // An id equal to the login_userid resource gets the login prompt and
                // WXEntryActivity instead of the print money screen.
                if (!user.userId.equals(getString(R.string.login_userid))) {
                    startActivity(new Intent(getActivity(), PrintMoneyActivity.class));
                } else {
                    Toast.makeText(getActivity(), R.string.login_prompt, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), WXEntryActivity.class));
                }
                break;
            case R.id.ll_index1:
                // Passes TRANSITION_ACTION with 1 to the host; listener is null while detached.
                if (listener != null)
                    listener.onEvent("TRANSITION_ACTION", 1);
                break;
            case R.id.ll_index2:
                // The second and third shortcuts only show a coming soon toast.
                Toast.makeText(getActivity(), R.string.new_index_coming_soon, Toast.LENGTH_SHORT).show();
                break;
            case R.id.ll_index3:
                Toast.makeText(getActivity(), R.string.new_index_coming_soon, Toast.LENGTH_SHORT).show();
                break;
            case R.id.ll_index4:
                startActivity(new Intent(getActivity(), RewardWebActivity.class));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Turns on the options menu; the returned view is ignored.
        super.onCreateView(inflater, container, savedInstanceState);
        //请求定位权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        }
        // A kept view is reused when the view is recreated, so views, listeners, the location
        // client and requests are set up only once.
        if (rootView != null)
            return rootView;
        rootView = inflater.inflate(R.layout.activity_new_index, container, false);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        statusBar = rootView.findViewById(R.id.statusbar);
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);

        initViews();

        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent locationIntent = new Intent(getActivity(),MapDispalyActivity.class);
                startActivity(locationIntent);
            }
        });

        // Read before any request below uses its id and token.
        user = UserPreferences.getObject(getActivity(), UserId.class);

        //隐藏快捷方式
        header.findViewById(R.id.ll_shortcut).setVisibility(View.GONE);

        if (retailerApi == null)
            retailerApi = BaseRequest.retrofit.create(RetailerService.class);
        if (advertisementApi == null)
            advertisementApi = BaseRequest.retrofit.create(AdvertisementApi.class);
        if (locationApi == null)
            locationApi = BaseRequest.retrofit.create(LocationApi.class);

        // Lives until onDestroy.
        locationClient = new AMapLocationClient(getActivity());
        locationOption = new AMapLocationClientOption();

        //检查是否有缓存位置信息
        lastLocation = locationClient.getLastKnownLocation();

        //设置定位模式为低功耗定位
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        //设置是否只定位一次
        locationOption.setOnceLocation(true);
        //设置不需要逆地理编码
        locationOption.setNeedAddress(false);
        locationClient.setLocationOption(locationOption);
        // Fixes are delivered to onLocationChanged.
        locationClient.setLocationListener(this);

        //加载广告图片
        loadAdvertisements();

        //获取地址信息
        if (lastLocation != null) {
            // Posted so the spinner is set after the layout has been laid out.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    //开始加载数据
                    refreshLayout.setRefreshing(true);
                    loadLocationDescription();
                    loadRetailers();
                    locationClient.startLocation();
                }
            });
        } else {
            // Without a cached fix the first page waits for onLocationChanged.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    //开始加载数据
                    refreshLayout.setRefreshing(true);
                    locationClient.startLocation();
                }
            });
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Done in onDestroy, not when the view goes, because the view and client are kept as long
        // as the fragment instance.
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
        // Disposes all pending tracked requests; anything added to a disposed CompositeDisposable
        // is disposed at once.
        requests.dispose();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A failed fix (nonzero error code) carries no position and is ignored.
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
            lastLocation = aMapLocation;
            // A new fix restarts from the first page; a page in flight is for the old place and
            // is dropped.
            page = 0;
            if (loading) {
                retailerSubscriber.dispose();
                loading = false;
            }
            loadRetailers();
            loadLocationDescription();
        }
    }

    /**
     * Fills the gallery for looping: a copy of the last ad, then every ad, then a copy of the
     * first; for ads A, B, C the pages are C, A, B, C, A, and page 1 is shown first.
     */
    private void loadAdvertisements() {
        //加载广告图片
        requests.add(advertisementApi.
                getBannerAdvertisements(user.userId, user.token).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(new io.reactivex.observers.DisposableObserver<List<AdvertisementInfo>>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                // On failure the gallery stays empty.
                ErrorHandler.handle(getActivity(), e);
            }

            @Override
            public void onNext(List<AdvertisementInfo> advertisementInfos) {
                // An empty list leaves the gallery as it is.
                if (advertisementInfos.size() == 0) return;
                //循环轮播处理
                ImageView imageView = new ImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                final AdvertisementInfo lastAd = advertisementInfos.get(advertisementInfos.size() - 1);
                ImageLoader.getInstance().displayImage(lastAd.content, imageView,
                        ImageLoaderHelper.displayOptions);
                // The two copies are added with false and the real ads with true.
                imageGallery.addImage(imageView, false);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openAdvertisement(lastAd);
                    }
                });
                final AdvertisementInfo firstAd;
                final ImageView first;
                for (int i = 0; i < advertisementInfos.size(); i++) {
                    ImageView image = new ImageView(getActivity());
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ImageLoader.getInstance().displayImage(advertisementInfos.get(i).content, image
                            , ImageLoaderHelper.displayOptions);
                    imageGallery.addImage(image, true);
                    final AdvertisementInfo adInfo = advertisementInfos.get(i);
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openAdvertisement(adInfo);
                        }
                    });
                }
                first = new ImageView(getActivity());
                first.setScaleType(ImageView.ScaleType.CENTER_CROP);
                firstAd = advertisementInfos.get(0);
                ImageLoader.getInstance().displayImage(firstAd.content, first,
                        ImageLoaderHelper.displayOptions);
                imageGallery.addImage(first, false);
                first.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openAdvertisement(firstAd);
                    }
                });
                // Starts on the first real ad, since page 0 is the copy of the last one.
                imageGallery.setCurrentPage(1);
            }
        }));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever the answer, only the saved address is shown again.
        String lastAddress = UserPreferences.getLastAddress(getActivity());
        if (lastAddress != null) {
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(lastAddress);
        }
    }

    /**
     * Needs a non-null lastLocation; it is called only after a cached or fresh fix exists.
     */
    private void loadLocationDescription() {
        // Coordinates are narrowed to float for the API.
        float fLatitude = (float) lastLocation.getLatitude();
        float fLongitude = (float) lastLocation.getLongitude();
        requests.add(locationApi.getLocationDescription(user.userId, user.token, fLatitude, fLongitude)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableObserver<Location>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(getActivity(), e);
                    }

                    @Override
                    public void onNext(Location location) {
                        // Saved only while attached, so a later start can show it; the text view
                        // is updated either way.
                        if (getActivity() != null) {
                            UserPreferences.saveLastAddress(getActivity(), location.description);
                        }
                        addressView.setText(location.description);
                        addressView.setVisibility(View.VISIBLE);
                    }
                }));
    }

    private void loadRetailers() {
        // Stops if there is no position, the end was reached or a page is pending.
        if (lastLocation == null || page == -1 || loading) return;
        loading = true;
        float fLatitude = (float) lastLocation.getLatitude();
        float fLongitude = (float) lastLocation.getLongitude();
        // page++ sends the current value and then advances, so a refresh sends page 0 and the
        // response sees page 1, replacing the list; the next load sends 1 and appends.
        requests.add(retailerApi.getNearbyRetailers(fLatitude, fLongitude, page++).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(retailerSubscriber = new io.reactivex.observers.DisposableObserver<List<Retailer>>() {
            @Override
            public void onComplete() {
                // A disposed request never reaches here, so refresh and onLocationChanged clear
                // loading themselves.
                loading = false;
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(Throwable e) {
                ErrorHandler.handle(getActivity(), e);
                // page was advanced at the request; stepping it back makes the next load ask
                // for the failed page again.
                page--;
                loading = false;
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onNext(List<Retailer> retailers) {
                if (retailers.size() == 0) {
                    // Blocks further loads until a refresh or a new fix sets page back to 0.
                    page = -1;
                    adapter.setLoading(false);
                } else if (page == 1) {
                    adapter.setRetailers(retailers);
                } else {
                    adapter.appendRetailers(retailers);
                }
            }
        }));
    }

    private void openAdvertisement(AdvertisementInfo adInfo) {
        // Ads with a null or empty link do nothing when tapped.
        final String link = adInfo.link;
        if (link != null && !link.equals("")) {
            DeepLinkRouter.route(getActivity(), link, adInfo);
            // Reports the click after routing; its result and errors are ignored.
            advertisementApi.performAdvertisementAction(user.userId, adInfo.advertisementOrderId, user.token, "click")
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.observers.DisposableObserver<String>() {
                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(String s) {
                            //成功则不做处理
                        }
                    });
        }
    }

    private void requestLocationPermission() {
        // Asks for fine location through the activity, with request code 4.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);
    }
}
