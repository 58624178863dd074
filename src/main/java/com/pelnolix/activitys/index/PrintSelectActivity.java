/*
 * Shows one retailer's storefront, where the user picks files to print and copy products and keeps
 * them in a Realm-stored Cart whose key is the retailer id. onCreate parses the retailer from the
 * "retailer" intent extra and builds the views. initViews finds or creates the cart, then
 * loadPrices fetches prices and printing specifications. A handler loop redraws the total price
 * and item badge every 100 ms from the cart. Selection fragments call onCopySelected and
 * onFileSelected, which write cart items inside Realm transactions and fly an icon toward the
 * bottom logo. The fetched price lives both in retailerPrice and as JSON on the cart, and only the
 * JSON copy feeds the total.
 */
package com.pelnolix.activitys.index;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.adapters.PrintSelectPagerAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.print.PrintOrder2Activity;
import com.pelnolix.activitys.print.RetailerDetailActivity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.RetailerService;
import com.pelnolix.commonutils.models.Cart;
import com.pelnolix.commonutils.models.Copy;
import com.pelnolix.commonutils.models.CopyCart;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.PrintingCart;
import com.pelnolix.commonutils.models.PrintingSpecification;
import com.pelnolix.commonutils.models.Retailer;
import com.pelnolix.commonutils.models.RetailerPriceNew;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.realm.RealmHelper;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.ShoppingCartFragment;
import com.pelnolix.fragments.SpecificationFragment;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.fragments.FileSelectBaseFragment;
import com.pelnolix.fragments.PrintSelectWenkuFragment;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.helpers.OssUploader;
import com.pelnolix.helpers.UriPathUtils;
import com.pelnolix.views.PrintPrintingView;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.Observable;
import io.realm.RealmList;

import java.util.List;
import java.util.UUID;

/**
 * Serves as the click listener for the bottom bar, pay button, retailer icon and enterprise
 * button. It receives selections from file-select fragments and hands the retailer to
 * PrintSelectWenkuFragment through getRetailer.
 */
public class PrintSelectActivity extends BaseActivity implements View.OnClickListener, FileSelectBaseFragment.OnFileSelectListener, PrintSelectWenkuFragment.RetailerProvider {
    private ImageView iconView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private LinearLayout bottomLayout;

    /**
     * Parsed from the intent in onCreate before initViews runs; nearly every method reads it
     * without a null check.
     */
    private Retailer retailer;
    private UserId userId;
    /**
     * Managed Realm object, so it can turn invalid if deleted; this is why the isValid checks
     * exist and why onResume calls initCart again.
     */
    private Cart cart;
    private PrintSelectPagerAdapter pagerAdapter;
    private TextView priceView;
    private TextView payView;
    private TextView cartCountView;
    private ImageView bottomLogoView;
    private TextView broadcastView, retailerInfoView, addressView, freePayView;
    private TextView enterpriseView;
    private ShoppingCartFragment shoppingCartFragment;
    private RetailerService apiService = null;
    /**
     * Null until a price request emits; onFileSelected refuses to add files while it is null or
     * lacks a first binding, specification and paper.
     */
    private RetailerPriceNew retailerPrice;
    /**
     * Filled by loadPrices and passed to SpecificationFragment; it is still null if a file is
     * picked before that response arrives.
     */
    private List<PrintingSpecification> printingSpecifications;
    /**
     * Drives the 100 ms refresh loop started in onCreate; onDestroy clears its callbacks before
     * nulling it.
     */
    private Handler handler = null;

    /**
     * Overlays the icon on the root content view, centres it on source, then animates it to the
     * centre of dest in 200 ms and removes it when the animation ends. Each call adds its own
     * view, so rapid taps run several icons at once.
     */
    private void flyToCart(View source, View dest, final ImageView image) {
        int[] sourceLocation = new int[2];
        int[] destLocation = new int[2];
        source.getLocationOnScreen(sourceLocation);
        dest.getLocationOnScreen(destLocation);
        final int ICON_SIZE = 50;
        image.setLayoutParams(new LinearLayout.LayoutParams(ICON_SIZE, ICON_SIZE));
        final ViewGroup container = (ViewGroup) findViewById(android.R.id.content);
        container.addView(image);
        int[] containerLocation = new int[2];
        container.getLocationInWindow(containerLocation);
        // Centre of source minus the container offset minus half the 50-pixel icon: a source at
        // screen x 300, 100 wide, in a container at x 0 gives 300 + 50 - 0 - 25 = 325.
        image.setX(sourceLocation[0] + source.getWidth() / 2 - containerLocation[0] - ICON_SIZE / 2);
        image.setY(sourceLocation[1] + source.getHeight() / 2 - containerLocation[1] - ICON_SIZE / 2);
        image.animate()
                .translationX(destLocation[0] - containerLocation[0] + dest.getWidth() / 2 - ICON_SIZE / 2)
                .translationY(destLocation[1] - containerLocation[1] + dest.getHeight() / 2 - ICON_SIZE / 2)
                .setDuration(200)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Removing the view here keeps finished icons from piling up in the
                        // content view.
                        container.removeView(image);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }

