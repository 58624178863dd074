/*
 * Ignores every action except the restart one and starts NotificationService with an explicit
 * intent.
 */
package com.pelnolix.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.services.NotificationService;

/**
 * Receives "service_restart", which NotificationService sends when it is destroyed, and starts it
 * again with the saved UserId, the same way MyApplication starts it.
 */
public class ServiceRestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("service_restart".equals(intent.getAction())) {
            Intent service = new Intent(context, NotificationService.class);
            // The UserId is read from UserPreferences at each restart and sent as JSON text under
            // "USERID".
            service.putExtra("USERID", BaseRequest.gson.toJson(UserPreferences.getObject(context, UserId.class)));
            context.startService(service);
        }
    }
}
