/*
 * Shows the printing items of one retailer's cart that carry an extra charge, adds that charge to
 * the order totals, then submits and pays the order. initViews reads the cart from Realm and the
 * item lists, selections and prices from Intent extras as JSON, and onCreate then loads the user,
 * the service and payHandler. Tapping submit calls createOrder under a loading dialog and deletes
 * the submitted cart items inside one Realm transaction. payOrder then either goes straight home
 * for a zero price or runs Alipay on a background thread, and payHandler reports the outcome and
 * returns to Navigation2Activity.
 */
package com.pelnolix.activitys.print;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.pelnolix.R;
import com.pelnolix.adapters.PrintingCartAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.FAQActivity;
import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.commonutils.alipay.PayResult;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.RetailerService;
import com.pelnolix.commonutils.models.AliPayRequest;
import com.pelnolix.commonutils.models.Cart;
import com.pelnolix.commonutils.models.CopyItem;
import com.pelnolix.commonutils.models.Order;
import com.pelnolix.commonutils.models.PrintingCart;
import com.pelnolix.commonutils.models.PrintingItem;
import com.pelnolix.commonutils.models.RetailerField;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.realm.RealmHelper;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FormatUtils;

import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExtraPriceActivity extends BaseActivity implements View.OnClickListener {

    private UserId userId;
    /**
     * One entry per printing item, in the same order as printingItems and as the cart's printing
     * items.
     */
    private List<Integer> extraPrices;
    private List<PrintingItem> printingItems;
    private List<CopyItem> copyItems;
    private RetailerField retailerField;
    private PrintingCartAdapter printingCartAdapter;
    private RetailerService retailerService;
    private RecyclerView recyclerView;
    private TextView realPayView, discountView;
    /**
     * One flag per cart copy item, by index; true marks an item that belongs to this order and is
     * deleted from the cart after submission.
     */
    private List<Boolean> copySelects;
    private List<Boolean> printingSelects;
    private Cart cart;
    /**
     * Built in onCreate; the PayTask thread posts its result string to it.
     */
    private Handler payHandler;

    private void payOrder(final Order order, final int price) {
        // A zero price needs no payment, so the flow goes straight home.
        if (price == 0) {
            openHome();
        } else {

            // price is actualPriceInCent, which initViews has already raised by the extra charge.
            retailerService.getOrderAlipayRequest(
                    userId.userId,
                    order.orderId,
                    userId.token,
                    price
            ).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            new DisposableObserver() {
                                // pay blocks until the payment flow returns, so it runs on its own
                                // thread and reports back through payHandler.
                                public void startPay(final AliPayRequest aliPayRequest) {
                                    Runnable rechargeRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            PayTask task = new PayTask(ExtraPriceActivity.this);
                                            String result = task.pay(aliPayRequest.alipayRequestString, true);
                                            Message msg = new Message();
                                            msg.obj = result;
                                            payHandler.sendMessage(msg);
                                        }
                                    };
                                    Thread thread = new Thread(rechargeRunnable);
                                    thread.start();
                                }

                                @Override
                                public void onComplete() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    ErrorHandler.handle(ExtraPriceActivity.this, e);
                                }

                                @Override
                                public void onNext(Object o) {
                                    startPay((AliPayRequest) o);
                                }
                            }
                    );
        }

    }

    private void submitOrder() {

        // The dialog holds the subscription returned by subscribeWith; the three order parts are
        // sent as JSON built with the shared gson.
        final LoadingDialogFragment dialog = LoadingDialogFragment.show(getSupportFragmentManager(), false);
        dialog.setDisposable(
                retailerService.createOrder(
                        userId.userId,
                        userId.token,
                        BaseRequest.gson.toJson(retailerField),
                        BaseRequest.gson.toJson(copyItems),
                        BaseRequest.gson.toJson(printingItems)
                ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .map(new io.reactivex.functions.Function<Order, Order>() {
                            // Removes the submitted items from the cart, and the cart itself once it is empty
                            @Override
                            public Order apply(Order order) {
                                // map comes after observeOn, so it runs on the main thread, and
                                // all deletions commit together in one transaction.
                                RealmHelper.realm.beginTransaction();

                                // Walks from the last index down so that deleting an item does not
                                // shift the indices of items not yet visited. Example: items A, B,
                                // C with flags true, false, true delete C, skip B and delete A,
                                // leaving only B.
                                int size = cart.getCopyItems().size() - 1;
                                while (size >= 0) {
                                    if (copySelects.get(size)) {
                                        cart.getCopyItems().get(size).deleteFromRealm();
                                    }
                                    size--;
                                }

                                size = cart.getPrintingItems().size() - 1;
                                while (size >= 0) {
                                    if (printingSelects.get(size)) {
                                        cart.getPrintingItems().get(size).deleteFromRealm();
                                    }
                                    size--;
                                }
                                Log.e("EXTRA_PRICE", cart.getCopyItems().size() + "/" + cart.getPrintingItems().size());
                                // The cart is removed only when both of its lists are empty, still
                                // inside the same transaction.
                                if (cart.getCopyItems().size() == 0 && cart.getPrintingItems().size() == 0) {
                                    cart.deleteFromRealm();
                                }
                                RealmHelper.realm.commitTransaction();

                                return order;
                            }
                        })
                        .subscribeWith(new DisposableObserver() {

                            public void onOrderCreated(Order order) {
                                // Payment starts before the toasts are shown, using the price that
                                // includes the extra charge.
                                payOrder(order, retailerField.actualPriceInCent);
                                Toast.makeText(ExtraPriceActivity.this, R.string.print_order_submit_success, Toast.LENGTH_SHORT).show();
                                Toast.makeText(ExtraPriceActivity.this, R.string.print_order_submit_hint, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onComplete() {
                                // The dialog closes on completion or on error, so it never stays
                                // open after the call ends.
                                dialog.dismiss();
                            }

                            @Override
                            public void onError(Throwable e) {
                                ErrorHandler.handle(ExtraPriceActivity.this, e);
                                dialog.dismiss();
                            }

                            @Override
                            public void onNext(Object o) {
                                // Each emitted value is cast to Order; this is the value returned
                                // unchanged by the map step.
                                onOrderCreated((Order) o);
                            }
                        })
        );

    }

    private void openHome() {
        Intent intent = new Intent(ExtraPriceActivity.this, Navigation2Activity.class);
        // If Navigation2Activity is already in the back stack, the activities above it are
        // finished and the existing instance receives the intent instead of a new one being
        // created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        Intent intent = getIntent();

        String retailerId = intent.getStringExtra("RETAILERID");
        // The cart is looked up by the RETAILERID extra; findFirst returns the first match or
        // null.
        cart = RealmHelper.realm.where(Cart.class).equalTo("retailerId", retailerId).findFirst();
        extraPrices = BaseRequest.gson.fromJson(
                intent.getStringExtra("EXTRAPRICELIST"),
                new com.google.gson.reflect.TypeToken<List<Integer>>() {
                }.getType()
        );
        retailerField = BaseRequest.gson.fromJson(intent.getStringExtra("RETAILERFIELD"), RetailerField.class);
        copyItems = BaseRequest.gson.fromJson(intent.getStringExtra("COPYITEM"),
                new com.google.gson.reflect.TypeToken<List<CopyItem>>() {
                }.getType());
        printingItems = BaseRequest.gson.fromJson(intent.getStringExtra("PRINTINGITEM"),
                new com.google.gson.reflect.TypeToken<List<PrintingItem>>() {
                }.getType());
        // Copies each extra price onto the printing item at the same index, so the JSON sent by
        // submitOrder carries it; extraPrices must be at least as long as printingItems.
        int size = printingItems.size();
        for (int i = 0; i < size; i++) {
            printingItems.get(i).extraPriceInCent = extraPrices.get(i);
        }
        copySelects = BaseRequest.gson.fromJson(intent.getStringExtra("COPYSELECT"),
                new com.google.gson.reflect.TypeToken<List<Boolean>>() {
                }.getType());
        printingSelects = BaseRequest.gson.fromJson(intent.getStringExtra("PRINTINGSELECT"),
                new com.google.gson.reflect.TypeToken<List<Boolean>>() {
                }.getType());

        // The total extra defaults to 0 and is added to both the actual and the total price, so
        // the shown discount does not change. Example: total 1000, actual 800 and extra 150 give
        // 1150 and 950, a discount of 200 in both cases.
        int extraPrice = intent.getIntExtra("EXTRAPRICE", 0);
        retailerField.extraPriceInCent = extraPrice;
        retailerField.actualPriceInCent += extraPrice;
        retailerField.totalPriceInCent += extraPrice;

        // Only the printing items that have an extra price are listed
        Iterator<PrintingCart> printingCarts = cart.getPrintingItems().iterator();
        Iterator<Integer> extraPriceIterator = extraPrices.iterator();
        List<PrintingCart> listedCarts = new ArrayList<>();
        List<Integer> listedExtraPrices = new ArrayList<>();
        while (extraPriceIterator.hasNext()) {
            Integer itemExtraPrice = extraPriceIterator.next();
            PrintingCart printingCart = printingCarts.next();
            if (itemExtraPrice != 0) {
                listedExtraPrices.add(itemExtraPrice);
                listedCarts.add(printingCart);
            }
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        printingCartAdapter = new PrintingCartAdapter(this);
        recyclerView.setAdapter(printingCartAdapter);
        printingCartAdapter.setPrintingCarts(listedCarts, listedExtraPrices);
        realPayView = (TextView) findViewById(R.id.tv_real_pay);
        discountView = (TextView) findViewById(R.id.tv_already_discount);
        // The paid amount shows the raised actual price, and the discount is the total minus the
        // actual.
        realPayView.setText(FormatUtils.formatPrice(retailerField.actualPriceInCent));
        discountView.setText(FormatUtils.formatPrice(retailerField.totalPriceInCent - retailerField.actualPriceInCent));

        findViewById(R.id.tv_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                submitOrder();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra_price);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();

        // Loaded after initViews; it is read only when submit is tapped.
        userId = UserPreferences.getObject(this, UserId.class);
        if (retailerService == null) {
            retailerService = BaseRequest.retrofit.create(RetailerService.class);
        }
        // Created in onCreate on the main thread; status "9000" shows success, "8000" confirming,
        // and anything else failure.
        payHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                PayResult payResult = new PayResult((String) msg.obj);
                payResult.parse();
                String resultStatus = payResult.getResultStatus();
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(ExtraPriceActivity.this, R.string.ali_pay_success, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.equals(resultStatus, "8000")) {
                    Toast.makeText(ExtraPriceActivity.this, R.string.ali_pay_confirming, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ExtraPriceActivity.this, R.string.ali_pay_fail, Toast.LENGTH_SHORT).show();
                }

                // Every pay result, whatever its status, ends by returning home.
                openHome();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_extra_price, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_qa) {
            Intent intent = new Intent(this, FAQActivity.class);
            // The LABELPATH extra tells FAQActivity which label to show.
            intent.putExtra("LABELPATH", "printingItemExtraCost");
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
