/*
 * Shows one good, lets the buyer cover part of its price from their account balance, submits a
 * one-item order and, when something is still owed, pays the rest with Alipay. onCreate parses the
 * good from the "good" intent extra, builds the views, creates payHandler, starts a repeating
 * price refresh on it and loads the balance. The balance sets the discount limit and fills in the
 * discount input. Submitting reads the discount through parseDiscountInCent and creates the order.
 * startPayment then either opens navigation at once or fetches a payment request and pays on a
 * background thread, whose result comes back through payHandler.
 */
package com.pelnolix.activitys.good;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.commonutils.alipay.PayResult;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.OrderApi;
import com.pelnolix.commonutils.internetrequest.api.UserApi;
import com.pelnolix.commonutils.models.AliPayRequest;
import com.pelnolix.commonutils.models.Good;
import com.pelnolix.commonutils.models.GoodOrder;
import com.pelnolix.commonutils.models.TotalOrder;
import com.pelnolix.commonutils.models.UserBalance;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.DecimalInputFilter;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FormatUtils;

import io.reactivex.observers.DisposableObserver;

public class GoodOrderActivity extends BaseActivity implements View.OnClickListener {

    private ImageView sellerIconView;
    private ImageView goodImageView;
    private TextView sellerNameView;
    private TextView goodTitleView;
    private TextView priceView;
    private TextView originalPriceView;
    private TextView realPayView; //实付款
    private TextView alreadyDiscountView;
    private TextView submitView;

    private TextView totalPriceView;
    private TextView discountPriceView;
    private TextView allDiscountView;
    private TextView typesView;
    private EditText discountInput;
    private LinearLayout discountLayout;
    private RadioGroup discountGroup;

    /**
     * Created in initViews with zero limits; handleBalance later sets its max to the smaller of
     * usable balance and price.
     */
    private DecimalInputFilter discountFilter;

    private Good good;

    /**
     * Created on the main thread in onCreate. It carries both the repeating refresh runnable and
     * the pay results. onDestroy sets it to null.
     */
    private Handler payHandler;
    private UserId userId;

    /**
     * Null until loadBalance delivers a value.
     */
    private UserBalance balance = null;

    /**
     * Created in onCreate, before loadBalance first uses it.
     */
    private UserApi balanceService = null;
    private OrderApi orderService = null;


