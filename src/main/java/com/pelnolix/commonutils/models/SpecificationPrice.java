/*
 * Single- and double-sided prices for one paper specification, keyed by its id and description.
 */
package com.pelnolix.commonutils.models;

public class SpecificationPrice {
    public int singleSidedPriceInCent;

    public int doubleSidedPriceInCent;

    public String paperSpecificationDescription;

    public int paperSpecificationId;
}
