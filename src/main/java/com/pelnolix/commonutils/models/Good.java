package com.pelnolix.commonutils.models;

import java.util.Date;
import java.util.List;

public class Good {
    
    /**
     * goodId : 1
     * title : 一台空气压缩机，用着还行
     * originalPriceInCent : 8600
     * presentPriceInCent : 7400
     * isForSale : true
     * isFixedPrice : true
     * count : 1
     * isNew : false
     * sellerId : string
     * sellerUniversityName : 香港大学
     * sellerName : string
     * sellerPortrait : something
     * time : 2017-11-20 23:00:00
     * description : string
     * advertisementId : 0
     * advertiserId : 0
     * advertiserName : string
     * adveriserPortrait : string
     * advertisementOrderId : 0
     * link : string
     * content : string
     * pictures : string
     */
    
    public int goodId;
    /**
     * advertisementId is a boxed Integer, unlike the other ids, so it can be null; check for null
     * before unboxing.
     */
    public Integer advertisementId;
    public String sellerPortrait;
    public int advertiserId;
    public boolean isNew;
    /**
     * Prices are whole cents: the sample's 8600 and 7400 mean 86.00 and 74.00.
     */
    public int presentPriceInCent;
    public int originalPriceInCent;
    public String title;
    public boolean isFixedPrice;
    public int advertisementOrderId;
    public String adveriserPortrait;
    public Date time;
    public String advertiserName;
    public int count;
    public List<String> pictures;
    public String sellerId;
    public boolean isForSale;
    public String content;
    public String sellerName;
    public String sellerUniversityName;
    public String link;
    public String description;
    
}
