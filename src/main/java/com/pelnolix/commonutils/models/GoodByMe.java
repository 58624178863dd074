package com.pelnolix.commonutils.models;

import java.util.Date;
import java.util.List;

public class GoodByMe {
    
    /**
     * goodOrderId : 1
     * goodId : 1
     * submittedTime : 2018-01-05T15:51:22.862Z
     * paidTime : 2018-01-05T15:51:22.862Z
     * deliveriedTime : 2018-01-05T15:51:22.862Z
     * completedTime : 2018-01-05T15:51:22.862Z
     * cancelledTime : 2018-01-05T15:51:22.862Z
     * abortedTime : 2018-01-05T15:51:22.862Z
     * status : 0
     * buyerId : 1
     * title : title
     * time : 2017-11-20 23:00:00
     * count : 2
     * originalPriceInCent : 100
     * presentPriceInCent : 458
     * isFixedPrice : true
     * isForSale : false
     * content : 内容内容内内
     * pictures : ["1","2"]
     * isNew : true
     */
    
    public String goodOrderId;
    public int goodId;
    public Date submittedTime;
    public Date paidTime;
    public Date deliveriedTime;
    public Date completedTime;
    public Date cancelledTime;
    public Date abortedTime;
    public int status;
    public String buyerId;
    public String title;
    public Date time;
    public int count;
    /**
     * In the sample presentPriceInCent 458 exceeds originalPriceInCent 100, so don't assume the
     * present price is a discount.
     */
    public int originalPriceInCent;
    public int presentPriceInCent;
    public boolean isFixedPrice;
    public boolean isForSale;
    public String content;
    public boolean isNew;
    public List<String> pictures;
}
