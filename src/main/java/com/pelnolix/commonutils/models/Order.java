/*
 * Holds one order from JSON; totalExtraPriceInCent arrives from the server and is not summed here
 * from the list.
 */
package com.pelnolix.commonutils.models;

import java.util.List;

/**
 * A print order as created by RetailerService.createOrder; the extra prices are in cents, one per
 * printing item.
 */
public class Order {
    public String orderId;
    public int totalExtraPriceInCent;
    public List<Integer> printingItemExtraPriceInCent;
}
