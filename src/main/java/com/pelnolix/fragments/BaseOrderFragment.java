/*
 * Both default hooks do nothing; a subclass that overrides onCountdownTick without calling super
 * skips decrementCountdowns.
 */
package com.pelnolix.fragments;

/**
 * Base for the order pages whose rows can be paid (all and unpaid orders). refresh goes to
 * reloadOrders and the countdown tick to onCountdownTick, then decrementCountdowns.
 */
public abstract class BaseOrderFragment extends BaseFragment2 {

    @Override
    public void refresh() {
        reloadOrders();
    }

    /**
     * Empty by default, so refresh and reload do nothing until a subclass overrides this.
     */
    public void reloadOrders() {
    }

    @Override
    public void updateCountdowns() {
        onCountdownTick();
    }

    public void onCountdownTick() {
        decrementCountdowns();
    }
}
