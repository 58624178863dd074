/*
 * Turns a plain view click into a call on Listener carrying the integer id fixed at construction,
 * so one Listener can serve several views and tell them apart by that id.
 */
package com.pelnolix.generated.callback;

import android.view.View;

/**
 * Click listener that the data binding build generates: it hands the click to its binding with
 * the source id of the bound click handler.
 */
public final class OnClickListener implements View.OnClickListener {

    private final Listener mListener;
    private final int mSourceId;

    public OnClickListener(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(View callbackArg_0) {
        mListener._internalCallbackOnClick(mSourceId, callbackArg_0);
    }

    public interface Listener {
        void _internalCallbackOnClick(int sourceId, View callbackArg_0);
    }
}
