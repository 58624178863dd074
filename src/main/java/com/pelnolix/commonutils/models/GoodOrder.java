/*
 * Plain holder for one goods order's price breakdown, with every amount in integer cents. No field
 * is computed from the others.
 */
package com.pelnolix.commonutils.models;

public class GoodOrder {
    
    /**
     * goodId : 0
     * unitPriceInCent : 0
     * count : 0
     * totalPriceInCent : 0
     * sellerDiscountInCent : 0
     * deliveryFeeInCent : 0
     * paidByIncoinInCent : 0
     * actualPriceInCent : 0
     */
    
    public int goodId;
    public int unitPriceInCent;
    public int count;
    public int totalPriceInCent;
    public int sellerDiscountInCent;
    public int deliveryFeeInCent;
    public int paidByIncoinInCent;
    public int actualPriceInCent;
    
}
