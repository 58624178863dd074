package com.pelnolix.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GoodReceiver extends BroadcastReceiver {

    private GoodListener listener = null;

    public void setListener(GoodListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts are dropped while no listener is set. Only the com.pelnolix.good action is
        // handled.
        if (intent.getAction().equals("com.pelnolix.good") && listener != null) {
            listener.onGoodReceived();
        }
    }

    public interface GoodListener {
        public void onGoodReceived();
    }
}
