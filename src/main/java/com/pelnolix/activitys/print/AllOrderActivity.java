/*
 * Lists the user's orders in a tabbed pager and pays a chosen order through the Alipay SDK.
 * onCreate loads the stored user and finishes at once if there is none, then builds the pager and
 * tabs, starts a one-second refresh loop and creates the Retrofit services. When a page reports an
 * order through onOrder, the payment request string is fetched on the io scheduler. PayTask then
 * runs on a new background thread, and its raw result travels as a Message to payHandler on the
 * main thread, which shows a toast and reloads the pages on success. onDestroy stops the refresh
 * loop.
 */
package com.pelnolix.activitys.print;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.pelnolix.R;
import com.pelnolix.adapters.OrderPagerAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.alipay.PayResult;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.OrderApi;
import com.pelnolix.commonutils.internetrequest.api.RetailerService;
import com.pelnolix.commonutils.models.AliPayRequest;
import com.pelnolix.commonutils.models.TotalOrder;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.listeners.OrderListener;

import io.reactivex.observers.DisposableObserver;

public class AllOrderActivity extends BaseActivity implements OrderListener {
    /**
     * Set in initViews and then used by the page listener, the toolbar double click, the refresh
     * loop, payHandler and onNewIntent, so none of these may run before onCreate has built the
     * views.
     */
    OrderPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private RetailerService retailerService = null;
    private OrderApi orderApi = null;
    /**
     * Loaded from UserPreferences in onCreate; onOrder reads its userId and token without a null
     * check, which holds because onCreate finishes the activity when no user is stored.
     */
    private UserId user = null;
    /**
     * Non-null only while the refresh loop is scheduled; onDestroy clears it.
     */
    private Handler refreshHandler = null;


