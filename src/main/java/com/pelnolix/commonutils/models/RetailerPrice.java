/*
 * Groups a retailer's binding price list with its per-specification price list.
 */
package com.pelnolix.commonutils.models;

import java.util.List;

public class RetailerPrice {
    public List<PaperBindingPrice> paperBindingPrices;

    public List<SpecificationPrice> paperSpecificationPrices;
}
