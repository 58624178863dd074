/*
 * Callback for an item's action or toggle at a list position.
 */
package com.pelnolix.listeners;

import android.view.View;

public interface ItemListener {
    public void onItemAction(View v, int position, Object action);
    public void onItemToggle(View v, int position, boolean isChecked);
}
