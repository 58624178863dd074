/*
 * Shows one retailer's details and print price list and, when files are handed over, puts them
 * into that retailer's local cart. onCreate reads a retailer id, a retailer JSON and a file list
 * JSON from the intent. initViews then builds the header, contact fields and info WebView, and
 * fills them at once when a whole retailer was passed. loadData fetches the prices and the
 * retailer, and its observer fills the price rows and contact fields on the main thread. The
 * floating button runs submitOrder only once both retailer and prices are held; it writes the cart
 * in one Realm transaction and opens the order screen for that retailer.
 */
package com.pelnolix.activitys.print;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.RetailerService;
import com.pelnolix.commonutils.models.Cart;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.PrintingCart;
import com.pelnolix.commonutils.models.Retailer;
import com.pelnolix.commonutils.models.RetailerPriceNew;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.realm.RealmHelper;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.ScreenUtils;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.Observable;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Shows a retailer's details and print prices. When a file list is passed in,
 * the files can be added to that retailer's cart.
 */
public class RetailerDetailActivity extends BaseActivity implements View.OnClickListener {

    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Status bar height in pixels, read once in initViews and used by the offset listener to
     * decide when the header counts as collapsed.
     */
    private int statusBarHeight;

    private ImageView portraitView;
    private WebView webView;
    private TextView nameView;
    private TextView openTimeView;
    private TextView remarkView;
    private TextView addressView;
    private TextView phoneView;

    private TextView collapsedTitleView;
    private LinearLayout priceContainer;

    private FloatingActionButton fabButton;
    private FrameLayout fabContainer;

    /**
     * Comes from the intent JSON and is replaced by the fetched retailer when that response
     * arrives; submitOrder reads its id and fees.
     */
    private Retailer retailer;
    /**
     * Stays null until the price response arrives, which keeps the add button inactive.
     */
    private RetailerPriceNew retailerPrice;
    /**
     * Either the intent's id or, when that is absent, copied from the passed retailer in
     * initViews, so it is set before loadData and the WebView URL use it.
     */
    private String retailerId;
    /**
     * Null when the intent carries no file list, which hides the add button; otherwise these files
     * are added to the cart.
     */
    private List<File> fileList;

