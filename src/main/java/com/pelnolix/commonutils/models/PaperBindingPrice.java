/*
 * Plain holder for one paper binding option, by id and description, with its price in cents.
 */
package com.pelnolix.commonutils.models;

public class PaperBindingPrice {
    
    /**
     * paperBindingId : 0
     * paperBindingDescription : string
     * priceInCent : 0
     */
    
    public int paperBindingId;
    public String paperBindingDescription;
    public int priceInCent;
}
