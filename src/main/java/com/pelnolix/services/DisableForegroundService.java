/*
 * Short-lived helper service made of one static launcher and one start command that enters and
 * leaves the foreground in a single pass.
 */
package com.pelnolix.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Takes away the notification of a service that has just called startForeground: this helper goes
 * to the foreground with the same notification id and stops at once, which removes the shared
 * notification while the other service keeps its foreground priority.
 */
public class DisableForegroundService extends Service {

    /**
     * The caller should already be in the foreground with notificationId, since the helper's
     * notification reuses that id.
     */
    public static void start(Service service, int notificationId) {
        Intent intent = new Intent(service, DisableForegroundService.class);
        intent.putExtra("NOTIFICATION_ID", notificationId);
        service.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra falls back to id 0.
        startForeground(intent.getIntExtra("NOTIFICATION_ID", 0), new Notification());
        stopForeground(true);
        stopSelf();
        // The service is not sticky, so once it stops the system does not restart it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
