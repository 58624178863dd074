/*
 * Shows the details of one copy and lets the user order it. onCreate takes the copy from a JSON
 * "copy" extra, or fetches it by the "copyId" extra when that is absent, and bindCopy then fills
 * the image gallery and text views. Tapping the order button either sends the user to log in or
 * fetches the copy's retailer. addToCart then writes the copy and the retailer's fees into the
 * Realm cart and opens the order screen for that retailer. The copy and sampleImages fields carry
 * data between these steps, and bindCopy must run after initViews has found the views it writes
 * to.
 */
package com.pelnolix.activitys.wenku;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.print.PrintOrder2Activity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.CopyApi;
import com.pelnolix.commonutils.internetrequest.api.RetailerService;
import com.pelnolix.commonutils.models.Cart;
import com.pelnolix.commonutils.models.Copy;
import com.pelnolix.commonutils.models.CopyCart;
import com.pelnolix.commonutils.models.Retailer;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.realm.RealmHelper;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.ScreenUtils;
import com.pelnolix.views.ImageGallery;
import com.pelnolix.wxapi.WXEntryActivity;

import io.realm.RealmList;

import java.util.ArrayList;

import org.json.JSONArray;

public class WenKuDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both services are created in onCreate when still null; fetchRetailer and loadCopy call them
     * directly.
     */
    private RetailerService retailerService = null;
    private CopyApi copyService = null;
    /**
     * Status bar height in pixels, read once in initViews and used by the collapse test in the
     * offset listener.
     */
    private int statusBarHeight;

    /**
     * Image URLs for the gallery. bindCopy appends to this list, and nothing in this class clears
     * it.
     */
    private ArrayList<String> sampleImages = new ArrayList<>();
    private AppBarLayout appBarLayout;
    private ImageGallery gallery;
    private CollapsingToolbarLayout toolbarLayout;
    private TextView nameView, priceView, pageView, specView, bindingView, retailerView,
            addressView, phoneView, descriptionView, collapsedTitleView, orderButton;
    private Copy copy;
    private UserId user;

    /**
     * Runs the whole cart update in one Realm transaction, then opens PrintOrder2Activity for the
     * copy's retailer. The copy is stored or updated first, and the managed result replaces the
     * field so cart lines point to it. Carts are looked up and created by retailer id. A new cart
     * starts with an empty item list, no retailer delivery and the retailer's urgent fee. The
     * delivery fee and both minimum prices are refreshed from the retailer on every call, even for
     * an existing cart.
     */
    private void addToCart(Retailer retailer) {
        RealmHelper.realm.beginTransaction();
        copy = RealmHelper.realm.copyToRealmOrUpdate(copy);
        Cart cart = RealmHelper.realm.where(Cart.class)
                .equalTo("retailerId", copy.getRetailerId()).findFirst();
        if (cart == null) {
            cart = RealmHelper.realm.createObject(Cart.class, copy.getRetailerId());
            cart.setRetailerName(copy.getRetailerName());
            cart.setCopyItems(new RealmList<CopyCart>());
            cart.setIsRetailerDelivery(false);
            cart.setUrgentFeeInCent(retailer.urgentFeeInCent);
        }
        cart.setDeliveryFeeInCent(retailer.deliveryFeeInCent);
        cart.setDeliveryMinPriceInCent(retailer.deliveryMinPriceInCent);
        cart.setFreeDeliveryMinPriceInCent(retailer.freeDeliveryMinPriceInCent);
        // A cart line is keyed by the retailer id combined with the copy id. Adding the same copy
        // again raises its count instead of creating a second line, so adding it three times
        // leaves one line with 3 copies.
        CopyCart existedCopyCart = RealmHelper.realm.where(CopyCart.class)
                .equalTo("id", copy.getRetailerId() + copy.getCopyId()).findFirst();
        if (existedCopyCart == null) {
            CopyCart copyCart = RealmHelper.realm.createObject(CopyCart.class, copy.getRetailerId() + copy.getCopyId());
            copyCart.setCopy(copy);
            copyCart.setCopies(1);
            cart.getCopyItems().add(copyCart);
        } else
            existedCopyCart.setCopies(existedCopyCart.getCopies() + 1);
        // The commit comes before startActivity, so the new or updated cart rows are written when
        // the order screen is opened.
        RealmHelper.realm.commitTransaction();

        Intent intent = new Intent(this, PrintOrder2Activity.class);
        intent.putExtra("retailerId", copy.getRetailerId());
        startActivity(intent);
    }

    /**
     * Fetches the copy by id while a loading dialog is shown. The reply replaces the copy field
     * and is bound to the views, and the dialog is dismissed on completion and on error alike.
     */
    private void loadCopy(String copyId) {
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
        copyService.getCopy(copyId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableObserver<Copy>() {

                    @Override
                    public void onNext(Copy copy) {
                        WenKuDetailActivity.this.copy = copy;
                        bindCopy();
                    }

                    @Override
                    public void onError(Throwable t) {
                        ErrorHandler.handle(WenKuDetailActivity.this, t);
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                    }
                });
    }

    private void bindCopy() {
        // samplePictures is read as a JSON array of image URLs. When it is null, the text "null"
        // or empty, the single samplePicture is used instead. If the array fails to parse, the
        // exception is swallowed and only the URLs read before the failure stay in the list.
        if (copy.getSamplePictures() == null || copy.getSamplePictures().toString().equals("null") || copy.getSamplePictures().equals("")) {
            sampleImages.add(copy.getSamplePicture().toString());
        } else {
            try {
                JSONArray jsonArray = new JSONArray(copy.getSamplePictures().toString());
                for (int i = 0; i < jsonArray.length(); i++) {
                    sampleImages.add(jsonArray.getString(i));
                }
            } catch (Exception ex) {
            }
        }

        // The order button gets its listener only here, so it does nothing until a copy has been
        // bound.
        findViewById(R.id.tv_instant_book).setOnClickListener(this);

        // With several images, the gallery gets a copy of the last image first and a copy of the
        // first image last, and only the real images between them are added with true. For images
        // a, b, c the pages are c, a, b, c, a, and setCurrentPage(1) opens on a before auto-play
        // starts. A single image is added alone, without auto-play.
        if (sampleImages.size() > 1) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage(sampleImages.get(sampleImages.size()-1), imageView, ImageLoaderHelper.displayOptions);
            gallery.addImage(imageView,false);
            for (int i = 0; i < sampleImages.size(); i++) {
                imageView = new ImageView(this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().displayImage(sampleImages.get(i), imageView, ImageLoaderHelper.displayOptions);
                gallery.addImage(imageView,true);
            }
            imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage(sampleImages.get(0), imageView, ImageLoaderHelper.displayOptions);
            gallery.addImage(imageView,false);
            gallery.setCurrentPage(1);
            gallery.startAutoPlay();
        } else {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage(sampleImages.get(0), imageView, ImageLoaderHelper.displayOptions);
            gallery.addImage(imageView,false);
        }

        nameView.setText(copy.getName());
        // The price is stored in cents and shown with two decimals: 1250 displays as ¥12.50.
        priceView.setText(String.format("¥%.2f", copy.getPriceInCent()/100.0));
        pageView.setText(copy.getPageNumber()+"");
        specView.setText(copy.getPaperSpecificationDescription());
        bindingView.setText(copy.getPaperBindingDescription());
        retailerView.setText(copy.getRetailerName());
        addressView.setText(copy.getRetailerAddress());
        phoneView.setText(copy.getRetailerTelephone());
        descriptionView.setText(copy.getDescription());

        collapsedTitleView.setText(copy.getName());
    }

    /**
     * Gets the copy's retailer under a loading dialog and passes it to addToCart, which needs its
     * fee values. The subscription is handed to the dialog through setDisposable, and the dialog
     * is dismissed on completion or error.
     */
    private void fetchRetailer() {
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
        loadingDialog.setDisposable(retailerService.getRetailer(copy.getRetailerId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableObserver<Retailer>() {
                    @Override
                    public void onNext(Retailer retailer) {
                        addToCart(retailer);
                    }

                    @Override
                    public void onError(Throwable t) {
                        ErrorHandler.handle(WenKuDetailActivity.this, t);
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                    }
                }));
    }

    public void initViews() {
        gallery = (ImageGallery) findViewById(R.id.iv_sample);
        // Width of the default display in pixels, used below as the header height.
        int width = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        // Setting the collapsing header's height to the screen width makes it square. The flags
        // make it scroll away until only the toolbar is left and snap to fully open or closed.
        AppBarLayout.LayoutParams lp = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, width);
        lp.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
                | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        toolbarLayout.setLayoutParams(lp);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        statusBarHeight = ScreenUtils.getStatusBarHeight(this);

        // Show the title only once the toolbar layout is collapsed
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Worked example: toolbar 56 + status bar 24 - layout 1080 = -1000. The title
                // shows while verticalOffset is at or below -1000 and hides above it.
                if (toolbar.getHeight() + statusBarHeight - toolbarLayout.getHeight() >= verticalOffset) {
                    collapsedTitleView.setVisibility(View.VISIBLE);

                }
                if (toolbar.getHeight() + statusBarHeight - toolbarLayout.getHeight() < verticalOffset) {
                    collapsedTitleView.setVisibility(View.GONE);
                }
            }
        });

        nameView = (TextView) findViewById(R.id.tv_name);
        priceView = (TextView) findViewById(R.id.tv_price);
        pageView = (TextView) findViewById(R.id.tv_page);
        bindingView = (TextView) findViewById(R.id.tv_binding);
        specView = (TextView) findViewById(R.id.tv_specification);
        retailerView = (TextView) findViewById(R.id.tv_retailer);
        addressView = (TextView) findViewById(R.id.tv_address);
        phoneView = (TextView) findViewById(R.id.tv_phone);
        descriptionView = (TextView) findViewById(R.id.tv_description);
        collapsedTitleView = (TextView) findViewById(R.id.tv_title);
        orderButton = (TextView) findViewById(R.id.tv_instant_book);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_instant_book:
                // When the stored user id equals the login_userid string resource, no order is
                // placed. A login prompt is shown and WXEntryActivity is opened instead.
                if (!user.userId.equals(getString(R.string.login_userid))) {
                    fetchRetailer();
                } else {
                    Toast.makeText(this, getString(R.string.login_prompt), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(this, WXEntryActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wen_ku_detail2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(0xffffff);
        toolbar.setBackgroundColor(0xffffff);

        // When the "copy" extra is missing, fromJson yields null and the copy is instead loaded by
        // id at the end of onCreate.
        copy = BaseRequest.gson.fromJson(getIntent().getStringExtra("copy"), Copy.class);

        // initViews must run before bindCopy, which writes to the views found there and adds
        // images to the gallery.
        initViews();

        if (retailerService == null)
            retailerService = BaseRequest.retrofit.create(RetailerService.class);
        if (copyService == null)
            copyService = BaseRequest.retrofit.create(CopyApi.class);

        // The user is read here because onClick dereferences it without a null check.
        user = UserPreferences.getObject(this, UserId.class);

        if (copy != null)
            bindCopy();
        else
            loadCopy(getIntent().getStringExtra("copyId"));
    }
}