    @Override
    public void onOrder(TotalOrder totalOrder) {
        // The request is chosen by the first non-null id, checked in the order orderId,
        // goodOrderId, scanningOrderId; when all three are null nothing is requested and no
        // payment starts.
        if (totalOrder.orderId != null) {
            // Runs the network call on the io scheduler and delivers on the main thread, so onNext
            // and onError may touch the UI directly.
            retailerService.getOrderAlipayRequest(
                    user.userId,
                    totalOrder.orderId,
                    user.token,
                    totalOrder.actualPriceInCent
            ).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver() {

                        // PayTask.pay blocks until the payment flow returns, so it runs on a new
                        // Thread instead of the main thread, and the result string goes back
                        // through payHandler.
                        public void startPay(final AliPayRequest s) {
                            Runnable payRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    PayTask task = new PayTask(AllOrderActivity.this);
                                    String result = task.pay(s.alipayRequestString, true);
                                    // The result string rides in obj; payHandler casts it back to
                                    // String before parsing.
                                    Message msg = new Message();
                                    msg.obj = result;
                                    payHandler.sendMessage(msg);
                                }
                            };

                            Thread thread = new Thread(payRunnable);
                            thread.start();
                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the error goes to ErrorHandler with this activity as
                            // context, and no payment is started.
                            ErrorHandler.handle(AllOrderActivity.this, e);
                        }

                        @Override
                        public void onNext(Object o) {
                            // Each emitted value is cast to AliPayRequest; any other type would
                            // throw ClassCastException here.
                            startPay((AliPayRequest) o);
                        }
                    });
        } else if (totalOrder.goodOrderId != null) {
            // Same flow as the orderId branch, but through OrderApi with goodOrderId and a
            // trailing argument of 2.
            orderApi.getAlipayRequest(
                    user.userId,
                    totalOrder.goodOrderId,
                    user.token,
                    totalOrder.actualPriceInCent,
                    2
            ).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver() {

                        public void startPay(final AliPayRequest s) {
                            Runnable payRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    PayTask task = new PayTask(AllOrderActivity.this);
                                    String result = task.pay(s.alipayRequestString, true);
                                    Message msg = new Message();
                                    msg.obj = result;
                                    payHandler.sendMessage(msg);
                                }
                            };

                            Thread thread = new Thread(payRunnable);
                            thread.start();

                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            ErrorHandler.handle(AllOrderActivity.this, e);
                        }

                        @Override
                        public void onNext(Object o) {
                            startPay((AliPayRequest) o);
                        }
                    });

        } else if (totalOrder.scanningOrderId != null) {
            // Same flow through OrderApi with scanningOrderId and a trailing argument of 7.
            orderApi.getAlipayRequest(
                    user.userId,
                    totalOrder.scanningOrderId,
                    user.token,
                    totalOrder.actualPriceInCent,
                    7
            ).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver() {

                        public void startPay(final AliPayRequest s) {
                            Runnable payRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    PayTask task = new PayTask(AllOrderActivity.this);
                                    String result = task.pay(s.alipayRequestString, true);
                                    Message msg = new Message();
                                    msg.obj = result;
                                    payHandler.sendMessage(msg);
                                }
                            };

                            Thread thread = new Thread(payRunnable);
                            thread.start();

                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            ErrorHandler.handle(AllOrderActivity.this, e);
                        }

                        @Override
                        public void onNext(Object o) {
                            startPay((AliPayRequest) o);
                        }
                    });
        }

    }

    public void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Keeps up to three pages on each side of the current one retained, so switching tabs does
        // not recreate their fragments.
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter = new OrderPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The title follows the position of every scroll callback, while onPageSelected
                // leaves it alone.
                setTitle(pagerAdapter.getPageTitle(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Builds the tabs from the adapter's page titles and keeps tab selection and pager
        // position in step.
        tabLayout.setupWithViewPager(viewPager);

        // Two clicks on the toolbar within 200 ms act on the fragment of the current page
        toolbar.setOnClickListener(new View.OnClickListener() {
            // Starts at 0, so the first click never counts as a double click.
            public long lastClickTime = 0;

            public void onClick(View v) {
                long clickTime = System.currentTimeMillis();
                // Example: clicks at 1000 ms and 1150 ms differ by 150, below 200, so the current
                // page scrolls to the top; a third click at 1300 ms fires again because the time
                // is updated on every click.
                if (clickTime - lastClickTime < 200) {
                    pagerAdapter.getFragment(viewPager.getCurrentItem()).scrollToTop();
                }
                lastClickTime = clickTime;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_order);

        // user is null on every fresh creation because the field starts as null, so the stored
        // user is always read here.
        if (user == null) {
            user = UserPreferences.getObject(this, UserId.class);
            // With no stored user, or a userId equal to the login_userid string resource, the
            // activity finishes, and the return skips setting up the views, the refresh loop and
            // the services.
            if (user == null || user.userId.equals(this.getString(R.string.login_userid))) {
                finish();
                return;
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();

        // Refreshes the pages once a second until the activity is destroyed
        if (refreshHandler == null) {
            refreshHandler = new Handler();
            // The first refresh runs on the next pass of the main looper; each run schedules
            // itself again 1000 ms later, so the loop lasts until onDestroy removes it.
            refreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    pagerAdapter.refreshFragments();
                    refreshHandler.postDelayed(this, 1000);
                }
            });
        }

        if (retailerService == null) {
            // Both services are created only after initViews, but onOrder needs them only once a
            // page reports an order.
            retailerService = BaseRequest.retrofit.create(RetailerService.class);
        }

        if (orderApi == null) {
            orderApi = BaseRequest.retrofit.create(OrderApi.class);
        }
    }

    @Override
    protected void onDestroy() {
        if (refreshHandler != null) {
            // Passing null removes every pending callback and message, which drops the next
            // scheduled refresh and ends the loop.
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = null;
        }
        super.onDestroy();
    }


    /**
     * Handles the pay result on the thread that built the activity: status "9000" shows the
     * success toast and reloads the pages, "8000" shows the confirming toast, and any other
     * status, including none, shows the failure toast.
     */
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PayResult payResult = new PayResult((String) msg.obj);
            // parse() must run before getResultStatus, since the status is read from the parsed
            // result.
            payResult.parse();
            String resultStatus = payResult.getResultStatus();
            if (TextUtils.equals(resultStatus, "9000")) {
                Toast.makeText(AllOrderActivity.this, getString(R.string.ali_pay_success), Toast.LENGTH_SHORT).show();
                pagerAdapter.reloadFragments();
            } else if (TextUtils.equals(resultStatus, "8000")) {
                Toast.makeText(AllOrderActivity.this, getString(R.string.ali_pay_confirming), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AllOrderActivity.this, getString(R.string.ali_pay_fail), Toast.LENGTH_SHORT).show();
            }

        }
    };


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the running activity receives a new intent, the pages are reloaded in place instead
        // of the activity being recreated.
        pagerAdapter.reloadFragments();
    }
}
