/*
 * Runs the checkout screen for one retailer's cart of copy and printing items held in Realm. At
 * creation it fetches the user's balance, default address, printing specifications and retailer at
 * the same time, then adds one row view per cart item once all four requests finish. A loop every
 * 200 ms prices the checked rows, adds delivery and urgent fees, subtracts free-page savings and
 * the balance discount, and refreshes the summary. Submitting builds the order fields and item
 * lists and sends them. On success it deletes the ordered items from Realm and the layouts, then
 * either opens ExtraPriceActivity when the reply carries no order id, or starts Alipay payment.
 * Row views are kept index-aligned with the cart's item lists, and the pricing, submit and delete
 * code all rely on that.
 */
package com.pelnolix.activitys.print;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.AddressApi;
import com.pelnolix.commonutils.internetrequest.api.RetailerService;
import com.pelnolix.commonutils.internetrequest.api.UserApi;
import com.pelnolix.commonutils.models.Address;
import com.pelnolix.commonutils.models.AliPayRequest;
import com.pelnolix.commonutils.models.Cart;
import com.pelnolix.commonutils.models.Copy;
import com.pelnolix.commonutils.models.CopyCart;
import com.pelnolix.commonutils.models.CopyItem;
import com.pelnolix.commonutils.models.Order;
import com.pelnolix.commonutils.models.PrintingCart;
import com.pelnolix.commonutils.models.PrintingItem;
import com.pelnolix.commonutils.models.PrintingSpecification;
import com.pelnolix.commonutils.models.Retailer;
import com.pelnolix.commonutils.models.RetailerField;
import com.pelnolix.commonutils.models.RetailerPriceNew;
import com.pelnolix.commonutils.models.UserBalance;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.realm.RealmHelper;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.fragments.SpecificationFragment;
import com.pelnolix.fragments.VerificationRemindFragment;
import com.pelnolix.helpers.DecimalInputFilter;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.listeners.ItemListener;
import com.pelnolix.views.PrintCopyView;
import com.pelnolix.views.PrintPrintingView;

import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the row listener interfaces, so the copy and printing row views it creates can report
 * deletions through onItemAction and read the loaded specifications through getSpecifications.
 */
public class PrintOrder2Activity extends BaseActivity implements View.OnClickListener, ItemListener, PrintPrintingView.PrintOrderViewListener {

    /**
     * Result of one calculateTotals pass. Every field stays 0 when the cart is no longer valid.
     */
    private class PriceSummary {
        /**
         * Sum of checked copy and printing items only; delivery and urgent fees are added later by
         * the caller.
         */
        private int totalPriceInCent;
        /**
         * Amount the used free pages take off totalPriceInCent; callers subtract it themselves.
         */
        private int freeSavingInCent;
        private int freePagesUsed;
    }

    /**
     * Read from UserPreferences in onCreate; its userId and token go with every request, and its
     * isAlumnus flag gates the balance-discount option.
     */
    private UserId currentUser = null;
    /**
     * Stays null until the balance request emits; refreshTask and calculateTotals skip the balance
     * and free-page logic while it is null.
     */
    private UserBalance userBalance = null;
    /**
     * Set by the default-address request or by SelectAddressActivity's result; submitOrder refuses
     * delivery and urgent orders while it is null.
     */
    private Address selectedAddress = null;
    /**
     * Request code passed to startActivityForResult for address selection and matched again in
     * onActivityResult.
     */
    private final int addressRequestCode = 1;
    private UserApi balanceApi = null;
    private AddressApi addressApi = null;
    private RetailerService orderApi = null;

    /**
     * Runs refreshTask on the main thread and receives the Alipay result message; handleMessage
     * ignores the message content and only checks the cart.
     */
    private Handler refreshHandler;
    private Runnable refreshTask;

    private TextView retailerNameText, deliveryDisplayText, deliveryPriceText, deliveryShowText, receiverNameText,
            receiverAddressText, receiverPhoneText, typesText, printTotalText, discountPriceText,
            allDiscountText, alreadyDiscountText, freePageText, useFreePageText, realPayText, deliveryInitText, backupText;
    private LinearLayout copyItemsLayout, printingItemsLayout, addressLayout, commentLayout, incoinLayout, freePageLayout;
    private RadioButton selfServiceRadio, deliveryRadio, urgentRadio;
    private RadioGroup deliveryGroup;
    private EditText commentInput, discountInput;
    private DecimalInputFilter discountFilter;

    private RadioGroup discountGroup;
    private LinearLayout selectAddressLayout;
    private TextView submitText;
    private LinearLayout discountLayout;
    private LinearLayout incoinDiscountLayout;
    private View discountDividerView;
    private View discountBottomView;

    /**
     * Stays null until the retailer request emits; onClick ignores submit and address taps until
     * then.
     */
    private Retailer retailer;
    /**
     * Live Realm object for the retailer given in the intent. Once it is deleted (last item
     * removed or ordered), isValid() turns false and the screen leaves.
     */
    private Cart cart;
    private List<PrintingSpecification> specifications;

    /**
     * Last cap written into discountInput, so the input is only overwritten when the cap changes,
     * not on every tick.
     */
    private int appliedIncoinInCent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_order2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // loadData, initViews and the handler below all use currentUser and cart, so both are read
        // before those calls.
        currentUser = UserPreferences.getObject(this, UserId.class);
        String retailerId = getIntent().getStringExtra("retailerId");
        // findFirst returns the first Cart whose retailerId matches the intent extra; the rest of
        // onCreate dereferences it without a null check.
        cart = RealmHelper.realm.where(Cart.class).equalTo("retailerId", retailerId).findFirst();
        if (balanceApi == null) {
            balanceApi = BaseRequest.retrofit.create(UserApi.class);
        }
        if (addressApi == null) {
            addressApi = BaseRequest.retrofit.create(AddressApi.class);
        }
        if (orderApi == null) {
            orderApi = BaseRequest.retrofit.create(RetailerService.class);
        }
        // The requests start before the views exist, but their results arrive on the main thread
        // through observeOn, so the handlers run after onCreate has returned and the views are
        // bound.
        loadData();
        initViews();

