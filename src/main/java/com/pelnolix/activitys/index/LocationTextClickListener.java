/*
 * Click listener for the activity's place text. The intent carries no extras, so
 * MapDispalyActivity gets nothing from this screen.
 */
package com.pelnolix.activitys.index;

import android.content.Intent;
import android.view.View;

/**
 * The place text opens the map of shops around the device.
 */
class LocationTextClickListener implements View.OnClickListener {
    private final NewIndexActivity activity;

    LocationTextClickListener(NewIndexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, MapDispalyActivity.class));
    }
}