    /**
     * Re-fetches prices with the given business flag. On each emitted price it marks the cart as
     * business and stores the price JSON in one transaction. On completion it switches the screen
     * to the business theme; the loading dialog closes on both completion and error.
     */
    private void loadRetailerPrice(boolean isBusiness) {
        final LoadingDialogFragment dialogFragment = LoadingDialogFragment.show(getSupportFragmentManager());
        apiService.getRetailerPrice(retailer.retailerId, isBusiness, userId.userId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<RetailerPriceNew>() {
                    @Override
                    public void onComplete() {
                        applyBusinessTheme();
                        dialogFragment.dismiss();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        ErrorHandler.handle(PrintSelectActivity.this, throwable);
                        dialogFragment.dismiss();
                    }

                    @Override
                    public void onNext(RetailerPriceNew retailerPriceNew) {
                        // A null cart skips persistence, but the field still takes the new price,
                        // so retailerPrice and the cart JSON can then disagree.
                        if (cart != null) {
                            RealmHelper.realm.beginTransaction();
                            cart.setIsBusiness(true);
                            cart.setRetailerPrice(BaseRequest.gson.toJson(retailerPriceNew));
                            RealmHelper.realm.commitTransaction();
                        }
                        retailerPrice = retailerPriceNew;
                    }
                });
    }

