/*
 * One record covering goods, printing, copy and scanning orders: buyer, seller and retailer
 * details, good id and count, item lists per order kind, prices, discount, delivery fee, payment
 * method, status and a timestamp for each stage from submission to completion or cancellation.
 */
package com.pelnolix.commonutils.models;

import java.util.Date;
import java.util.List;

public class TotalOrder {
    public String title;

    public Date submittedTime;

    public Date abortedTime;

    public int unitPriceInCent;

    public String sellerId;

    public String picture;

    public int goodCount;

    public String sellerUniversityName;

    public int goodId;

    public String goodOrderId;

    /**
     * Each item list has no initialiser, so any of them stays null until set.
     */
    public List<ScanningOrder> scanningItems;

    public String sellerName;

    public Date userPaidTime;

    public Date retailerAcceptedTime;

    public List<PrintingOrder> printingItems;

    public String scanningOrderId;

    public Date retailerDeliveriedTime;

    public List<CopyOrder> copyItems;

    public Date completedTime;

    public int deliveryFeeInCent;

    public int sellerDiscountInCent;

    public String retailerId;

    public int originalPriceInCent;

    public String remark;

    public String orderId;

    public int buyerId;

    public boolean isGuardFree;

    public String retailerAddress;

    public int status;

    public Date retailerPrintedTime;

    public int deliveryAddressId;

    /**
     * An int here, whereas Reward keeps its timeToLive as a long.
     */
    public int timeToLive;

    public Date cancelledTime;

    public String sellerPortrait;

    public int paymentMethod;

    public int totalPriceInCent;

    public Date userCancelledTime;

    public int actualPriceInCent;

    public int paidByIncoinInCent;

    public String retailerName;

    public Date userSubmittedTime;

    public boolean isRetailerDelivery;

    public String retailerTelephone;
}
