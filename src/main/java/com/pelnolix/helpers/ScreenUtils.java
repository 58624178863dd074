/*
 * Holds one static lookup of a system dimension by its resource name.
 */
package com.pelnolix.helpers;

import android.content.Context;

/**
 * Screen measurements that layouts under a translucent status bar need.
 */
public class ScreenUtils {
    /**
     * Height of the system status bar in pixels, or 0 when the system does not give one.
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when no such framework resource exists, which is why only
        // positive ids are read.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