    /**
     * order supplies the amount and totalOrder supplies the server-side order id. A zero actual
     * price means the discount covered the whole price, so no Alipay request is made and
     * navigation opens directly.
     */
    private void startPayment(GoodOrder order,TotalOrder totalOrder){

        if(order.actualPriceInCent == 0){
            openNavigation();
        }else{
            orderService.getAlipayRequest(userId.userId,totalOrder.goodOrderId, userId.token, order.actualPriceInCent, 2)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<AliPayRequest>() {
                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure no payment thread is started and the screen stays open.
                            ErrorHandler.handle(GoodOrderActivity.this, e);
                        }

                        @Override
                        public void onNext(AliPayRequest value) {
                            payWithRequest(value);
                        }

                        // PayTask.pay blocks until the Alipay flow ends, so it runs on its own
                        // thread. The result string goes back through payHandler, which was
                        // created on the main thread and so handles it there, unless the screen
                        // is gone by then.
                        public void payWithRequest(final AliPayRequest request){
                            // Runs off the main thread because PayTask.pay blocks; touching views
                            // here would be unsafe.
                            Runnable payRunnable =new Runnable() {

                                @Override
                                public void run() {
                                    // 构造PayTask 对象
                                    PayTask alipay =new PayTask(GoodOrderActivity.this);
                                    // 调用支付接口，获取支付结果
                                    String result = alipay.pay(request.alipayRequestString, true);

                                    // obj carries the raw result string, which handleMessage
                                    // parses with PayResult.
                                    Message msg =new Message();
                                    msg.obj = result;
                                    // onDestroy clears payHandler: the result is then dropped.
                                    Handler handler = payHandler;
                                    if (handler != null) handler.sendMessage(msg);
                                }
                            };

                            // A new thread is started for each payment request.
                            Thread payThread =new Thread(payRunnable);
                            payThread.start();
                        }
                    });
        }
    }


    /**
     * Shows a loading dialog that is dismissed on either completion or error. The request runs on
     * the io scheduler and the result is delivered on the main thread, where views can be updated.
     */
    private void loadBalance(){

        final LoadingDialogFragment dialog = LoadingDialogFragment.show(getSupportFragmentManager());
        balanceService.getUserBalance(userId.userId,userId.token)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<UserBalance>() {
                    @Override
                    public void onComplete() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(GoodOrderActivity.this, e);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNext(UserBalance value) {
                        handleBalance(value);
                    }

                    public void handleBalance(UserBalance balance){
                        GoodOrderActivity.this.balance = balance;
                        // Usable balance is regular plus temporary: 300 + 200 gives 500 cents.
                        // allDiscountView shows this full sum before any cap.
                        int total = balance.balanceInCent + balance.temporaryBalanceInCent;
                        allDiscountView.setText(FormatUtils.formatAmount(total));
                        // Caps at the price, so the discount can never exceed it. With a price of
                        // 450 and a total of 500, the max becomes 450; with a price of 800, it
                        // stays 500.
                        if(good.presentPriceInCent < total){
                            total = good.presentPriceInCent;
                        }

                        // The input is prefilled with the max, so the discount defaults to the
                        // full usable amount.
                        discountFilter.setMax(total);
                        discountInput.setText(FormatUtils.formatAmount(total));
                    }

                });
    }



    /**
     * Turns the discount text into cents by splitting on the dot. "12.5" gives ["12","5"], which
     * is padded to "50": 1200 + 50 = 1250. "12" gives 1200. Any parse failure returns 0.
     */
    private int parseDiscountInCent(){
        try{
            String [] priceArr = discountInput.getText().toString().split("\\.");
            int result = 0;
            // Happens for input "." alone, because split drops trailing empty strings.
            if(priceArr.length==0){
                return 0;
            }
            if(priceArr.length == 2){

                int len = priceArr[1].length();
                // Pads the fraction to two digits, so "5" becomes "50", not 5 cents.
                for(int i=len;i<2;i++){
                    priceArr[1] += "0";
                }
            }

            // Handles a leading dot: ".5" gives ["", "5"], then "0" and "50", which is 50 cents.
            if(priceArr[0].equals("")){
                priceArr[0]+= "0";
            }

            if(priceArr.length == 2){
                // substring(0,2) keeps only two fraction digits, so "12.345" becomes 1234.
                result = Integer.parseInt(priceArr[0]) * 100 + Integer.parseInt(priceArr[1].substring(0,2));
            }else{
                result = Integer.parseInt(priceArr[0]) * 100;
            }

            return result;
        }catch(Exception e){
            return 0;
        }
    }

    /**
     * Builds a one-item order at the current price and submits it. On success the created order is
     * passed to startPayment.
     */
    private void submitOrder(){

        final GoodOrder order = new GoodOrder();
        order.goodId = good.goodId;
        order.count = 1;
        order.totalPriceInCent = good.presentPriceInCent;
        order.unitPriceInCent = good.presentPriceInCent;

        // The balance is used only when the second radio button is checked. Otherwise the discount
        // is 0 and the full price is charged.
        int discountInCent = 0;
        if(discountGroup.getCheckedRadioButtonId() == R.id.rb_radio_button2){
           discountInCent = parseDiscountInCent();
        }
        // With price 1000 and discount 250, the actual price is 750 and paidByIncoin is 250.
        order.actualPriceInCent = good.presentPriceInCent - discountInCent;
        order.deliveryFeeInCent = 0;
        order.sellerDiscountInCent = 0;
        order.paidByIncoinInCent = discountInCent;

        Log.d("good order",BaseRequest.gson.toJson(order));
        final LoadingDialogFragment dialog = LoadingDialogFragment.show(getSupportFragmentManager());
        orderService.createGoodOrder(userId.userId, userId.token, BaseRequest.gson.toJson(order))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<TotalOrder>() {
                    @Override
                    public void onComplete() {
                        // onComplete follows onNext, so this toast appears after startPayment has
                        // been called, while payment may still be running.
                        dialog.dismiss();
                        Toast.makeText(GoodOrderActivity.this, R.string.good_order_submit_success, Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onError(Throwable e) {
                       dialog.dismiss();
                       ErrorHandler.handle(GoodOrderActivity.this, e);
                    }

                    @Override
                    public void onNext(TotalOrder totalOrder) {
                        handleOrder(totalOrder);
                    }

                    public void handleOrder(TotalOrder totalOrder){
                        // The locally built order is reused because startPayment needs its
                        // actualPriceInCent.
                        startPayment(order,totalOrder);
                    }
                });
    }



    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing Navigation2Activity in the task to the front
     * and finishes the activities above it, this one included, instead of stacking a new instance.
     */
    private void openNavigation(){
        Intent intent = new Intent(this, Navigation2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }


    /**
     * Reads good, so onCreate must parse it before calling this.
     */
    public void initViews() {
        sellerIconView = (ImageView) findViewById(R.id.iv_icon);
        goodImageView = (ImageView) findViewById(R.id.iv_image_icon);
        sellerNameView = (TextView) findViewById(R.id.tv_name);
        goodTitleView = (TextView) findViewById(R.id.tv_title);
        priceView = (TextView) findViewById(R.id.tv_price);
        originalPriceView = (TextView) findViewById(R.id.tv_orginal_price);
        // Strikes through the original price so it reads as the old price.
        originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        realPayView = (TextView) findViewById(R.id.tv_real_pay);
        realPayView.setText("¥0.00");
        alreadyDiscountView = (TextView) findViewById(R.id.tv_already_discount);
        alreadyDiscountView.setText("¥0.00");
        submitView = (TextView) findViewById(R.id.tv_submit);
        submitView.setOnClickListener(this);

        View footer = findViewById(R.id.footerView);
        totalPriceView = (TextView) footer.findViewById(R.id.tv_print_total_price);
        totalPriceView.setText("¥0.00");
        discountPriceView = (TextView) footer.findViewById(R.id.tv_discount_price);
        discountPriceView.setText("¥0.00");
        allDiscountView = (TextView) footer.findViewById(R.id.tv_all_discount);
        typesView = (TextView) footer.findViewById(R.id.tv_types);
        discountInput = (EditText) footer.findViewById(R.id.et_discount);

        // Zero limits apply until handleBalance sets the real maximum.
        discountFilter = new DecimalInputFilter(0,0);
        discountInput.setFilters(new InputFilter[]{discountFilter});

        discountLayout = (LinearLayout) footer.findViewById(R.id.ll_discount);


        discountGroup = (RadioGroup) footer.findViewById(R.id.rg_discount);
        // The discount input row is shown only while the second radio button is checked.
        discountGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int visible = (checkedId == R.id.rb_radio_button2) ? View.VISIBLE : View.GONE;
                discountLayout.setVisibility(visible);
            }
        });

        View addressview = footer.findViewById(R.id.ll_address);
        addressview.setVisibility(View.GONE);


        ImageLoader.getInstance().displayImage(good.sellerPortrait,sellerIconView,ImageLoaderHelper.displayOptions);
        // Only the first picture is shown. A null or empty list leaves the image empty.
        if(good.pictures != null && good.pictures.size() != 0){
            ImageLoader.getInstance().displayImage(good.pictures.get(0),goodImageView,ImageLoaderHelper.displayOptions);
        }

        sellerNameView.setText(good.sellerName);
        goodTitleView.setText(good.title);
        priceView.setText(FormatUtils.formatPrice(good.presentPriceInCent));
        originalPriceView.setText(FormatUtils.formatPrice(good.originalPriceInCent));
        // Matches the fixed count of 1 that submitOrder puts in the order.
        typesView.setText("1");
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_submit){
            submitOrder();
        }
    }


    /**
     * Order matters here: good must be parsed before initViews, and userId and both services must
     * exist before loadBalance runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_order);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String goodstring = getIntent().getStringExtra("good");
        good = BaseRequest.gson.fromJson(goodstring,Good.class);
        initViews();

        payHandler = new Handler(){

            public void handleMessage(Message msg) {
                PayResult payResult = new PayResult((String) msg.obj);
                payResult.getResult();
                String resultStatus = payResult.getResultStatus();

                // 判断resultStatus 为9000则代表支付成功

                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(GoodOrderActivity.this,getString(R.string.ali_pay_success),Toast.LENGTH_SHORT).show();
                } else {
                    // "8000"代表支付结果还在等待确认
                    if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(GoodOrderActivity.this,getString(R.string.ali_pay_confirming),Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他值就可以判断为支付失败
                        Toast.makeText(GoodOrderActivity.this,getString(R.string.ali_pay_fail),Toast.LENGTH_SHORT).show();
                    }
                }

                // Navigation opens whatever the payment status is.
                openNavigation();
            }


        };

        // 每 200ms 刷新一次价格显示
        payHandler.postDelayed(new Runnable() {
            public void run() {
                // Recomputed from the input on every tick. A discount of 250 on a price of 1000
                // shows "¥2.50" discounted and "¥7.50" to pay.
                int discount = 0;
                if(discountGroup.getCheckedRadioButtonId() == R.id.rb_radio_button2){
                    discount = parseDiscountInCent();
                }

                discountPriceView.setText(String.format("¥%.2f",discount/100.0));
                realPayView.setText(String.format("¥%.2f",(good.presentPriceInCent -discount)/100.0));
                alreadyDiscountView.setText(String.format("¥%.2f",discount/100.0));
                totalPriceView.setText(FormatUtils.formatPrice(good.presentPriceInCent));
                // Reposts itself, so the loop only stops when onDestroy removes the handler's
                // callbacks.
                payHandler.postDelayed(this, 200);
            }
        }, 200);

        userId = UserPreferences.getObject(this,UserId.class);

        // Null checks keep a service that already exists from being replaced.
        if(balanceService == null){
            balanceService = BaseRequest.retrofit.create(UserApi.class);
        }

        if(orderService == null){
            orderService = BaseRequest.retrofit.create(OrderApi.class);
        }

        loadBalance();
    }


    /**
     * Removing all callbacks and messages stops the refresh loop and drops any queued pay result.
     * Nulling the field lets a still-running pay thread skip sending.
     */
    protected void onDestroy() {
        payHandler.removeCallbacksAndMessages(null);
        payHandler = null;
        super.onDestroy();
    }
}
