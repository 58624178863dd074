/*
 * Plain data holder pairing a printing specification id and description with a page count.
 */
package com.pelnolix.commonutils.models;

public class PrintingSpecification {
    public int printingSpecificationId;

    public String printingSpecificationDescription;

    public int pageCount;
}
