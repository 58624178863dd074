package com.pelnolix.commonutils.models;

/**
 * One printed file within an order. It repeats the cart choices and adds descriptions for
 * specification, printing type, paper and binding.
 */
public class PrintingOrder {
    
    /**
     * printingItemId : 0
     * fileId : 0
     * fileName : string
     * fileType : string
     * printingSpecifiationDescription : string
     * isDoubleSided : true
     * printingTypeDescription : string
     * freePageCount : 0
     * startPageNumber : 0
     * endPageNumber : 0
     * copies : 0
     * unitPriceInCent : 0
     * paperSpecificationId : 0
     * paperSpecificationDescription : string
     * paperBindingId : 0
     * paperBindingDescription : string
     */
    
    public int printingItemId;
    public int fileId;
    public String fileName;
    public String fileType;
    public String printingSpecifiationDescription;
    public boolean isDoubleSided;
    public String printingTypeDescription;
    /**
     * freePageCount is stored apart from the startPageNumber to endPageNumber range; none of these
     * values are checked here.
     */
    public int freePageCount;
    public int startPageNumber;
    public int endPageNumber;
    public int copies;
    public int unitPriceInCent;
    public int paperSpecificationId;
    public String paperSpecificationDescription;
    public int paperBindingId;
    public String paperBindingDescription;
}
