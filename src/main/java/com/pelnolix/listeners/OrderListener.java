/*
 * A single callback that passes a TotalOrder to whatever implements it.
 */
package com.pelnolix.listeners;

import com.pelnolix.commonutils.models.TotalOrder;

public interface OrderListener {
    public void onOrder(TotalOrder order);
}
