/*
 * Shows a mixed list of orders in three row kinds. The kind is chosen per item by which id is set
 * on the TotalOrder: a print order (orderId), a goods order (goodOrderId), or else a scanning
 * order. onBindViewHolder fills each row from its order and uses order.status to show one action
 * layout. Holder buttons either hand the order to the OrderListener or send a cancel or confirm
 * update through Retrofit services on an RxJava io thread, opening AllOrderActivity when the
 * request completes. Goods rows run a one-second UI loop that shows timeToLive, which only
 * decrementCountdowns lowers.
 */
package com.pelnolix.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.activitys.print.AllOrderActivity;
import com.pelnolix.activitys.print.RetailerDetailActivity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.OrderApi;
import com.pelnolix.commonutils.internetrequest.api.RetailerService;
import com.pelnolix.commonutils.models.CopyOrder;
import com.pelnolix.commonutils.models.PrintingOrder;
import com.pelnolix.commonutils.models.ScanningOrder;
import com.pelnolix.commonutils.models.TotalOrder;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.listeners.OrderListener;
import com.pelnolix.views.OrderCopyView;
import com.pelnolix.views.OrderPrintingView;
import com.pelnolix.views.OrderScanningView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    private List<TotalOrder> orders;
    /**
     * Only the value 0 is tested. In mode 0, binding sets the status image and the not-accepted
     * notice from the order status; in any other mode those views are left as they are.
     */
    private int mode;
    private RetailerService orderApi = null;
    private OrderApi goodOrderApi = null;
    /**
     * Supplies the userId and token sent with every cancel and confirm request made from the
     * holders.
     */
    private UserId user = null;

    private OrderListener listener = null;

    public OrderAdapter(Context context, int mode) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.orders = new ArrayList<>();
        this.mode = mode;

        // The fields start out null, so each constructor call creates both API clients from the
        // shared BaseRequest.retrofit instance and reads the stored UserId.
        if (orderApi == null) {
            orderApi = BaseRequest.retrofit.create(RetailerService.class);
        }

        if (goodOrderApi == null) {
            goodOrderApi = BaseRequest.retrofit.create(OrderApi.class);
        }

        if (user == null) {
            user = UserPreferences.getObject(context, UserId.class);
        }
    }

    public void setListener(OrderListener listener) {
        this.listener = listener;
    }

    public void appendOrders(List<TotalOrder> orders) {
        int count = this.orders.size();
        this.orders.addAll(orders);
        // count is the first new position: 4 existing orders plus 3 appended notifies the range 4
        // to 6. The parameter shadows the field, so orders.size() is the appended count.
        notifyItemRangeInserted(count, orders.size());
    }

    // 0: print order, 1: good order, 2: scanning order
    @Override
    public int getItemViewType(int position) {
        // orderId is checked first, so an order with both ids set is treated as a print order. An
        // order with neither id set falls through to type 2.
        return (orders.get(position).orderId != null) ? 0 :
                ((orders.get(position).goodOrderId != null) ? 1 : 2);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type maps to a holder class here, and the casts in onBindViewHolder depend on
        // getItemViewType returning the same value for that position.
        return (viewType == 0) ? new AllOrderHolder(inflater.inflate(R.layout.item_all_order, parent, false)) :
                ((viewType == 1) ? new GoodOrderHolder(inflater.inflate(R.layout.item_good_order, parent, false)) :
                        new ScanningHolder(inflater.inflate(R.layout.item_scanning_order, parent, false)));
    }

    public void openAllOrders() {
        Intent intent = new Intent(context, AllOrderActivity.class);
        // SINGLE_TOP reuses an AllOrderActivity already on top of the task instead of stacking
        // another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private void resetButtons(RecyclerView.ViewHolder holder) {
        // Hides all four action layouts so that binding can then show exactly one of them; a
        // recycled holder would otherwise keep the previous order's buttons. ScanningHolder is not
        // handled here; its two layouts are hidden in onBindViewHolder.
        if (holder instanceof AllOrderHolder) {
            ((AllOrderHolder) holder).unreceivedLayout.setVisibility(View.GONE);
            ((AllOrderHolder) holder).unpaidLayout.setVisibility(View.GONE);
            ((AllOrderHolder) holder).completedLayout.setVisibility(View.GONE);
            ((AllOrderHolder) holder).cancelLayout.setVisibility(View.GONE);
        } else if (holder instanceof GoodOrderHolder) {
            ((GoodOrderHolder) holder).unreceivedLayout.setVisibility(View.GONE);
            ((GoodOrderHolder) holder).unpaidLayout.setVisibility(View.GONE);
            ((GoodOrderHolder) holder).completedLayout.setVisibility(View.GONE);
            ((GoodOrderHolder) holder).cancelLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            AllOrderHolder allOrderHolder = (AllOrderHolder) holder;
            final TotalOrder order = orders.get(position);

            allOrderHolder.retailerView.setText(order.retailerName);
            // Null item lists count as zero. The int sum is computed before the string
            // concatenation, so 2 copy items and 3 printing items show as "5".
            allOrderHolder.typesView.setText(((order.copyItems == null) ? 0 : order.copyItems.size()) +
                    ((order.printingItems == null) ? 0 : order.printingItems.size()) + "");
            // Amounts are kept in cents and divided by 100.0 for display, so 1250 shows as
            // "¥12.50".
            allOrderHolder.priceView.setText(String.format("¥%.2f", order.totalPriceInCent / 100.0));
            // The discount is the total minus the actual price, so a total of 1500 and an actual
            // price of 1250 show "¥2.50".
            allOrderHolder.discountPriceView.setText(String.format("¥%.2f",
                    ((double) (order.totalPriceInCent - order.actualPriceInCent) / 100)));
            allOrderHolder.deliveryPriceView.setText(String.format("¥%.2f", order.deliveryFeeInCent / 100.0));
            allOrderHolder.realPayView.setText(String.format("¥%.2f", order.actualPriceInCent / 100.0));
            allOrderHolder.submitTimeView.setText(FormatUtils.createDateTimeFormat().format
                    (order.userSubmittedTime));
            allOrderHolder.orderIdView.setText(order.orderId);
            // With no user cancel time, the view's text is not written here.
            if (order.userCancelledTime != null) {
                allOrderHolder.cancelTimeView.setText(FormatUtils.createDateTimeFormat().format
                        (order.userCancelledTime));
            }
            // The click handlers of this holder read this order reference.
            allOrderHolder.order = orders.get(position);


            // In mode 0, status 0, 1 and 5 each get their own image. Statuses 2 to 4 show the
            // notice text and clear the image. Any other status only clears the image.
            if (mode == 0) {
                allOrderHolder.notAcceptView.setVisibility(View.GONE);

                if (order.status == 0) {
                    allOrderHolder.statusImage.setImageResource(R.mipmap.unpaid);
                } else if (order.status == 1) {
                    allOrderHolder.statusImage.setImageResource(R.mipmap.completed);
                } else if (order.status == 5) {
                    allOrderHolder.statusImage.setImageResource(R.mipmap.unreceived);
                } else if (order.status >= 2 && order.status <= 4) {
                    allOrderHolder.notAcceptView.setVisibility(View.VISIBLE);

                    // When isGuardFree is set, only status 2 gets its own text
                    // (all_order_retailer_is_guard); otherwise statuses 2, 3 and 4 each get a
                    // separate retailer notice.
                    if (!order.isGuardFree) {
                        switch (order.status) {
                            case 2:
                                allOrderHolder.notAcceptView.setText(R.string.all_order_retailer_not_accept);
                                break;
                            case 3:
                                allOrderHolder.notAcceptView.setText(R.string.all_order_retailer_not_print);
                                break;
                            case 4:
                                allOrderHolder.notAcceptView.setText(R.string.all_order_retailer_not_deliver);
                                break;
                        }
                    } else {
                        if (order.status == 2) {
                            allOrderHolder.notAcceptView.setText(R.string.all_order_retailer_is_guard);
                        }
                    }

                    allOrderHolder.statusImage.setImageBitmap(null);
                } else {
                    allOrderHolder.statusImage.setImageBitmap(null);
                }
            }

            resetButtons(allOrderHolder);

            // Runs in every mode: 0 shows the unpaid buttons, 1 the completed ones, 5 the
            // unreceived ones, and 2 to 4 show none. Any other value, for example -1, shows the
            // cancel layout.
            if (order.status == 0) {
                allOrderHolder.unpaidLayout.setVisibility(View.VISIBLE);
            } else if (order.status == 1) {
                allOrderHolder.completedLayout.setVisibility(View.VISIBLE);
            } else if (order.status == 5) {
                allOrderHolder.unreceivedLayout.setVisibility(View.VISIBLE);
            } else if (!(order.status >= 2 && order.status <= 4)) {
                allOrderHolder.cancelLayout.setVisibility(View.VISIBLE);
            }


            // The item views are rebuilt on every bind: the old children are removed and a new
            // OrderCopyView or OrderPrintingView is created for each item.
            allOrderHolder.copyItemsLayout.removeAllViews();
            allOrderHolder.printingItemsLayout.removeAllViews();

            List<CopyOrder> copyOrders = order.copyItems;
            if (copyOrders != null) {
                for (int i = 0; i < copyOrders.size(); ++i) {
                    OrderCopyView view = new OrderCopyView(context);
                    view.setData(copyOrders.get(i));
                    allOrderHolder.copyItemsLayout.addView(view);
                }
            }

            List<PrintingOrder> printingOrders = order.printingItems;
            if (printingOrders != null) {
                for (int i = 0; i < printingOrders.size(); ++i) {
                    OrderPrintingView view = new OrderPrintingView(context);
                    view.setData(printingOrders.get(i));
                    allOrderHolder.printingItemsLayout.addView(view);
                }
            }

        } else if (getItemViewType(position) == 1) {
            GoodOrderHolder goodOrderHolder = (GoodOrderHolder) holder;
            TotalOrder order = orders.get(position);

            // Stored for the click handlers and for the countdown loop started in the
            // GoodOrderHolder constructor.
            goodOrderHolder.order = order;
            ImageLoader.getInstance().displayImage(order.sellerPortrait, goodOrderHolder.userIconView, ImageLoaderHelper.displayOptions);
            ImageLoader.getInstance().displayImage(order.picture, goodOrderHolder.iconView, ImageLoaderHelper.displayOptions);
            goodOrderHolder.retailerView.setText(order.sellerName);
            goodOrderHolder.nameView.setText(order.title);
            // formatPrice is given the raw cent amounts, as in the scanning branch.
            goodOrderHolder.presentPriceView.setText(FormatUtils.formatPrice
                    (order.actualPriceInCent));
            goodOrderHolder.originalPriceView.setText(FormatUtils.formatPrice
                    (order.originalPriceInCent));

            goodOrderHolder.submitTimeView.setText(FormatUtils.createDateTimeFormat().format
                    (order.submittedTime));
            // timeToLive is in seconds, split without zero padding: 125 shows as "2" and "5".
            goodOrderHolder.countDownMinuteView.setText(order.timeToLive / 60 + "");
            goodOrderHolder.countDownSecondView.setText(order.timeToLive % 60 + "");

            if (order.cancelledTime != null) {
                goodOrderHolder.cancelTimeView.setText(FormatUtils.createDateTimeFormat().format
                        (order.cancelledTime));
            }

            // Written after cancelledTime, so when both times are set, the user's cancel time is
            // the one shown.
            if (order.userCancelledTime != null) {
                goodOrderHolder.cancelTimeView.setText(FormatUtils.createDateTimeFormat().format
                        (order.userCancelledTime));
            }

            if (mode == 0) {
                goodOrderHolder.notAcceptView.setVisibility(View.GONE);
                // The image is made visible first because an earlier bind of this recycled holder
                // may have hidden it. Status 0 then hides it again, since goods orders have no
                // unpaid image.
                goodOrderHolder.statusImage.setVisibility(View.VISIBLE);

                if (order.status == 0) {
                    goodOrderHolder.statusImage.setVisibility(View.GONE);
                } else if (order.status == 1) {
                    goodOrderHolder.statusImage.setImageResource(R.mipmap.completed);
                } else if (order.status == 5) {
                    goodOrderHolder.statusImage.setImageResource(R.mipmap.unreceived);
                } else if (order.status >= 2 && order.status <= 4) {
                    goodOrderHolder.notAcceptView.setVisibility(View.VISIBLE);
                    goodOrderHolder.statusImage.setVisibility(View.GONE);
                } else {
                    goodOrderHolder.statusImage.setVisibility(View.GONE);
                }
            }

            resetButtons(goodOrderHolder);

            if (order.status == 0) {
                goodOrderHolder.unpaidLayout.setVisibility(View.VISIBLE);
            } else if (order.status == 1) {
                goodOrderHolder.completedLayout.setVisibility(View.VISIBLE);
            } else if (order.status == 5) {
                goodOrderHolder.unreceivedLayout.setVisibility(View.VISIBLE);
            } else if (!(order.status >= 2 && order.status <= 4)) {
                goodOrderHolder.cancelLayout.setVisibility(View.VISIBLE);
            }

            // Only unpaid goods orders show the countdown. An order the loop has moved to status
            // -1 loses it on the next bind.
            if (order.status == 0) {
                goodOrderHolder.countDownLayout.setVisibility(View.VISIBLE);
            } else {
                goodOrderHolder.countDownLayout.setVisibility(View.GONE);
            }
        } else {
            ScanningHolder scanningHolder = (ScanningHolder) holder;
            TotalOrder order = orders.get(position);

            scanningHolder.order = order;
            scanningHolder.retailerView.setText(order.retailerName);
            scanningHolder.realPayView.setText(FormatUtils.formatPrice(order.actualPriceInCent));
            scanningHolder.submitTimeView.setText(FormatUtils.createDateTimeFormat().format
                    (order.userSubmittedTime));

            // Scanning rows know only two states: status 0 is unpaid, and every other value,
            // including 2 to 5, is shown as completed. Both layouts are hidden first so that only
            // one stays visible.
            scanningHolder.unpaidLayout.setVisibility(View.GONE);
            scanningHolder.completedLayout.setVisibility(View.GONE);
            if (order.status == 0) {
                scanningHolder.statusImage.setImageResource(R.mipmap.unpaid);
                scanningHolder.unpaidLayout.setVisibility(View.VISIBLE);
            } else {
                scanningHolder.statusImage.setImageResource(R.mipmap.completed);
                scanningHolder.completedLayout.setVisibility(View.VISIBLE);
            }

            scanningHolder.scanningItemsLayout.removeAllViews();
            // A null item list leaves the row with no item views.
            if (order.scanningItems != null) {
                for (ScanningOrder subOrder : order.scanningItems) {
                    OrderScanningView view = new OrderScanningView(context);
                    view.setData(subOrder);
                    scanningHolder.scanningItemsLayout.addView(view);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    public void setOrders(List<TotalOrder> orders) {
        // The orders are copied into the adapter's own list, so the caller's list object is not
        // kept. The TotalOrder objects themselves are shared, so changes made by
        // decrementCountdowns and by the countdown loop are visible to the caller.
        this.orders.clear();
        this.orders.addAll(orders);
        notifyDataSetChanged();
    }


    /**
     * Ticks one second off every good order. An order stops at -1, which the holder's runnable
     * treats as expired while the order is unpaid, so a value of 0 goes to -1 and then stays
     * there.
     */
    public void decrementCountdowns() {
        // This method only changes the data and makes no notify call; the new values reach the
        // screen through each GoodOrderHolder's one-second loop or through the next bind.
        for (int i = 0; i < orders.size(); ++i) {
            TotalOrder order = orders.get(i);
            // Print and scanning orders have no goodOrderId, so they are skipped.
            if (order.goodOrderId != null && order.timeToLive != -1) {
                --order.timeToLive;
            }
        }
    }

    public class GoodOrderHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        private ImageView userIconView;
        private ImageView iconView;
        private TextView retailerView;
        private TextView nameView;
        private TextView presentPriceView;
        private TextView originalPriceView;
        private TextView submitTimeView;
        private TextView cancelTimeView;
        private ImageView statusImage;
        private TextView notAcceptView;

        private TextView countDownMinuteView;
        private TextView countDownSecondView;
        private LinearLayout countDownLayout;

        /**
         * Null until the first bind. The countdown loop checks for null, because it can fire
         * before any order has been bound.
         */
        private TotalOrder order;

        private LinearLayout unpaidLayout;
        private LinearLayout completedLayout;
        private LinearLayout unreceivedLayout;
        private LinearLayout cancelLayout;

        public GoodOrderHolder(View itemView) {
            super(itemView);

            userIconView = (ImageView) itemView.findViewById(R.id.iv_user_icon);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            statusImage = (ImageView) itemView.findViewById(R.id.iv_status);
            retailerView = (TextView) itemView.findViewById(R.id.tv_retailer);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            presentPriceView = (TextView) itemView.findViewById(R.id.tv_present_price);
            originalPriceView = (TextView) itemView.findViewById(R.id.tv_orginal_price);
            // The strike-through flag is OR-ed into the existing paint flags, so the flags already
            // set stay in place.
            originalPriceView.getPaint().setFlags(originalPriceView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            notAcceptView = (TextView) itemView.findViewById(R.id.tv_retailer_not_accept);
            cancelTimeView = (TextView) itemView.findViewById(R.id.tv_cancel_time);
            submitTimeView = (TextView) itemView.findViewById(R.id.tv_submit_time);

            unpaidLayout = (LinearLayout) itemView.findViewById(R.id.ll_unpaid);
            completedLayout = (LinearLayout) itemView.findViewById(R.id.ll_completed);
            cancelLayout = (LinearLayout) itemView.findViewById(R.id.ll_cancel);
            unreceivedLayout = (LinearLayout) itemView.findViewById(R.id.ll_unreceived);

            countDownLayout = (LinearLayout) itemView.findViewById(R.id.ll_count_down);
            countDownMinuteView = (TextView) itemView.findViewById(R.id.tv_count_down_minute);
            countDownSecondView = (TextView) itemView.findViewById(R.id.tv_count_down_second);

            // Refresh the countdown every second; once it runs out, show the order as cancelled
            countDownLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The runnable only shows timeToLive, and only for an unpaid order: the others
                    // have no countdown and never expire. The value itself changes only through
                    // decrementCountdowns, so the display is at most one tick behind.
                    if (order != null && order.status == 0) {
                        if (order.timeToLive != -1) {
                            countDownMinuteView.setText(order.timeToLive / 60 + "");
                            countDownSecondView.setText(order.timeToLive % 60 + "");
                        } else {
                            countDownLayout.setVisibility(View.GONE);
                            // Setting status to -1 makes later ticks skip this order. It also
                            // makes a later bind show the cancel layout and hide the countdown,
                            // through the "any other status" branches.
                            order.status = -1;
                            statusImage.setImageBitmap(null);
                            resetButtons(GoodOrderHolder.this);
                            cancelLayout.setVisibility(View.VISIBLE);

                            // The cancel time is only filled in once; the order is no longer
                            // unpaid, so later ticks leave it alone.
                            if (order.cancelledTime == null) {
                                order.cancelledTime = new Date();
                                // The stored time is the current time moved back eight hours. Date
                                // normalizes a negative hour into the previous day. The value is
                                // kept on the shared order, so a rebind shows it through the
                                // cancelledTime branch.
                                order.cancelledTime.setHours(order.cancelledTime.getHours() - 8);
                                cancelTimeView.setText(FormatUtils.createDateTimeFormat().format(order.cancelledTime));
                            }
                        }
                    }
                    // The repost is unconditional, so each holder keeps one 1000 ms loop going
                    // from construction on, whatever order it is bound to; nothing in this class
                    // removes it.
                    countDownLayout.postDelayed(this, 1000);
                }
            }, 1000);

            // Each button works only while resetButtons and the status selection leave its layout
            // visible.
            itemView.findViewById(R.id.btn_cancel).setOnClickListener(this);
            itemView.findViewById(R.id.btn_complete).setOnClickListener(this);
            itemView.findViewById(R.id.btn_receive).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_complete) {
                if (listener != null) {
                    listener.onOrder(order);
                }
            } else if (id == R.id.btn_cancel) {
                // Cancels the goods order at once, without a confirmation dialog. The request runs
                // on the io scheduler and its callbacks on the main thread. Errors go to
                // ErrorHandler, and completion opens AllOrderActivity; the row itself is not
                // updated here.
                goodOrderApi.updateOrder(user.userId, order.goodOrderId, user.token, "cancel", 2)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.observers.DisposableObserver<String>() {
                            @Override
                            public void onError(Throwable e) {
                                ErrorHandler.handle(context, e);
                            }

                            @Override
                            public void onComplete() {
                                openAllOrders();
                            }

                            @Override
                            public void onNext(String result) {
                                handleResult(result);
                            }

                            public void handleResult(String result) {

                            }
                        });
            } else if (id == R.id.btn_receive) {
                // Same flow as the cancel request, sending "confirm" instead.
                goodOrderApi.updateOrder(user.userId, order.goodOrderId, user.token, "confirm", 2)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.observers.DisposableObserver<String>() {
                            @Override
                            public void onError(Throwable e) {
                                ErrorHandler.handle(context, e);
                            }

                            @Override
                            public void onComplete() {
                                openAllOrders();
                            }

                            @Override
                            public void onNext(String result) {
                                handleResult(result);
                            }

                            public void handleResult(String result) {

                            }
                        });
            }
        }
    }

    /**
     * Row for print orders, which carry copy and printing items, a price breakdown and a retailer
     * header that can be tapped.
     */
    class AllOrderHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        TextView retailerView;
        TextView typesView;
        TextView priceView;
        TextView discountPriceView;
        TextView deliveryPriceView;
        TextView realPayView;
        TextView submitTimeView;
        TextView cancelTimeView;
        TextView orderIdView;
        ImageView statusImage;
        LinearLayout unpaidLayout;
        LinearLayout completedLayout;
        LinearLayout unreceivedLayout;
        LinearLayout cancelLayout;
        LinearLayout copyItemsLayout;
        LinearLayout printingItemsLayout;
        CheckBox selectedCheckBox;
        TextView notAcceptView;

        TotalOrder order;

        public AllOrderHolder(View itemView) {
            super(itemView);
            retailerView = (TextView) itemView.findViewById(R.id.tv_retailer);
            typesView = (TextView) itemView.findViewById(R.id.tv_types);
            priceView = (TextView) itemView.findViewById(R.id.tv_price);
            discountPriceView = (TextView) itemView.findViewById(R.id.tv_discount_price);
            deliveryPriceView = (TextView) itemView.findViewById(R.id.tv_delivery_price);
            realPayView = (TextView) itemView.findViewById(R.id.tv_real_pay);
            submitTimeView = (TextView) itemView.findViewById(R.id.tv_submit_time);
            cancelTimeView = (TextView) itemView.findViewById(R.id.tv_cancel_time);
            orderIdView = (TextView) itemView.findViewById(R.id.tv_order_id);
            statusImage = (ImageView) itemView.findViewById(R.id.iv_status);
            unpaidLayout = (LinearLayout) itemView.findViewById(R.id.ll_unpaid);
            completedLayout = (LinearLayout) itemView.findViewById(R.id.ll_completed);
            cancelLayout = (LinearLayout) itemView.findViewById(R.id.ll_cancel);
            unreceivedLayout = (LinearLayout) itemView.findViewById(R.id.ll_unreceived);
            copyItemsLayout = (LinearLayout) itemView.findViewById(R.id.ll_copyitem);
            printingItemsLayout = (LinearLayout) itemView.findViewById(R.id.ll_printingitem);
            selectedCheckBox = (CheckBox) itemView.findViewById(R.id.cb_selected);
            notAcceptView = (TextView) itemView.findViewById(R.id.tv_retailer_not_accept);

            // Besides the three action buttons, the retailer header is clickable and opens the
            // retailer detail screen.
            itemView.findViewById(R.id.ll_retailer).setOnClickListener(this);
            itemView.findViewById(R.id.btn_cancel).setOnClickListener(this);
            itemView.findViewById(R.id.btn_complete).setOnClickListener(this);
            itemView.findViewById(R.id.btn_receive).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_complete) {
                if (listener != null) {
                    listener.onOrder(order);
                }
            } else if (id == R.id.btn_cancel) {
                // Unlike the goods row, cancelling a print order first asks for confirmation, and
                // the request is sent only from the positive button.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.delete_prompt)
                        .setMessage(R.string.delete_order)
                        .setPositiveButton(R.string.delete_ack, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                orderApi.updateOrder
                                        (user.userId, order.orderId, user.token, "cancel")
                                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                        .subscribe(new io.reactivex.observers.DisposableObserver<String>() {
                                            @Override
                                            public void onError(Throwable e) {
                                                ErrorHandler.handle(context, e);
                                            }

                                            @Override
                                            public void onComplete() {
                                                openAllOrders();
                                            }

                                            @Override
                                            public void onNext(String result) {
                                                handleResult(result);
                                            }

                                            public void handleResult(String result) {

                                            }
                                        });
                            }
                        })
                        .setNegativeButton(R.string.delete_back, new DialogInterface.OnClickListener() {
                            // The negative button has no action of its own, so choosing it only
                            // closes the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            } else if (id == R.id.btn_receive) {
                // Confirming receipt sends the request right away, without a dialog, and uses the
                // same thread handling and completion as cancel.
                orderApi.updateOrder
                        (user.userId, order.orderId, user.token, "confirm")
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.observers.DisposableObserver<String>() {
                            @Override
                            public void onError(Throwable e) {
                                ErrorHandler.handle(context, e);
                            }

                            @Override
                            public void onComplete() {
                                openAllOrders();
                            }

                            @Override
                            public void onNext(String result) {
                                handleResult(result);
                            }

                            public void handleResult(String result) {

                            }
                        });
            } else if (id == R.id.ll_retailer) {
                Intent intent=new Intent(context, RetailerDetailActivity.class);
                // The retailer id is passed as an Intent extra under the key "retailerId".
                intent.putExtra("retailerId",order.retailerId);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Row for scanning orders. It has only the complete button, which hands the order to the
     * listener.
     */
    public class ScanningHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView retailerView;
        private TextView realPayView;
        private TextView submitTimeView;
        private ImageView statusImage;

        private LinearLayout scanningItemsLayout;

        private LinearLayout unpaidLayout;
        private LinearLayout completedLayout;

        private Button completeButton;

        private TotalOrder order;

        public ScanningHolder(View itemView) {
            super(itemView);

            retailerView = (TextView) itemView.findViewById(R.id.tv_retailer);
            realPayView = (TextView) itemView.findViewById(R.id.tv_real_pay);
            statusImage = (ImageView) itemView.findViewById(R.id.iv_status);

            unpaidLayout = (LinearLayout) itemView.findViewById(R.id.ll_unpaid);
            completedLayout = (LinearLayout) itemView.findViewById(R.id.ll_completed);
            scanningItemsLayout = (LinearLayout) itemView.findViewById(R.id.ll_scanningitem);

            submitTimeView = (TextView) itemView.findViewById(R.id.tv_submit_time);

            completeButton = (Button) itemView.findViewById(R.id.btn_complete);
            completeButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // With no listener set, the tap does nothing.
            if (id == R.id.btn_complete) {
                if (listener != null) {
                    listener.onOrder(order);
                }
            }
        }
    }
}
