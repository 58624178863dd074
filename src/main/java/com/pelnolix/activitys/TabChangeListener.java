/*
 * Implements TabHost's change callback with empty bodies, so selecting a tab starts no work from
 * this listener.
 */
package com.pelnolix.activitys;

import android.widget.TabHost;

import com.pelnolix.commonutils.models.UserId;

/**
 * NavigationActivity's tab changes. The tabs' own screens deal with a guest (the cloud drive and
 * the profile show their log-in prompts) and each indicator follows the selection through its
 * selector drawable, so a change of tab needs nothing more here.
 */
class TabChangeListener implements TabHost.OnTabChangeListener {
    TabChangeListener(NavigationActivity activity, UserId userId) {
    }

    @Override
    public void onTabChanged(String tabId) {
    }
}