    private RetailerService apiService = null;
    private LayoutInflater inflater;
    /**
     * Loaded from preferences in onCreate; its userId goes with each price request.
     */
    private UserId userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retailer_detail2);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0xffffff);
        }
        toolbar.setBackgroundColor(0xffffff);
        // Callers pass either a retailer id or a whole retailer as JSON; with neither, initViews
        // dereferences a null retailer.
        retailerId = getIntent().getStringExtra("retailerId");
        retailer = BaseRequest.gson.fromJson(getIntent().getStringExtra("retailer"), Retailer.class);

        // The anonymous TypeToken keeps the generic List<File> type so Gson builds File objects; a
        // missing extra yields null.
        fileList = BaseRequest.gson.fromJson(getIntent().getStringExtra("fileList"), new com.google.gson.reflect.TypeToken<List<File>>() {
        }.getType());

        userId = UserPreferences.getObject(this, UserId.class);

        // initViews must run before loadData: it binds the views the observer writes to, and it
        // copies retailer.retailerId into retailerId when no id was passed.
        initViews();

        if (apiService == null) {
            apiService = BaseRequest.retrofit.create(RetailerService.class);
        }
        inflater = LayoutInflater.from(this);
        loadData();
    }

    private void loadData() {
        // The dialog is dismissed once, when the merged stream completes or fails, not after each
        // response.
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
        List<Observable<? extends Object>> requests = new ArrayList<>();
        // A known id means the retailer may not be loaded yet, so its details are fetched along
        // with the prices.
        if (retailerId != null) {
            requests.add(apiService.getRetailerPrice(retailerId, userId.userId).subscribeOn(io.reactivex.schedulers.Schedulers.io()));
            requests.add(apiService.getRetailer(retailerId).subscribeOn(io.reactivex.schedulers.Schedulers.io()));
        } else {
            requests.add(apiService.getRetailerPrice(retailer.retailerId, userId.userId).subscribeOn(io.reactivex.schedulers.Schedulers.io()));
        }

        // merge emits each response as it arrives, in any order, and completes only after every
        // request has completed; an error in any request ends the stream.
        Observable.merge(requests).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver() {
                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(RetailerDetailActivity.this, e);
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onNext(Object o) {
                        // The observer is untyped, so each emission is told apart by its class.
                        if (o instanceof RetailerPriceNew) {
                            retailerPrice = (RetailerPriceNew) o;
                            // one price row per available single/double sided specification
                            for (RetailerPriceNew.PaperSpecificationPrice paperSpecificationPrice : retailerPrice.paperSpecificationPrices) {
                                for (RetailerPriceNew.PaperSpecificationContent paperSpecificationContent : paperSpecificationPrice.content) {
                                    for (RetailerPriceNew.SpecificationContent specificationContent : paperSpecificationContent.content) {
                                        // A price of -1 leaves that side out; any other value is
                                        // cents shown with two decimals, e.g. 250 becomes 2.50.
                                        if (specificationContent.singleSidedPriceInCent != -1) {
                                            // Inflated with priceContainer as parent for its
                                            // layout params but not attached, so the addView below
                                            // attaches it.
                                            View priceItem = inflater.inflate(R.layout.item_retailer_price, priceContainer, false);
                                            ((TextView) priceItem.findViewById(R.id.tv_specification)).setText(paperSpecificationPrice.printingTypeDescription
                                                    + paperSpecificationContent.paperSpecificationDescription
                                                    + specificationContent.paperDescription + getString(R.string.specification_single));
                                            ((TextView) priceItem.findViewById(R.id.tv_price)).setText(String.format("%.2f", specificationContent.singleSidedPriceInCent / 100.0d));
                                            priceContainer.addView(priceItem);
                                        }
                                        // The same row is built for the double sided price, so one
                                        // paper can add up to two rows.
                                        if (specificationContent.doubleSidedPriceInCent != -1) {
                                            View priceItem = inflater.inflate(R.layout.item_retailer_price, priceContainer, false);
                                            ((TextView) priceItem.findViewById(R.id.tv_specification)).setText(paperSpecificationPrice.printingTypeDescription
                                                    + paperSpecificationContent.paperSpecificationDescription
                                                    + specificationContent.paperDescription + getString(R.string.specification_double));
                                            ((TextView) priceItem.findViewById(R.id.tv_price)).setText(String.format("%.2f", specificationContent.doubleSidedPriceInCent / 100.0d));
                                            priceContainer.addView(priceItem);
                                        }
                                    }
                                }
                            }
                        } else if (o instanceof Retailer) {
                            // Replaces the intent retailer so submitOrder uses the fetched fees;
                            // the fields set here are the same ones initViews sets for a passed
                            // retailer.
                            retailer = (Retailer) o;
                            collapsedTitleView.setText(retailer.retailerName);
                            nameView.setText(retailer.retailerName);
                            addressView.setText(retailer.retailerAddress);
                            phoneView.setText(retailer.retailerTelephone);
                            // Missing opening hours show a fixed placeholder string instead of an
                            // empty field.
                            openTimeView.setText(retailer.retailerOpeningHours != null ? retailer.retailerOpeningHours : getString(R.string.retailer_detail_open_time_no));
                            ImageLoader.getInstance().displayImage(retailer.retailerPortrait, portraitView, ImageLoaderHelper.displayOptions);
                        }
                    }
                });
    }

    public void initViews() {
        portraitView = (ImageView) findViewById(R.id.iv_sample);

        // The header is five ninths of the screen width, divided first in integers: a 1080 pixel
        // wide screen gives 1080 / 9 * 5 = 600.
        int height = (((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth()) / 9 * 5;
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // The header scrolls with the content, collapses down to its minimum height and snaps
        // fully open or closed when a scroll ends.
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
                | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        collapsingToolbar.setLayoutParams(params);

        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        statusBarHeight = ScreenUtils.getStatusBarHeight(this);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // verticalOffset is 0 when fully open and turns negative while collapsing; with a 600
            // pixel header, a 150 pixel toolbar and a 60 pixel status bar, the title appears once
            // the offset reaches -390.
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // show the title once the header has collapsed
                if (toolbar.getHeight() + statusBarHeight - collapsingToolbar.getHeight() >= verticalOffset) {
                    collapsedTitleView.setVisibility(View.VISIBLE);
                } else {
                    collapsedTitleView.setVisibility(View.GONE);
                }
            }
        });

        collapsedTitleView = (TextView) findViewById(R.id.tv_title);
        nameView = (TextView) findViewById(R.id.tv_retailer);
        openTimeView = (TextView) findViewById(R.id.tv_open_time);
        remarkView = (TextView) findViewById(R.id.tv_remark);
        addressView = (TextView) findViewById(R.id.tv_address);
        phoneView = (TextView) findViewById(R.id.tv_phone);
        // Dials whatever the phone view shows at click time, so it follows the fetched number;
        // ACTION_DIAL opens the dialer without placing the call.
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneView.getText().toString();
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                startActivity(intent);
            }
        });
        priceContainer = (LinearLayout) findViewById(R.id.ll_print_price);

        fabButton = (FloatingActionButton) findViewById(R.id.fab);
        fabContainer = (FrameLayout) findViewById(R.id.fl_fab);

        // With a passed retailer the details show at once, and its id is copied into retailerId
        // for the WebView URL below and for loadData's requests.
        if (retailerId == null) {
            collapsedTitleView.setText(retailer.retailerName);
            nameView.setText(retailer.retailerName);
            addressView.setText(retailer.retailerAddress);
            phoneView.setText(retailer.retailerTelephone);
            openTimeView.setText(retailer.retailerOpeningHours != null ? retailer.retailerOpeningHours : getString(R.string.retailer_detail_open_time_no));
            ImageLoader.getInstance().displayImage(retailer.retailerPortrait, portraitView, ImageLoaderHelper.displayOptions);
            retailerId = retailer.retailerId;
        }

        fabButton.setOnClickListener(this);

        // Without files there is nothing to add, so the button is hidden.
        if (fileList == null) {
            fabContainer.setVisibility(View.GONE);
        }
        // The base URL can be overridden by a system property; the page path uses retailerId,
        // which is set by this point.
        String url = System.getProperty("pelnolix.static.url", "http://api.printservice.example/") + "v2/static/retailers/" + retailerId + "/info";
        webView = (WebView) findViewById(R.id.webview_retailer);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        // LOAD_NO_CACHE fetches the page from the network each time instead of from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Any failed resource load, not only the main page, hides the whole WebView.
                webView.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning false keeps followed links loading inside this WebView instead of
                // handing them to another app.
                return false;
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        // The add button does nothing until both the retailer and its prices have arrived.
        if (v.getId() == R.id.fab && retailer != null && retailerPrice != null) {
            submitOrder();
        }
    }

    /**
     * This expects the retailer and price responses to have arrived and fileList to be non-null.
     * Each file is added with default print settings that are taken from the first entry of each
     * price list.
     */
    private void submitOrder() {
        // All cart changes below happen inside one Realm write transaction, committed before the
        // order screen opens, so that screen sees the finished cart.
        RealmHelper.realm.beginTransaction();
        // Carts are keyed by retailer id: an existing cart is reused and new items are appended to
        // it.
        Cart cart = RealmHelper.realm.where(Cart.class).equalTo("retailerId", retailer.retailerId).findFirst();
        if (cart == null) {
            // The retailer id is the new cart's primary key; the name, empty item list and
            // delivery flag are set only when the cart is first created.
            cart = RealmHelper.realm.createObject(Cart.class, retailer.retailerId);
            cart.setRetailerName(retailer.retailerName);
            cart.setPrintingItems(new RealmList<PrintingCart>());
            cart.setIsRetailerDelivery(false);
        }
        // Fees and the price JSON are overwritten on every add, so an existing cart takes the
        // latest values.
        cart.setDeliveryFeeInCent(retailer.deliveryFeeInCent);
        cart.setDeliveryMinPriceInCent(retailer.deliveryMinPriceInCent);
        cart.setFreeDeliveryMinPriceInCent(retailer.freeDeliveryMinPriceInCent);
        cart.setUrgentFeeInCent(retailer.urgentFeeInCent);
        cart.setRetailerPrice(BaseRequest.gson.toJson(retailerPrice));

        for (int i = 0; i < fileList.size(); i++) {
            // copyToRealmOrUpdate stores the file or updates a stored one with the same key; the
            // managed copy it returns is what the item links to.
            File file = RealmHelper.realm.copyToRealmOrUpdate(fileList.get(i));
            // Each item gets a new random UUID key, so adding the same file twice gives two items.
            PrintingCart printingCart = RealmHelper.realm.createObject(PrintingCart.class, UUID.randomUUID().toString());
            printingCart.setFile(file);
            printingCart.setCopies(1);
            printingCart.setStartPageNumber(1);
            // The page range defaults to the whole file, from page 1 to its page count.
            printingCart.setEndPageNumber(file.getPageNumber());
            // Defaults take index 0 of each list, so each of these lists must hold at least one
            // entry or get(0) throws.
            printingCart.setPaperBindingId(retailerPrice.paperBindingPrices.get(0).paperBindingId);
            printingCart.setPrintingType(retailerPrice.paperSpecificationPrices.get(0).printingType);
            printingCart.setPaperSpecificationId(retailerPrice.paperSpecificationPrices.get(0).content.get(0).paperSpecificationId);
            printingCart.setPaperId(retailerPrice.paperSpecificationPrices.get(0).content.get(0).content.get(0).paperId);
            printingCart.setIsDoubleSided(false);
            printingCart.setPrintingSpecificationId(1);
            printingCart.setPageCount(1);
            cart.getPrintingItems().add(printingCart);
        }

        RealmHelper.realm.commitTransaction();
        // Only the retailer id is passed; the cart stays reachable in Realm under that key.
        Intent intent = new Intent(this, PrintOrder2Activity.class);
        intent.putExtra("retailerId", retailer.retailerId);
        startActivity(intent);
    }
}