    /**
     * Requests read and write external storage together; the answer is not examined in this class.
     */
    private void requestStoragePermission() {
        String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 9);
    }

    /**
     * Runs the price and specification requests in parallel on io threads. Their results can
     * arrive in either order, so onNext tells them apart by type. Merge ends at the first error,
     * so one failure dismisses the dialog and drops the other result. It reads cart.getIsBusiness,
     * so it needs initViews to have set cart, and a saved business cart reloads business prices.
     */
    private void loadPrices() {
        final LoadingDialogFragment dialogFragment = LoadingDialogFragment.show(getSupportFragmentManager());

        Observable.merge(
                apiService.getRetailerPrice(retailer.retailerId, cart.getIsBusiness(), userId.userId)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io()),
                apiService.getPrintingSpecifications()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Object>() {
                    @Override
                    public void onComplete() {
                        dialogFragment.dismiss();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        ErrorHandler.handle(PrintSelectActivity.this, throwable);
                        dialogFragment.dismiss();
                    }

                    @Override
                    public void onNext(Object t) {
                        if (t instanceof RetailerPriceNew) {
                            retailerPrice = (RetailerPriceNew) t;
                            // Writing the JSON to the cart matters because calcTotalPrice prices
                            // printing items from the cart copy, not from the field.
                            RealmHelper.realm.beginTransaction();
                            cart.setRetailerPrice(BaseRequest.gson.toJson(t));
                            RealmHelper.realm.commitTransaction();
                        } else if (t instanceof List) {
                            // The only List among the merged sources comes from
                            // getPrintingSpecifications, which is what makes this unchecked cast
                            // hold.
                            printingSpecifications = (List<PrintingSpecification>) t;
                        }
                    }
                });
    }

    /**
     * Creates a cart keyed by the retailer id only when none is held or the held one was deleted.
     * It copies the delivery and urgent fees, guard-free flag and price JSON from the retailer, so
     * later screens can read them from the cart. The lookup in initViews must run first: Realm's
     * createObject throws if a cart with that key already exists.
     */
    private void initCart() {
        if (cart == null || !cart.isValid()) {
            RealmHelper.realm.beginTransaction();
            cart = RealmHelper.realm.createObject(Cart.class, retailer.retailerId);
            cart.setRetailerName(retailer.retailerName);
            cart.setPrintingItems(new RealmList<PrintingCart>());
            cart.setCopyItems(new RealmList<CopyCart>());
            cart.setDeliveryFeeInCent(retailer.deliveryFeeInCent);
            cart.setDeliveryMinPriceInCent(retailer.deliveryMinPriceInCent);
            cart.setFreeDeliveryMinPriceInCent(retailer.freeDeliveryMinPriceInCent);
            cart.setIsRetailerDelivery(false);
            cart.setIsBusiness(false);
            cart.setGuardFree(retailer.isGuardFree);
            // On first creation from initViews no price has loaded yet, so this stores whatever
            // retailerPrice holds then; loadPrices overwrites it once the price arrives.
            cart.setRetailerPrice(BaseRequest.gson.toJson(retailerPrice));
            cart.setUrgentFeeInCent(retailer.urgentFeeInCent);
            RealmHelper.realm.commitTransaction();
        }
    }

    /**
     * Returns the cart total in cents: printing items are priced by
     * PrintPrintingView.calculatePriceInCent with the cart's stored price, and each copy item adds
     * copies times unit price. For example, 2 copies of a 150-cent item add 300. A missing or
     * deleted cart gives 0. The price JSON is parsed on every call, which is every 100 ms while
     * printing items exist.
     */
    private int calcTotalPrice() {
        int totalPrice = 0;
        if (cart == null || !cart.isValid()) return totalPrice;
        int printingCount = cart.getPrintingItems().size();
        if (printingCount != 0) {
            RetailerPriceNew priceNew = BaseRequest.gson.fromJson(cart.getRetailerPrice(), RetailerPriceNew.class);

            for (int i = 0; i < printingCount; i++) {
                PrintingCart printingCart = cart.getPrintingItems().get(i);
                totalPrice += PrintPrintingView.calculatePriceInCent(printingCart, priceNew, printingCart.getPageCount());
            }
        }

        int copyCount = cart.getCopyItems().size();
        if (copyCount != 0) {
            for (int i = 0; i < copyCount; i++) {
                CopyCart copyCart = cart.getCopyItems().get(i);
                int count = copyCart.getCopies();
                totalPrice += count * copyCart.getCopy().getPriceInCent();
            }
        }
        return totalPrice;
    }

    /**
     * Counts copies rather than entries: one file set to 3 copies plus two copy items at 1 each
     * gives 5. A missing or deleted cart gives 0.
     */
    private int countItems() {
        int count = 0;
        if (cart == null || !cart.isValid()) return count;
        int printingCount = cart.getPrintingItems().size();
        for (int i = 0; i < printingCount; i++) {
            count += cart.getPrintingItems().get(i).getCopies();
        }
        int copyCount = cart.getCopyItems().size();
        for (int i = 0; i < copyCount; i++) {
            count += cart.getCopyItems().get(i).getCopies();
        }
        return count;
    }

    /**
     * Hiding the enterprise button stops business mode being requested again. The status bar
     * colour call is limited to Lollipop and later, where Window.setStatusBarColor exists.
     */
    private void applyBusinessTheme() {
        enterpriseView.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.old_gold));
        }
        toolbar.setBackgroundColor(getResources().getColor(R.color.old_gold));
        findViewById(R.id.ll_retailer_info).setBackgroundColor(getResources().getColor(R.color.old_gold));
        findViewById(R.id.ll_retailer_info_show).setBackgroundColor(getResources().getColor(R.color.vegas_gold));
    }

    /**
     * Stores or updates the copy, then finds its CopyCart by the key built from the retailer id
     * plus the copy id. A first tap creates the entry with one copy and adds it to this cart;
     * later taps only raise its count. Everything happens in one transaction.
     */
    @Override
    public void onCopySelected(View source, Copy copy) {
        RealmHelper.realm.beginTransaction();
        // The managed copy returned here must be the one linked from CopyCart; the incoming copy
        // is not managed by Realm.
        Copy managedCopy = RealmHelper.realm.copyToRealmOrUpdate(copy);
        CopyCart copyCart = RealmHelper.realm.where(CopyCart.class).equalTo("id", managedCopy.getRetailerId() + managedCopy.getCopyId()).findFirst();
        if (copyCart == null) {
            copyCart = RealmHelper.realm.createObject(CopyCart.class, managedCopy.getRetailerId() + managedCopy.getCopyId());
            copyCart.setCopy(managedCopy);
            copyCart.setCopies(1);
            cart.getCopyItems().add(copyCart);
        } else {
            copyCart.setCopies(copyCart.getCopies() + 1);
        }
        RealmHelper.realm.commitTransaction();

        ImageView icon = new ImageView(this);
        icon.setAdjustViewBounds(true);
        // The thumbnail loads asynchronously, so the flying icon can start blank and fill in
        // mid-flight.
        ImageLoader.getInstance().displayImage(managedCopy.getThumbnail(), icon);
        flyToCart(source, bottomLogoView, icon);
    }

    /**
     * Builds an unmanaged print item that defaults to the first binding, first printing type,
     * first specification and first paper of the current price. SpecificationFragment lets the
     * user edit it. Only when that fragment is dismissed is the item given an id, saved and
     * appended to the cart.
     */
    @Override
    public void onFileSelected(final View source, final File file) {
        // Each index 0 used below must exist, hence this chain of empty checks. It runs left to
        // right, so a null retailerPrice stops the chain before any field is read.
        if (retailerPrice == null || retailerPrice.paperBindingPrices.size() == 0 ||
                retailerPrice.paperSpecificationPrices.size() == 0 ||
                retailerPrice.paperSpecificationPrices.get(0).content.size() == 0 ||
                retailerPrice.paperSpecificationPrices.get(0).content.get(0).content.size() == 0) {
            Toast.makeText(this, R.string.print_select_no_suitable_printing_specification, Toast.LENGTH_SHORT).show();
            return;
        }

        final PrintingCart printingCart = new PrintingCart();
        printingCart.setFile(file);
        printingCart.setCopies(1);
        printingCart.setStartPageNumber(1);
        // The default range covers the whole file, from page 1 to its page count.
        printingCart.setEndPageNumber(file.getPageNumber());
        printingCart.setPaperBindingId(retailerPrice.paperBindingPrices.get(0).paperBindingId);
        printingCart.setPrintingType(retailerPrice.paperSpecificationPrices.get(0).printingType);
        printingCart.setPaperSpecificationId(retailerPrice.paperSpecificationPrices.get(0).content.get(0).paperSpecificationId);
        printingCart.setPaperId(retailerPrice.paperSpecificationPrices.get(0).content.get(0).content.get(0).paperId);
        printingCart.setIsDoubleSided(false);
        printingCart.setPrintingSpecificationId(1);
        printingCart.setPageCount(1);

        SpecificationFragment fragment = new SpecificationFragment();
        fragment.setData(printingCart, retailerPrice, printingSpecifications);
        fragment.show(getSupportFragmentManager());
        // This listener has no cancel branch: any dismissal adds the item to the cart.
        fragment.setDismissListener(new SpecificationFragment.DismissListener() {
            @Override
            public void onDismiss() {
                RealmHelper.realm.beginTransaction();
                // A fresh UUID on each dismissal means the same file picked twice becomes two
                // separate cart entries.
                printingCart.setId(UUID.randomUUID().toString());
                RealmHelper.realm.copyToRealmOrUpdate(printingCart);
                cart.getPrintingItems().add(printingCart);
                RealmHelper.realm.commitTransaction();

                ImageView icon = new ImageView(PrintSelectActivity.this);
                icon.setAdjustViewBounds(true);
                UriPathUtils.setFileIcon(file.getFileType(), icon);
                flyToCart(source, bottomLogoView, icon);
            }
        });
    }

    /**
     * Needs retailer set first. The cart lookup and initCart must come before the business-theme
     * check and before shoppingCartFragment receives the cart.
     */
    public void initViews() {
        iconView = (ImageView) findViewById(R.id.iv_icon);
        bottomLogoView = (ImageView) findViewById(R.id.iv_bottom_logo);
        addressView = (TextView) findViewById(R.id.tv_address);
        freePayView = (TextView) findViewById(R.id.tv_free_pay);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        priceView = (TextView) findViewById(R.id.tv_price);
        payView = (TextView) findViewById(R.id.tv_pay);
        cartCountView = (TextView) findViewById(R.id.tv_cart_count);
        enterpriseView = (TextView) findViewById(R.id.tv_enterprise);
        broadcastView = (TextView) findViewById(R.id.tv_broadcast);

        bottomLayout.setOnClickListener(this);
        payView.setOnClickListener(this);
        iconView.setOnClickListener(this);
        enterpriseView.setOnClickListener(this);

        // Guard-free takes priority. Otherwise a deliverable retailer shows its delivery fee and
        // the minimum order for free delivery, and a retailer that does not deliver shows a fixed
        // message.
        if (!retailer.isGuardFree) {
            if (retailer.isDeliverable) {
                freePayView.setText(getString(R.string.print_select_free_pay0)
                        + FormatUtils.formatAmount(retailer.deliveryFeeInCent)
                        + getString(R.string.print_select_paid_unit) + " "
                        + getString(R.string.print_select_free_pay1)
                        + FormatUtils.formatAmount(retailer.freeDeliveryMinPriceInCent)
                        + getString(R.string.print_select_free_pay2));
            } else {
                freePayView.setText(R.string.print_select_not_support_delivery);
            }
        } else {
            freePayView.setText(R.string.print_select_guard_free);
        }
        freePayView.setSelected(true);

        ImageLoader.getInstance().displayImage(retailer.thumbnail, iconView, ImageLoaderHelper.displayOptions);
        addressView.setText(retailer.retailerAddress);
        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map screen opens only when both coordinates are present; otherwise the tap
                // does nothing.
                if (retailer.latitude == null || retailer.longitude == null) return;
                Intent intent = new Intent(getBaseContext(), PrintMapActivity.class);
                intent.putExtra("Lat", retailer.latitude);
                intent.putExtra("Lon", retailer.longitude);
                intent.putExtra("Name", retailer.retailerName);
                intent.putExtra("Portrait", retailer.retailerPortrait);
                intent.putExtra("Address", retailer.retailerAddress);
                startActivity(intent);
            }
        });

        toolbar.setBackgroundColor(getResources().getColor(R.color.sky_blue));
        // Keeps two pages on each side alive, so tab fragments are not rebuilt when the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new PrintSelectPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        cart = RealmHelper.realm.where(Cart.class).equalTo("retailerId", retailer.retailerId).findFirst();
        initCart();

        if (!retailer.isDirectSale) {
            enterpriseView.setVisibility(View.GONE);
        }

        // Restores the gold theme for a cart saved earlier in business mode.
        if (cart.getIsBusiness()) {
            applyBusinessTheme();
        }

        // The fragment comes from the layout and shares the same managed cart, so its edits show
        // up in the refresh loop.
        shoppingCartFragment = (ShoppingCartFragment) getSupportFragmentManager().findFragmentById(R.id.shoppingCartFragment);
        shoppingCartFragment.setCart(cart);

        // Place the cart count badge over the top-right corner of the bottom logo
        bottomLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posting to bottomLayout delays this until after layout, when the views have real
                // widths and heights instead of 0.
                View view = findViewById(android.R.id.content);
                int contentLocation[] = new int[2];
                view.getLocationOnScreen(contentLocation);
                int logoLocation[] = new int[2];
                bottomLogoView.getLocationOnScreen(logoLocation);
                // Places the badge's centre on the logo's right edge: a logo at x 40, 60 wide,
                // with a 20-wide badge gives 40 + 60 - 10 = 90.
                cartCountView.setX(logoLocation[0] + bottomLogoView.getWidth() - cartCountView.getWidth() / 2);
                cartCountView.setY(logoLocation[1] - contentLocation[1] - cartCountView.getHeight() / 2);
            }
        });

        broadcastView.setText(retailer.retailerIntroduction != null ? retailer.retailerIntroduction : getString(R.string.print_select_notification));
        findViewById(R.id.ll_retailer_info_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), RetailerDetailActivity.class);
                intent.putExtra("retailer", BaseRequest.gson.toJson(retailer));
                startActivity(intent);
            }
        });
        retailerInfoView = (TextView) findViewById(R.id.tv_retailer_info);
        // setFlags replaces every paint flag, so anti-aliasing has to be turned back on
        // afterwards.
        retailerInfoView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        retailerInfoView.getPaint().setAntiAlias(true);

        // A closed retailer only relabels the pay button here; onClick ignores pay taps while
        // isOpen is false.
        if (!retailer.isOpen) {
            payView.setText(R.string.print_order_close);
            payView.setBackgroundColor(getResources().getColor(R.color.tab_release));
        }
    }

    /**
     * Supplies the retailer to PrintSelectWenkuFragment; it is null if called before onCreate
     * parses it.
     */
    @Override
    public Retailer getRetailer() {
        return retailer;
    }

    /**
     * Handles only request code 100 with RESULT_OK. The picked URI is resolved to a path and
     * uploaded with a progress dialog. Each JSON string the upload emits becomes a File added to
     * the pager, and the completion toast follows. An unresolvable path shows the upload error
     * toast without uploading.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            String filePath = UriPathUtils.getFilePath(this, data.getData());
            if (filePath != null) {
                OssUploader.uploadFileWithDialog(filePath, 0, this, userId).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new DisposableObserver<String>() {
                            @Override
                            public void onComplete() {
                                Toast.makeText(PrintSelectActivity.this,
                                        getString(R.string.yinpan_finish_upload),
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(Throwable t) {
                                ErrorHandler.handle(PrintSelectActivity.this, t);
                                Log.e("PrintSelectActivity", String.valueOf(t.getMessage()));
                            }

                            @Override
                            public void onNext(String t) {
                                File file = BaseRequest.gson.fromJson(t, File.class);
                                pagerAdapter.addFile(file);
                            }
                        });
            } else {
                Toast.makeText(this, R.string.yinpan_error_upload, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Back closes the open layer first: the cart panel, then the specification fragment found by
     * its "specification" tag, and only then the activity.
     */
    @Override
    public void onBackPressed() {
        if (shoppingCartFragment.isShowing()) {
            shoppingCartFragment.hide();
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("specification");
            if (fragment != null) {
                ((SpecificationFragment) fragment).dismiss();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The bottom bar toggles the cart panel. Pay opens the order screen with the retailer id, but
     * only for an open retailer with a non-empty cart. The icon opens retailer details with the
     * retailer as JSON. The enterprise button fetches business prices.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_bottom:
                if (shoppingCartFragment.isShowing()) shoppingCartFragment.hide();
                else shoppingCartFragment.show();
                break;
            case R.id.tv_pay:
                if (retailer.isOpen) {
                    // The null check comes first, so size is never read on a missing cart; an
                    // empty cart shows a toast instead of opening the order screen.
                    if (cart == null || cart.getPrintingItems().size() + cart.getCopyItems().size() == 0) {
                        Toast.makeText(this, R.string.print_select_cart_null, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(this, PrintOrder2Activity.class);
                        intent.putExtra("retailerId", retailer.retailerId);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.iv_icon:
                Intent intent = new Intent(this, RetailerDetailActivity.class);
                intent.putExtra("retailer", BaseRequest.gson.toJson(retailer));
                startActivity(intent);
                break;
            case R.id.tv_enterprise:
                loadRetailerPrice(true);
                break;
        }
    }

    /**
     * The order matters. The layout is set before toolbar and title use. The retailer is parsed
     * before setTitle and initViews, which creates the cart. apiService is created before
     * loadPrices uses it. The storage permission request does not block setup.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {   //判断是否有权限
                requestStoragePermission();  //请求权限方法
            }
        }
        setContentView(R.layout.activity_print_select);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tintToolbarIcons(getResources().getColor(R.color.white));
        // A missing or malformed extra leaves retailer unusable, and the next line reads it
        // without a check.
        retailer = BaseRequest.gson.fromJson(getIntent().getStringExtra("retailer"), Retailer.class);
        setTitle(retailer.retailerName);
        titleView.setTextColor(getResources().getColor(R.color.white));
        initViews();
        userId = UserPreferences.getObject(this, UserId.class);

        if (apiService == null) {
            apiService = BaseRequest.retrofit.create(RetailerService.class);
        }

        // Refresh the total price and cart badge every 100 ms
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                priceView.setText(FormatUtils.formatPrice(calcTotalPrice()));
                // Hides the badge for a missing, deleted or empty cart; otherwise it shows the
                // copy total from countItems.
                if (cart == null || !cart.isValid() || cart.getCopyItems().size() + cart.getPrintingItems().size() == 0) {
                    cartCountView.setVisibility(View.INVISIBLE);
                } else {
                    cartCountView.setVisibility(View.VISIBLE);
                    cartCountView.setText("" + countItems());
                }
                // The runnable reposts itself, so the loop runs until onDestroy removes all
                // callbacks.
                handler.postDelayed(this, 100);
            }
        }, 100);
        loadPrices();
    }

    /**
     * Stops the refresh loop first so it cannot touch the cart after it is deleted. An empty cart
     * is removed so it does not persist; a cart with items is kept for the next visit to this
     * retailer.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (cart.isValid() && cart.getCopyItems().size() + cart.getPrintingItems().size() == 0) {
            RealmHelper.realm.beginTransaction();
            cart.deleteFromRealm();
            RealmHelper.realm.commitTransaction();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Recreates the cart if it was deleted while this activity was in the background, so the
     * refresh loop and selection callbacks again have a valid cart to write to.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initCart();
    }
}
