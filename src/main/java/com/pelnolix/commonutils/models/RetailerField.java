/*
 * Mutable record of order fields: address and retailer ids, submit and paid times, delivery and
 * urgency flags, remark, payment method, status and several int price amounts.
 */
package com.pelnolix.commonutils.models;

import java.util.Date;

public class RetailerField {
    public int deliveryAddressId;

    public String retailerId;

    public Date userSubmittedTime;

    public boolean isRetailerDelivery;

    public int totalPriceInCent;

    public int extraPriceInCent;

    public String userRemark;

    public boolean isUrgent;

    public int payByIncoinsInCent;

    public int actualPriceInCent;

    public Date userPaidTime;

    public int paymentMethod;

    public int status;
}
