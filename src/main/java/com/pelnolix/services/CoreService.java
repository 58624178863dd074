/*
 * A started Service subclass with no start logic of its own.
 */
package com.pelnolix.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's core background service, started by MyApplication in the main process. Nothing binds
 * to it and no caller hands it work, so it only keeps a started service alive for the process.
 */
public class CoreService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses every bind request, so the service can only be started.
        return null;
    }
}