        // Messages sent here come from the Alipay thread in payOrder; whatever the payment result,
        // the screen leaves only if the cart has been deleted.
        refreshHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                redirectIfInvalid();
            }
        };

        // Recalculates the displayed prices every 200 ms
        refreshTask = new Runnable() {
            @Override
            public void run() {
                // After the cart object is deleted its getters cannot be used, so the tick is
                // skipped but the loop keeps rescheduling itself.
                if (!cart.isValid()) {
                    refreshHandler.postDelayed(this, 200);
                    return;
                }

                PriceSummary priceSummary = calculateTotals();
                int totalPriceInCent = priceSummary.totalPriceInCent;

                // Below the retailer's minimum, delivery and urgent are disabled and any current
                // delivery or urgent choice falls back to self service with a toast. Switching the
                // radio also fires the delivery listener, which stores the new choice in the cart.
                if (totalPriceInCent < cart.getDeliveryMinPriceInCent()) {
                    deliveryRadio.setEnabled(false);
                    urgentRadio.setEnabled(false);
                    if (deliveryGroup.getCheckedRadioButtonId() == R.id.rb_radio_button2) {
                        deliveryGroup.check(R.id.rb_radio_button1);
                        Toast.makeText(PrintOrder2Activity.this, R.string.print_order_min_deliver_price, Toast.LENGTH_SHORT).show();
                    }
                    if (deliveryGroup.getCheckedRadioButtonId() == R.id.rb_radio_button3) {
                        deliveryGroup.check(R.id.rb_radio_button1);
                        Toast.makeText(PrintOrder2Activity.this, R.string.print_order_min_deliver_price, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    deliveryRadio.setEnabled(true);
                    urgentRadio.setEnabled(true);
                    // The listener is set again on every tick while the minimum is met; each time
                    // it only makes the address row visible when delivery is tapped.
                    deliveryRadio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addressLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
                // The delivery fee is waived once the item total reaches the free-delivery
                // threshold. Example: items 1800, threshold 2000, fee 300 gives 2100; items 2000
                // gives 2000 and shows ¥0.00.
                if (cart.getIsRetailerDelivery()) {
                    if (totalPriceInCent < cart.getFreeDeliveryMinPriceInCent()) {
                        totalPriceInCent += cart.getDeliveryFeeInCent();
                        deliveryPriceText.setText(String.format("¥%.2f", cart.getDeliveryFeeInCent() / 100.0));
                    } else {
                        deliveryPriceText.setText(String.format("¥%.2f", 0.00));
                    }
                }

                if (cart.isUrgent()) {
                    totalPriceInCent += cart.getUrgentFeeInCent();
                }

                // The printed total includes fees but not free-page savings; the savings are
                // subtracted on the next line for the amounts that follow.
                printTotalText.setText(String.format("¥%.2f", totalPriceInCent / 100.0));
                totalPriceInCent -= priceSummary.freeSavingInCent;

                typesText.setText("" + countCheckedItems());

                // Caps the usable balance at the amount still payable. Example: balance 500 plus
                // temporary 100 against a total of 450 gives a cap of 450. That cap becomes the
                // filter maximum and, when it differs from the last cap, replaces the input text.
                if (userBalance != null) {
                    int balanceInCent = userBalance.balanceInCent + userBalance.temporaryBalanceInCent;
                    if (totalPriceInCent < balanceInCent) {
                        balanceInCent = totalPriceInCent;
                    }

                    discountFilter.setMax(balanceInCent);
                    if (appliedIncoinInCent != balanceInCent) {
                        appliedIncoinInCent = balanceInCent;
                        discountInput.setText(FormatUtils.formatAmount(balanceInCent));
                    }
                }

                useFreePageText.setText(String.valueOf(priceSummary.freePagesUsed));

                // The discount is read from the input only when the second discount option is
                // checked and the retailer accepts the balance; otherwise real pay is the total
                // minus free savings.
                int discountInCent = 0;
                if (discountGroup.getCheckedRadioButtonId() == R.id.rb_radio_button2) {
                    if (retailer != null && retailer.isIncoinSupporter) {
                        discountInCent = parseDiscountInCent();
                    }
                }

                // Both discount labels show balance discount plus free-page saving. Example:
                // discount 300 and saving 120 show ¥4.20.
                discountPriceText.setText(String.format("¥%.2f", (discountInCent + priceSummary.freeSavingInCent) / 100.0));
                realPayText.setText(String.format("¥%.2f", (totalPriceInCent - discountInCent) / 100.0));
                alreadyDiscountText.setText(String.format("¥%.2f", (discountInCent + priceSummary.freeSavingInCent) / 100.0));

                refreshHandler.postDelayed(this, 200);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The loop starts only while the screen is in the foreground; onPause removes it.
        refreshHandler.postDelayed(refreshTask, 200);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing null removes every pending callback and message on this handler, including the
        // refresh tick and any undelivered payment result.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        refreshHandler.removeCallbacksAndMessages(null);
        refreshHandler = null;
        super.onDestroy();
    }

    /**
     * Called only from loadData's onComplete, so retailer is already set. The radio is checked
     * from the cart's stored urgent and delivery flags, and self service is disabled when the
     * retailer does not offer it. Rows are appended in cart-list order and all start checked, so
     * child i of each layout matches item i of the matching cart list.
     */
    private void bindCart(Cart cart) {
        retailerNameText.setText(cart.getRetailerName());

        if (cart.isUrgent()) {
            deliveryGroup.check(R.id.rb_radio_button3);
        }

        if (!cart.isUrgent() && cart.getIsRetailerDelivery()) {
            deliveryGroup.check(R.id.rb_radio_button2);
            addressLayout.setVisibility(View.VISIBLE);
        }

        if (!retailer.isSelfService) {
            selfServiceRadio.setEnabled(false);
        }

        // No option can be preselected when the retailer lacks self service and the cart has
        // neither delivery nor urgent; submitOrder then asks for a choice.
        if (!retailer.isSelfService && !cart.getIsRetailerDelivery() && !cart.isUrgent()) {
            deliveryGroup.clearCheck();
        }

        RealmList<CopyCart> copyItems = cart.getCopyItems();
        if (copyItems != null) {
            for (int i = 0; i < copyItems.size(); i++) {
                PrintCopyView view = new PrintCopyView(this);
                copyItemsLayout.addView(view);
                view.setData(copyItems.get(i));
                view.setChecked(true);
                view.setPrintOrderViewListener(this);
            }
        }

        RealmList<PrintingCart> printingItems = cart.getPrintingItems();
        // The retailer's price table is stored in the cart as JSON and parsed once here for all
        // printing rows.
        RetailerPriceNew retailerPrice = BaseRequest.gson.fromJson(cart.getRetailerPrice(), RetailerPriceNew.class);
        if (printingItems != null) {
            for (int i = 0; i < printingItems.size(); i++) {
                PrintPrintingView view = new PrintPrintingView(this);
                printingItemsLayout.addView(view);
                view.setData(printingItems.get(i), retailerPrice, this);
                view.setChecked(true);
                view.setPrintOrderViewListener(this);
            }
        }
    }

    /**
     * Goes back to Navigation2Activity only once the cart has been deleted from Realm. CLEAR_TOP
     * with SINGLE_TOP reuses an existing instance below this screen and finishes the activities
     * above it.
     */
    private void redirectIfInvalid() {
        if (!cart.isValid()) {
            Intent intent = new Intent(this, Navigation2Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * The four requests run in parallel through merge, and each emission is told apart by its
     * runtime type. bindCart runs only on onComplete, after all four succeed. Any single error
     * calls onError instead, so no item rows are added.
     */
    private void loadData() {
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());

        List observableList = new ArrayList<>();
        observableList.add(balanceApi.getUserBalance(currentUser.userId, currentUser.token)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        );
        observableList.add(addressApi
                .getDefaultAddress(currentUser.userId, currentUser.token)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(new Function<Address, ObservableSource<Address>>() {
                    @Override
                    public ObservableSource<Address> apply(Address address) throws Exception {
                        // A missing default address turns into an empty stream, so nothing is
                        // emitted for it and selectedAddress stays null. The merge still
                        // completes.
                        if (address == null) {
                            return Observable.empty();
                        }
                        return Observable.just(address);
                    }
                }));
        observableList.add(orderApi.getPrintingSpecifications().subscribeOn(io.reactivex.schedulers.Schedulers.io()));
        observableList.add(orderApi.getRetailer(cart.getRetailerId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()));

        Observable.merge(observableList)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                .subscribe(new io.reactivex.subscribers.DisposableSubscriber<Object>() {
                    @Override
                    public void onError(Throwable throwable) {
                        ErrorHandler.handle(PrintOrder2Activity.this, throwable);
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        bindCart(cart);
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onNext(Object o) {
                        if (o instanceof UserBalance) {
                            UserBalance userBalance = (UserBalance) o;
                            PrintOrder2Activity.this.userBalance = userBalance;
                            int balanceInCent = userBalance.balanceInCent + userBalance.temporaryBalanceInCent;
                            allDiscountText.setText(FormatUtils.formatAmount(balanceInCent));
                            freePageText.setText(String.valueOf(userBalance.freePrintingPages));
                        } else if (o instanceof Address) {
                            // The instanceof test already excludes null, so an address emission
                            // always sets selectedAddress and fills the address row.
                            if (o != null) {
                                selectedAddress = (Address) o;
                                showAddress();
                            }
                        } else if (o instanceof List) {
                            specifications = (List<PrintingSpecification>) o;
                        } else if (o instanceof Retailer) {
                            Retailer r = (Retailer) o;
                            retailer = r;
                            // A closed retailer only changes the submit button's label and colour;
                            // onClick also checks isOpen and ignores the tap.
                            if (!r.isOpen) {
                                submitText.setText(R.string.print_order_close);
                                submitText.setBackgroundColor(getResources().getColor(R.color.tab_release));
                            }
                            incoinLayout.setVisibility(r.isIncoinSupporter ? View.VISIBLE : View.GONE);
                            freePageLayout.setVisibility(r.isFreePageSupporter ? View.VISIBLE : View.GONE);
                            // The divider shows only when both the balance and free-page sections
                            // show; the bottom view shows when either does.
                            discountDividerView.setVisibility(r.isIncoinSupporter && r.isFreePageSupporter ? View.VISIBLE : View.GONE);
                            discountBottomView.setVisibility(r.isIncoinSupporter || r.isFreePageSupporter ? View.VISIBLE : View.GONE);

                            // Forces the first discount option when the retailer does not accept
                            // the balance, so the balance discount is not applied.
                            if (!r.isIncoinSupporter) {
                                discountGroup.check(R.id.rb_radio_button1);
                            }
                        }

                    }
                });

    }

    private void showAddress() {
        selectAddressLayout.setVisibility(View.VISIBLE);
        receiverNameText.setText(selectedAddress.receiverName);
        // The location is prefixed with a space only when present. Example: "Campus A" and "Room
        // 5" give "Campus A Room 5"; a null location gives "Room 5".
        receiverAddressText.setText((selectedAddress.receiverLocation != null ?
                selectedAddress.receiverLocation + " " : "") + selectedAddress.receiverAddress);
        receiverPhoneText.setText(selectedAddress.receiverTelephone);
    }

    /**
     * Parses the discount input, in yuan, into cents without floating point. The fraction is
     * padded to two digits and cut to two, and an empty integer part becomes "0". Examples: "12.5"
     * gives 1250, ".5" gives 50, "12.345" gives 1234, and "12." splits to ["12"] and gives 1200.
     * Any parse exception returns 0.
     */
    private int parseDiscountInCent() {
        int discountInCent = 0;
        try {
            String[] strings = discountInput.getText().toString().split("\\.");
            if (strings.length != 0) {
                if (strings.length == 2) {
                    for (int i = strings[1].length(); i < 2; i++) {
                        strings[1] = strings[1] + "0";
                    }
                }
                if (strings[0].equals("")) {
                    strings[0] = strings[0] + "0";
                }

                if (strings.length == 2) {
                    discountInCent = Integer.parseInt(strings[0]) * 100 +
                            Integer.parseInt(strings[1].substring(0, 2));
                } else {
                    discountInCent = Integer.parseInt(strings[0]) * 100;
                }
            }

        } catch (Exception e) {

        }
        return discountInCent;
    }

    /**
     * Counts checked rows in both layouts. refreshTask shows the result as the number of item
     * types selected.
     */
    private int countCheckedItems() {
        int checked = 0;
        int copyItemsCount = copyItemsLayout.getChildCount();
        for (int i = 0; i < copyItemsCount; i++) {
            checked += ((PrintCopyView) copyItemsLayout.getChildAt(i)).getChecked() ? 1 : 0;
        }
        int printingItemsCount = printingItemsLayout.getChildCount();
        for (int i = 0; i < printingItemsCount; i++) {
            checked += ((PrintPrintingView) printingItemsLayout.getChildAt(i)).getChecked() ? 1 : 0;
        }
        return checked;
    }


    /**
     * Walks the row views by index and reads cart item i for each checked row i, which depends on
     * the alignment built in bindCart. Copy items cost copies times unit price. Printing items are
     * priced by PrintPrintingView, and only the qualifying items can draw on the user's free
     * pages. Pages are used up in row order until none are left.
     */
    private PriceSummary calculateTotals() {
        PriceSummary priceSummary;
        if (!cart.isValid()) {
            priceSummary = new PriceSummary();
        } else {
            priceSummary = new PriceSummary();
            int totalPriceInCent = 0;
            int freeSavingInCent = 0;
            int freePagesUsed = 0;

            int copyItemsCount = copyItemsLayout.getChildCount();
            for (int i = 0; i < copyItemsCount; i++) {
                boolean isCopyChecked = ((PrintCopyView) copyItemsLayout.getChildAt(i)).getChecked();
                if (!isCopyChecked) {
                    continue;
                }
                CopyCart cc = cart.getCopyItems().get(i);
                totalPriceInCent += cc.getCopies() * cc.getCopy().getPriceInCent();
            }

            // Free pages count only when the retailer accepts them and the balance has loaded;
            // otherwise no saving is computed.
            int remainingFreePages = 0;
            if (retailer != null && retailer.isFreePageSupporter && userBalance != null) {
                remainingFreePages = userBalance.freePrintingPages;
            }

            int printingItemsCount = printingItemsLayout.getChildCount();
            RetailerPriceNew retailerPrice = BaseRequest.gson.fromJson(cart.getRetailerPrice(), RetailerPriceNew.class);
            for (int i = 0; i < printingItemsCount; i++) {
                boolean isPrintingChecked = ((PrintPrintingView) printingItemsLayout.getChildAt(i)).getChecked();
                if (!isPrintingChecked) {
                    continue;
                }
                PrintingCart pc = cart.getPrintingItems().get(i);
                // Full price of the item before any free pages; it is always added to the total,
                // and any saving is tracked on its own.
                int priceInCent = PrintPrintingView.calculatePriceInCent(pc, retailerPrice, pc.getPageCount());
                // The user's free pages are only deducted from items of this type, paper specification and paper
                if (pc.getPrintingType() == 0
                        && pc.getPaperSpecificationId() == 1
                        && pc.getPaperId() == 1) {
                    // Example: 10 pages per unit, 3 copies and 25 free pages left give
                    // realPageCount 30 and 25 free pages used. The free cost is 2 full units plus
                    // the price of 5 pages. The paid part is 30 minus 25, divided by 10, which is
                    // 0 units, so the saving is the item price minus that free cost. Remaining
                    // pages drop to 0 for later rows.
                    int pagesPerUnit = PrintPrintingView.getPageCount(pc);
                    int pricePerUnitInCent = PrintPrintingView.getPagesPriceInCent(pc, retailerPrice, pagesPerUnit);
                    int realPageCount = pc.getCopies() * pagesPerUnit;
                    int freePagesToUse = Math.min(realPageCount, remainingFreePages);
                    int freePageCostInCent =
                            (freePagesToUse / pagesPerUnit) * pricePerUnitInCent +
                                    (freePagesToUse % pagesPerUnit != 0 ?
                                            PrintPrintingView.getPagesPriceInCent(pc, retailerPrice, freePagesToUse % pagesPerUnit)
                                            : 0);
                    int partialUnitPriceInCent =
                            ((realPageCount - freePagesToUse) / pagesPerUnit) * PrintPrintingView.getPagesPriceInCent(pc, retailerPrice,
                                    0);
                    int partialPayInCent = partialUnitPriceInCent + freePageCostInCent;
                    freeSavingInCent += priceInCent - partialPayInCent;
                    remainingFreePages -= freePagesToUse;
                    freePagesUsed += freePagesToUse;
                }

                totalPriceInCent += priceInCent;

            }

            priceSummary.totalPriceInCent = totalPriceInCent;
            priceSummary.freeSavingInCent = freeSavingInCent;
            priceSummary.freePagesUsed = freePagesUsed;
        }

        return priceSummary;
    }

    /**
     * Checks the delivery choice and self-service support, then collects the checked items with
     * non-zero copies. It repeats the fee and discount arithmetic of refreshTask to fill
     * RetailerField and sends one createOrder request. Checks that fail show a toast and return
     * before anything is sent.
     */
    private void submitOrder() {

        if (deliveryGroup.getCheckedRadioButtonId() == View.NO_ID) {
            Toast.makeText(this, R.string.print_order_not_choose_delivery_method, Toast.LENGTH_SHORT).show();
            return;
        }
        // Uses the flags stored in the cart, not the radio state, so an order with neither
        // delivery nor urgent is refused when the retailer has no self service.
        if (!retailer.isSelfService && !cart.getIsRetailerDelivery() && !cart.isUrgent()) {
            Toast.makeText(this, R.string.print_order_not_support_self_service, Toast.LENGTH_SHORT).show();
            return;
        }

        final List<CopyItem> copyItemList = new ArrayList<>();
        final List<PrintingItem> printingItemList = new ArrayList<>();
        final RetailerField retailerField = new RetailerField();
        retailerField.retailerId = cart.getRetailerId();
        retailerField.totalPriceInCent = 0;
        retailerField.actualPriceInCent = 0;
        retailerField.extraPriceInCent = 0;
        // RetailerField starts with zero prices; the totals are built up below from the same items
        // sent in the lists.
        retailerField.paymentMethod = 0;
        retailerField.isRetailerDelivery = cart.getIsRetailerDelivery();
        retailerField.isUrgent = cart.isUrgent();
        if (retailerField.isRetailerDelivery) {
            if (selectedAddress == null) {
                Toast.makeText(this, R.string.print_order_not_select_address, Toast.LENGTH_SHORT).show();
                return;
            } else {
                retailerField.deliveryAddressId = selectedAddress.addressId;
            }
        }

        if (commentInput != null) {
            retailerField.userRemark = commentInput.getText().toString();
        }
        retailerField.status = 0;
        retailerField.userSubmittedTime = new Date();

        boolean checked = false;
        RetailerPriceNew retailerPrice = BaseRequest.gson.fromJson(cart.getRetailerPrice(), RetailerPriceNew.class);

        int printingCount = printingItemsLayout.getChildCount();
        // Starts with the same free-page allowance as calculateTotals and applies the same type,
        // specification and paper rule, so the per-item freePageCount adds up to what the summary
        // showed.
        int userFreePageRemaining = 0;
        if (retailer != null && userBalance != null && retailer.isFreePageSupporter) {
            userFreePageRemaining = userBalance.freePrintingPages;
        }
        for (int i = 0; i < printingCount; i++) {
            boolean isItemChecked = ((PrintPrintingView) printingItemsLayout.getChildAt(i)).getChecked();
            if (!isItemChecked) {
                continue;
            }
            PrintingCart pc = cart.getPrintingItems().get(i);
            // Items with zero copies are left out of the request, which also keeps the unit-price
            // division below from dividing by zero.
            if (pc.getCopies() != 0) {
                PrintingItem item = new PrintingItem();
                checked = true;
                // The file and copy ids are stored as strings in Realm and must parse as integers
                // here; a non-numeric id throws out of submitOrder.
                item.fileId = Integer.parseInt(pc.getFile().getFileId());
                item.copies = pc.getCopies();
                item.startPageNumber = pc.getStartPageNumber();
                item.endPageNumber = pc.getEndPageNumber();
                item.paperBindingId = pc.getPaperBindingId();
                item.paperSpecificationId = pc.getPaperSpecificationId();
                item.printingType = pc.getPrintingType();
                item.paperId = pc.getPaperId();
                item.printingSpecificationId = pc.getPrintingSpecificationId();
                item.isDoubleSided = pc.getIsDoubleSided();
                item.extraPriceInCent = 0;

                if (pc.getPrintingType() == 0
                        && pc.getPaperSpecificationId() == 1
                        && pc.getPaperId() == 1) {
                    int itemPageCount = PrintPrintingView.getPageCount(pc);
                    int freePageRequired = itemPageCount * pc.getCopies();
                    int freePagesToUse = Math.min(freePageRequired, userFreePageRemaining);
                    item.freePageCount = freePagesToUse;
                    userFreePageRemaining -= freePagesToUse;
                } else {
                    item.freePageCount = 0;
                }
                int itemPrice = PrintPrintingView.calculatePriceInCent(pc, retailerPrice, pc.getPageCount());

                retailerField.totalPriceInCent += itemPrice;
                // Integer division drops the remainder. Example: 1001 cents over 2 copies gives a
                // unit price of 500.
                item.unitPriceInCent = itemPrice / pc.getCopies();

                printingItemList.add(item);
            }
        }

        int copyItemCount = copyItemsLayout.getChildCount();
        for (int i = 0; i < copyItemCount; i++) {
            boolean isItemChecked = ((PrintCopyView) copyItemsLayout.getChildAt(i)).getChecked();
            if (!isItemChecked) {
                continue;
            }
            Copy copy = cart.getCopyItems().get(i).getCopy();
            if (cart.getCopyItems().get(i).getCopies() != 0) {
                CopyItem item = new CopyItem();
                checked = true;
                item.copyId = Integer.parseInt(copy.getCopyId());
                item.copies = cart.getCopyItems().get(i).getCopies();
                copyItemList.add(item);
                retailerField.totalPriceInCent += item.copies * copy.getPriceInCent();
            }
        }

        // totalPriceInCent here excludes free savings, while actualPriceInCent is recomputed
        // through calculateTotals with free savings subtracted. Fees and the discount are then
        // added to or taken off each as needed.
        PriceSummary priceSummary = calculateTotals();
        retailerField.actualPriceInCent = priceSummary.totalPriceInCent - priceSummary.freeSavingInCent;

        // The free-delivery threshold is compared with the item total before free-page savings,
        // the same as on screen.
        if (cart.getIsRetailerDelivery()) {
            if (retailerField.totalPriceInCent < cart.getFreeDeliveryMinPriceInCent()) {
                retailerField.totalPriceInCent += cart.getDeliveryFeeInCent();
                retailerField.actualPriceInCent += cart.getDeliveryFeeInCent();
            }
        }

        // Urgent orders also need an address and are sent as delivered, with isRetailerDelivery
        // set to true. The delivery-fee check above has already used the cart's original flag.
        if (cart.isUrgent()) {
            retailerField.totalPriceInCent += cart.getUrgentFeeInCent();
            retailerField.actualPriceInCent += cart.getUrgentFeeInCent();
            if (selectedAddress == null) {
                Toast.makeText(this, R.string.print_order_not_select_address, Toast.LENGTH_SHORT).show();
                return;
            } else {
                retailerField.deliveryAddressId = selectedAddress.addressId;
                retailerField.isRetailerDelivery = true;
            }
        }

        // The balance discount is taken from the input text as it is now; refreshTask keeps it
        // within the balance and payable-amount cap.
        if (discountGroup.getCheckedRadioButtonId() == R.id.rb_radio_button2) {
            int discountInCent = parseDiscountInCent();
            retailerField.actualPriceInCent -= discountInCent;
            retailerField.payByIncoinsInCent = discountInCent;
        }

        // Checked only after the fields are built, so an empty selection can still first fail the
        // address check.
        if (!checked) {
            Toast.makeText(this, R.string.print_order_not_select_good, Toast.LENGTH_SHORT).show();
            return;
        }

        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager(), false);
        // Holding the disposable in the loading dialog ties the request to it; the dialog is shown
        // with false and dismissed on both completion and error.
        loadingDialog.setDisposable(orderApi
                .createOrder(currentUser.userId,
                        currentUser.token,
                        BaseRequest.gson.toJson(retailerField),
                        BaseRequest.gson.toJson(copyItemList),
                        BaseRequest.gson.toJson(printingItemList))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(new Function<Order, Order>() {
                    @Override
                    public Order apply(Order order) {
                        if (order.orderId != null) {
                            RealmHelper.realm.beginTransaction();

                            // The index advances only when a row stays. Removing a view shifts
                            // later children down, and deleting the Realm object also removes it
                            // from the cart's list, so index i stays aligned in both.
                            for (int i = 0; i < copyItemsLayout.getChildCount(); ) {
                                PrintCopyView view = (PrintCopyView) copyItemsLayout.getChildAt(i);
                                if (view.getChecked() && cart.getCopyItems().get(i).getCopies() != 0) {
                                    copyItemsLayout.removeView(view);
                                    cart.getCopyItems().get(i).deleteFromRealm();
                                } else {
                                    i++;
                                }
                            }
                            for (int i = 0; i < printingItemsLayout.getChildCount(); ) {
                                PrintPrintingView view = (PrintPrintingView) printingItemsLayout.getChildAt(i);
                                if (view.getChecked() && cart.getPrintingItems().get(i).getCopies() != 0) {
                                    printingItemsLayout.removeView(view);
                                    cart.getPrintingItems().get(i).deleteFromRealm();
                                } else {
                                    i++;
                                }
                            }
                            if (copyItemsLayout.getChildCount() == 0 && printingItemsLayout.getChildCount() == 0) {
                                cart.deleteFromRealm();
                            }
                            RealmHelper.realm.commitTransaction();
                        }
                        return order;
                    }
                })
                .subscribeWith(new DisposableObserver<Order>() {
                                   @Override
                                   public void onNext(Order order) {
                                       // No order id means the server replied with extra prices
                                       // instead of an order. Everything needed to rebuild the
                                       // order is passed to ExtraPriceActivity as JSON. The
                                       // selection flags mark each row that was both checked and
                                       // had non-zero copies, the same test used to build the item
                                       // lists.
                                       if (order.orderId == null) {
                                           Intent intent = new Intent(PrintOrder2Activity.this, ExtraPriceActivity.class);
                                           intent.putExtra("RETAILERID", cart.getRetailerId());
                                           intent.putExtra("EXTRAPRICELIST", BaseRequest.gson.toJson(order.printingItemExtraPriceInCent));
                                           intent.putExtra("RETAILERFIELD", BaseRequest.gson.toJson(retailerField));
                                           intent.putExtra("COPYITEM", BaseRequest.gson.toJson(copyItemList));
                                           intent.putExtra("PRINTINGITEM", BaseRequest.gson.toJson(printingItemList));
                                           intent.putExtra("EXTRAPRICE", order.totalExtraPriceInCent);
                                           List<Boolean> checkedCopy = new ArrayList<>();
                                           int i;
                                           for (i = 0; i < copyItemsLayout.getChildCount(); i++) {
                                               checkedCopy.add(
                                                       ((PrintCopyView) copyItemsLayout.getChildAt(i)).getChecked() &&
                                                               cart.getCopyItems().get(i).getCopies() != 0
                                               );
                                           }
                                           intent.putExtra("COPYSELECT", BaseRequest.gson.toJson(checkedCopy));
                                           List<Boolean> checkedPrinting = new ArrayList<>();
                                           for (int j = 0; j < printingItemsLayout.getChildCount(); j++) {
                                               checkedPrinting.add(
                                                       ((PrintPrintingView) printingItemsLayout.getChildAt(j)).getChecked() &&
                                                               cart.getPrintingItems().get(j).getCopies() != 0
                                               );
                                           }
                                           intent.putExtra("PRINTINGSELECT", BaseRequest.gson.toJson(checkedPrinting));
                                           startActivity(intent);
                                       } else {
                                           // The amount charged is actualPriceInCent, after fees,
                                           // free-page savings and the balance discount.
                                           payOrder(order, retailerField.actualPriceInCent);
                                           Toast.makeText(PrintOrder2Activity.this, R.string.print_order_submit_success, Toast.LENGTH_SHORT).show();
                                           Toast.makeText(PrintOrder2Activity.this, R.string.print_order_submit_hint, Toast.LENGTH_LONG).show();
                                       }
                                   }

                                   @Override
                                   public void onError(Throwable t) {
                                       ErrorHandler.handle(PrintOrder2Activity.this, t);
                                       loadingDialog.dismiss();
                                   }

                                   @Override
                                   public void onComplete() {
                                       loadingDialog.dismiss();
                                   }
                               }
                ));

    }

    @Override
    public void onItemAction(View view, int position, Object object) {
        // Position tells the row type rather than an index: 0 deletes a copy item and 1 a printing
        // item. The item's index is found by indexOf on the cart list. The cart is deleted with
        // its last item, and the screen then finishes because the cart is no longer valid.
        if (position == 0) {
            RealmHelper.realm.beginTransaction();
            int index = cart.getCopyItems().indexOf(object);
            cart.getCopyItems().get(index).deleteFromRealm();
            if (cart.getCopyItems().size() == 0 && cart.getPrintingItems().size() == 0) {
                cart.deleteFromRealm();
            }
            RealmHelper.realm.commitTransaction();
            copyItemsLayout.removeView(view);

        } else if (position == 1) {
            RealmHelper.realm.beginTransaction();
            int index = cart.getPrintingItems().indexOf(object);
            cart.getPrintingItems().get(index).deleteFromRealm();
            if (cart.getCopyItems().size() == 0 && cart.getPrintingItems().size() == 0) {
                cart.deleteFromRealm();
            }
            RealmHelper.realm.commitTransaction();
            printingItemsLayout.removeView(view);
        }

        if (!cart.isValid()) {
            finish();
        }
    }

    @Override
    public void onItemToggle(View view, int position, boolean newState) {

    }

    /**
     * Row views read this list to offer specifications. It is null until the specification request
     * emits.
     */
    @Override
    public List<PrintingSpecification> getSpecifications() {
        return specifications;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == addressRequestCode) {
            if (resultCode == RESULT_OK) {
                // SelectAddressActivity returns the chosen address as JSON under "address"; it
                // replaces any default address.
                selectedAddress = BaseRequest.gson.fromJson(data.getStringExtra("address"), Address.class);
                showAddress();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses an open specification or verification dialog, found by tag, and
        // leaves the screen only when neither is showing.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("specification");
        if (frag != null) {
            ((SpecificationFragment) frag).dismiss();
        } else {
            frag = getSupportFragmentManager().findFragmentByTag("VERIFICATIONREMIND");
            if (frag != null) {
                ((VerificationRemindFragment) frag).dismiss();
            } else {
                super.onBackPressed();
            }
        }

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Submit and the address row do nothing until the retailer has loaded, and submit does
        // nothing while the retailer is closed.
        if (retailer == null) {
            return;
        }
        if (id == R.id.tv_submit) {
            if (!retailer.isOpen) {
                return;
            }
            submitOrder();
        } else if (id == R.id.ll_address) {
            Intent intent = new Intent(this, SelectAddressActivity.class);
            intent.putExtra("RETAILERID", retailer.retailerId);
            startActivityForResult(intent, addressRequestCode);
        }
    }

    /**
     * A zero amount needs no payment, so the screen only leaves if the cart was deleted. Otherwise
     * it fetches a signed Alipay request and runs PayTask.pay on a new thread, because that call
     * blocks until the user finishes paying. The result is posted to refreshHandler, which checks
     * the cart on the main thread.
     */
    public void payOrder(Order order, int totalPrice) {
        if (totalPrice == 0) {
            redirectIfInvalid();
        } else {
            orderApi.getOrderAlipayRequest(currentUser.userId, order.orderId, currentUser.token, totalPrice)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<AliPayRequest>() {
                        @Override
                        public void onNext(AliPayRequest aliPayRequest) {

                            Runnable payRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(PrintOrder2Activity.this);
                                    String result = alipay.pay(aliPayRequest.alipayRequestString, true);
                                    Message msg = new Message();
                                    msg.obj = result;
                                    refreshHandler.sendMessage(msg);
                                }
                            };

                            Thread payThread = new Thread(payRunnable);
                            payThread.start();

                        }

                        @Override
                        public void onError(Throwable e) {
                            ErrorHandler.handle(PrintOrder2Activity.this, e);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Must run after cart is loaded. Several labels are filled from cart fees, and
     * cart.isGuardFree() picks between a selectable delivery group and a fixed automatic-delivery
     * display with no options or comment.
     */
    public void initViews() {
        retailerNameText = findViewById(R.id.tv_retailer);
        deliveryDisplayText = findViewById(R.id.tv_delivery_display);
        copyItemsLayout = findViewById(R.id.ll_copyitem);
        printingItemsLayout = findViewById(R.id.ll_printingitem);
        deliveryGroup = findViewById(R.id.rg_delivery);
        deliveryPriceText = findViewById(R.id.tv_delivery_price);
        // Shows the urgent fee at first but stays hidden until the delivery listener shows it for
        // delivery or urgent.
        deliveryPriceText.setText(String.format("¥%.2f", cart.getUrgentFeeInCent() / 100.0));
        deliveryPriceText.setVisibility(View.GONE);
        deliveryShowText = findViewById(R.id.tv_delivery_show);
        deliveryShowText.setVisibility(View.GONE);
        selfServiceRadio = (RadioButton) deliveryGroup.findViewById(R.id.rb_radio_button1);
        deliveryRadio = (RadioButton) deliveryGroup.findViewById(R.id.rb_radio_button2);
        urgentRadio = (RadioButton) deliveryGroup.findViewById(R.id.rb_radio_button3);
        commentLayout = findViewById(R.id.ll_comment);
        commentInput = findViewById(R.id.et_comment);
        backupText = findViewById(R.id.tv_backup);
        incoinLayout = findViewById(R.id.ll_incoin);
        freePageLayout = findViewById(R.id.ll_free_page);
        discountDividerView = findViewById(R.id.view_discount_divdier);
        discountBottomView = findViewById(R.id.view_discount_bottom);

        if (!cart.isGuardFree()) {
            // Each change stores the choice in the cart inside a Realm transaction: delivery sets
            // isRetailerDelivery, urgent sets urgent, and self service or a cleared group sets
            // neither. submitOrder and the price loop read these flags instead of the radio.
            deliveryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.rb_radio_button1) {
                        findViewById(R.id.tv_delivery_price).setVisibility(View.GONE);

                        findViewById(R.id.tv_delivery_show).setVisibility(View.GONE);

                        addressLayout.setVisibility(View.GONE);
                        // When self service is unavailable, choosing it clears the group. That
                        // fires this listener again with no id, which stores both flags as false.
                        if (retailer != null && !retailer.isSelfService) {
                            deliveryGroup.clearCheck();
                        }
                    }
                    if (checkedId == R.id.rb_radio_button2) {
                        deliveryPriceText.setText(FormatUtils.formatPrice(cart.getDeliveryFeeInCent()));
                        findViewById(R.id.tv_delivery_price).setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_delivery_show).setVisibility(View.VISIBLE);
                    }
                    if (checkedId == R.id.rb_radio_button3) {
                        findViewById(R.id.tv_delivery_price).setVisibility(View.VISIBLE);

                        findViewById(R.id.tv_delivery_show).setVisibility(View.VISIBLE);
                        deliveryPriceText.setText(String.format("¥%.2f", cart.getUrgentFeeInCent() / 100.0));
                    }
                    RealmHelper.realm.beginTransaction();
                    cart.setIsRetailerDelivery(checkedId == R.id.rb_radio_button2);
                    cart.setUrgent(checkedId == R.id.rb_radio_button3);
                    RealmHelper.realm.commitTransaction();
                    addressLayout.setVisibility(cart.getIsRetailerDelivery() ? View.VISIBLE : View.GONE);
                    addressLayout.setVisibility(cart.isUrgent() ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            findViewById(R.id.ll_delivery_info).setVisibility(View.GONE);
            deliveryDisplayText.setText(R.string.print_order_send_auto);
            deliveryRadio.setVisibility(View.GONE);
            urgentRadio.setVisibility(View.GONE);
            commentLayout.setVisibility(View.GONE);
            backupText.setVisibility(View.GONE);
            commentInput.setVisibility(View.GONE);

        }

        // addressLayout is assigned after the delivery listener is registered; the listener only
        // runs on later check changes, when the field is set.
        addressLayout = findViewById(R.id.ll_address);
        addressLayout.setOnClickListener(this);
        receiverNameText = findViewById(R.id.tv_name);
        receiverAddressText = findViewById(R.id.tv_address);
        receiverPhoneText = findViewById(R.id.tv_phone);
        selectAddressLayout = findViewById(R.id.ll_select_address);
        printTotalText = findViewById(R.id.tv_print_total_price);
        printTotalText.setText("¥0.00");
        discountPriceText = findViewById(R.id.tv_discount_price);
        discountPriceText.setText("¥0.00");
        typesText = findViewById(R.id.tv_types);
        typesText.setText("0");
        allDiscountText = findViewById(R.id.tv_all_discount);
        discountInput = findViewById(R.id.et_discount);
        freePageText = findViewById(R.id.tv_free_page);
        useFreePageText = findViewById(R.id.tv_use_free_page);
        // The filter starts with both arguments at zero; refreshTask later raises its maximum with
        // setMax once the balance has loaded.
        discountFilter = new DecimalInputFilter(0, 0);
        discountInput.setFilters(new InputFilter[]{discountFilter});

        discountLayout = findViewById(R.id.ll_discount);
        incoinDiscountLayout = findViewById(R.id.ll_incoin_discount);
        discountGroup = findViewById(R.id.rg_discount);

        // Users who are not alumni start on the first discount option with the balance section
        // dimmed. Choosing the second option reverts the choice and shows a verification reminder.
        if (!currentUser.isAlumnus) {
            discountGroup.check(R.id.rb_radio_button1);
            incoinDiscountLayout.setAlpha(discountGroup.getCheckedRadioButtonId() == R.id.rb_radio_button2 ? 1f : 0.5f);
        }

        discountGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                incoinDiscountLayout.setAlpha(checkedId == R.id.rb_radio_button2 ? 1f : 0.5f);
                if (checkedId == R.id.rb_radio_button2 && !currentUser.isAlumnus) {
                    discountGroup.check(R.id.rb_radio_button1);
                    new VerificationRemindFragment().show(getSupportFragmentManager());
                }
            }
        });
        realPayText = findViewById(R.id.tv_real_pay);
        realPayText.setText("¥0.00");
        alreadyDiscountText = findViewById(R.id.tv_already_discount);
        alreadyDiscountText.setText("¥0.00");
        deliveryInitText = findViewById(R.id.tv_delivery_init);
        // Builds the delivery hint from the localized prefix, the minimum delivery price and the
        // free-delivery threshold, both formatted from cents.
        deliveryInitText.setText(getString(R.string.print_order_tv_delivery_init) +
                FormatUtils.formatPrice(cart.getDeliveryMinPriceInCent()) +
                "       满" + String.format("¥%.2f", cart.getFreeDeliveryMinPriceInCent() / 100.0) + "免费配送");
        // Starts from the cart's stored delivery flag; bindCart and the delivery listener update
        // it later.
        addressLayout.setVisibility(cart.getIsRetailerDelivery() ? View.VISIBLE : View.GONE);
        submitText = findViewById(R.id.tv_submit);
        submitText.setOnClickListener(this);

    }
}
