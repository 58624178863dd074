/*
 * Plain holder for one print request. It has the same choices as PrintingCart, but uses a fileId
 * instead of a File, has no pageCount and adds extraPriceInCent.
 */
package com.pelnolix.commonutils.models;

public class PrintingItem {
    public int printingSpecificationId;
    public int fileId;
    public boolean isDoubleSided;
    public int freePageCount;
    public int copies;
    public int startPageNumber;
    public int endPageNumber;
    public int printingType;
    public int paperSpecificationId;
    public int paperBindingId;
    public int unitPriceInCent;
    public int extraPriceInCent;
    public int paperId;
}
