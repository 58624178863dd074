/*
 * Realm model of one retailer's cart. retailerId is the primary key and has no setter, so the key
 * is set when Realm creates the object and is never changed through this class. Copy and printing
 * items are held in RealmLists of CopyCart and PrintingCart rows. The fee fields, isBusiness and
 * isRetailerDelivery hold shop settings of the same kind as those on Retailer. On a managed
 * instance, every setter must run inside a Realm write transaction.
 */
package com.pelnolix.commonutils.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The local shopping cart of one retailer, kept in Realm under the retailer id. It holds the copy
 * and printing items, the retailer's price table as JSON text and its delivery fees in cents.
 */
public class Cart extends RealmObject {

    /**
     * Because this is the primary key, two carts for the same retailer cannot exist side by side
     * in Realm.
     */
    @PrimaryKey
    private String retailerId;

    private String retailerName;

    /**
     * Stored as raw JSON text; nothing in this class parses it.
     */
    private String retailerPrice;

    /**
     * All four amounts are integer cents, so 3.50 is stored as 350 and this class does no
     * rounding.
     */
    private int deliveryFeeInCent;
    private int deliveryMinPriceInCent;
    private int freeDeliveryMinPriceInCent;
    private int urgentFeeInCent;

    private boolean isBusiness;
    private boolean isRetailerDelivery;
    private boolean urgent;
    private boolean guardFree;

    private RealmList<CopyCart> copyItems;

    private RealmList<PrintingCart> printingItems;

    public String getRetailerId() {
        return retailerId;
    }

    public String getRetailerName() {
        return retailerName;
    }

    public void setRetailerName(String retailerName) {
        this.retailerName = retailerName;
    }

    public String getRetailerPrice() {
        return retailerPrice;
    }

    public void setRetailerPrice(String retailerPrice) {
        this.retailerPrice = retailerPrice;
    }

    public int getDeliveryFeeInCent() {
        return deliveryFeeInCent;
    }

    public void setDeliveryFeeInCent(int deliveryFeeInCent) {
        this.deliveryFeeInCent = deliveryFeeInCent;
    }

    public int getDeliveryMinPriceInCent() {
        return deliveryMinPriceInCent;
    }

    public void setDeliveryMinPriceInCent(int deliveryMinPriceInCent) {
        this.deliveryMinPriceInCent = deliveryMinPriceInCent;
    }

    public int getFreeDeliveryMinPriceInCent() {
        return freeDeliveryMinPriceInCent;
    }

    public void setFreeDeliveryMinPriceInCent(int freeDeliveryMinPriceInCent) {
        this.freeDeliveryMinPriceInCent = freeDeliveryMinPriceInCent;
    }

    public int getUrgentFeeInCent() {
        return urgentFeeInCent;
    }

    public void setUrgentFeeInCent(int urgentFeeInCent) {
        this.urgentFeeInCent = urgentFeeInCent;
    }

    /**
     * Both of these getters are named get..., while urgent and guardFree use is...; callers have
     * to use the names as they stand.
     */
    public boolean getIsBusiness() {
        return isBusiness;
    }

    public void setIsBusiness(boolean isBusiness) {
        this.isBusiness = isBusiness;
    }

    public boolean getIsRetailerDelivery() {
        return isRetailerDelivery;
    }

    public void setIsRetailerDelivery(boolean isRetailerDelivery) {
        this.isRetailerDelivery = isRetailerDelivery;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public boolean isGuardFree() {
        return guardFree;
    }

    public void setGuardFree(boolean guardFree) {
        this.guardFree = guardFree;
    }

    /**
     * On a managed cart this is the live RealmList, so adding to it inside a write transaction
     * changes the stored cart.
     */
    public RealmList<CopyCart> getCopyItems() {
        return copyItems;
    }

    /**
     * Replaces the whole list; on a managed cart this has to run inside a write transaction.
     */
    public void setCopyItems(RealmList<CopyCart> copyItems) {
        this.copyItems = copyItems;
    }

    public RealmList<PrintingCart> getPrintingItems() {
        return printingItems;
    }

    public void setPrintingItems(RealmList<PrintingCart> printingItems) {
        this.printingItems = printingItems;
    }
}
