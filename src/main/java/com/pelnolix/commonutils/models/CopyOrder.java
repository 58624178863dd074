package com.pelnolix.commonutils.models;

/**
 * One ordered copy line. Prices are whole cents in an int, so unitPriceInCent 250 means 2.50.
 */
public class CopyOrder {
    
    /**
     * copyItemId : 0
     * copyId : 0
     * name : string
     * samplePicture : string
     * thumbnail : string
     * copies : 0
     * pageNumber : 0
     * paperSpecificationId : 0
     * paperSpecificationDescription : string
     * unitPriceInCent : 0
     */
    
    public int copyItemId;
    public int copyId;
    public String name;
    public String samplePicture;
    public String thumbnail;
    public int copies;
    public int pageNumber;
    public int paperSpecificationId;
    public String paperSpecificationDescription;
    public int unitPriceInCent;
}
