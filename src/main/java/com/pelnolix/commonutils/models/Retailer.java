/*
 * Holds one shop in public JSON fields; distance is a boxed Double, so a missing value stays null
 * rather than 0.
 */
package com.pelnolix.commonutils.models;

/**
 * A print shop. latitude and longitude are decimal texts and may be null; distance is in km and
 * null when unknown. Fees are in cents.
 */
public class Retailer {
    public String retailerId;
    public String retailerName;
    public String retailerAddress;
    public String retailerTelephone;
    public String retailerPortrait;
    public String thumbnail;
    public String retailerIntroduction;
    public String retailerOpeningHours;
    /**
     * These are strings, so a caller has to check them for null and then parse them, for example
     * with Double.parseDouble.
     */
    public String latitude;
    public String longitude;
    public Double distance;
    public int deliveryFeeInCent;
    public int deliveryMinPriceInCent;
    public int freeDeliveryMinPriceInCent;
    public int urgentFeeInCent;
    public boolean isOpen;
    public boolean isDeliverable;
    public boolean isDirectSale;
    public boolean isGuardFree;
    public boolean isSelfService;
    public boolean isIncoinSupporter;
    public boolean isFreePageSupporter;
}
