/*
 * Keeps a Socket.IO connection to a notification server for the current user and turns each
 * incoming notification event into a system notification. onStartCommand reads the user from the
 * USERID extra and replaces any existing socket with a new one whose query carries the user id and
 * token. A missing user, or a user id equal to the login_userid string resource, only disconnects.
 * Each event is parsed into a NotificationMessage, posted under a tag built from its id and
 * acknowledged to the server; on destroy the socket is closed and a service_restart broadcast is
 * sent.
 */
package com.pelnolix.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelnolix.R;
import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.models.UserId;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

public class NotificationService extends Service {

    private NotificationManager notificationManager = null;
    private Socket socket = null;

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Enters the foreground at creation with id -123 and an empty Notification, and passes the
        // same id to DisableForegroundService.start.
        startForeground(-123, new Notification());
        DisableForegroundService.start(this, -123);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("NotificationService", "server have been destroyed");
        if (socket != null) socket.disconnect();
        // Sent after the socket is closed, on every destruction of the service.
        sendBroadcast(new Intent("service_restart"));
    }

    /**
     * Gson fills these fields from the event JSON by field name; a key that is absent leaves its
     * field null.
     */
    private static class NotificationMessage {
        private String title;
        private String content;
        private String url;
        private String id;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String userStr = intent != null ? intent.getStringExtra("USERID") : null;
        UserId user = null;
        if (userStr != null) {
            user = BaseRequest.gson.fromJson(userStr, UserId.class);
        }

        Log.d("NotificationService", "onStartCommand");

        // Without a usable user there is nothing to subscribe to, so an open connection is closed
        // and cleared.
        if (user == null || user.userId.equals(getString(R.string.login_userid))) {
            Log.d("NotificationService", "no userId");
            if (socket != null) {
                Log.d("NotificationService", "disconnect socket");
                socket.disconnect();
                socket = null;
            }
        } else {
            try {
                // The old socket is disconnected before being replaced so that only one connection
                // stays open per service.
                if (socket != null) {
                    Log.d("NotificationService", "disconnect socket");
                    socket.disconnect();
                }

                IO.Options opts = new IO.Options();
                // forceNew makes IO.socket open a new manager instead of reusing a cached one for
                // the same URL, so the new query with the current token is sent.
                opts.forceNew = true;
                opts.query = "userId=" + user.userId + "&token=" + user.token;
                // The pelnolix.notification.url system property overrides the default server URL.
                socket = IO.socket(System.getProperty("pelnolix.notification.url", "http://203.0.113.10:3002/notification"), opts);
                socket.on("connect", new io.socket.emitter.Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d("NotificationService", "remote notification server is connected");
                    }
                }).on("disconnect", new io.socket.emitter.Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d("NotificationService", "remote notifcation server is disconnected");
                    }
                }).on("notification", new io.socket.emitter.Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // The first argument is the message payload, parsed through its string
                        // form.
                        NotificationMessage message = BaseRequest.gson.fromJson(args[0]
                                .toString(), NotificationMessage.class);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(NotificationService.this);
                        builder.setContentTitle(message.title)
                                .setContentText(message.content)
                                .setSmallIcon(R.mipmap.notification_icon)
                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                .setVibrate(new long[]{0, 200, 200, 200, 200})
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .setLights(getResources().getColor(R.color.sky_blue), 1000, 1000)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.content))
                                .setAutoCancel(true);

                        // Tapping opens Navigation2Activity with REDIRECT_ACTION and the message's
                        // url.
                        Intent intent = new Intent(NotificationService.this, Navigation2Activity.class);
                        intent.setAction("REDIRECT_ACTION");
                        intent.putExtra("url", message.url);
                        // One request code per message, so each notification keeps its own url
                        builder.setContentIntent(PendingIntent.getActivity(NotificationService.this, String.valueOf(message.id).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));

                        // The tag comes from the message id and the id is fixed at 0, so a message
                        // with a repeated id replaces its earlier notification while different ids
                        // stack.
                        notificationManager.notify("NotificationService/" + message.id, 0, builder.build());
                        // The last argument acknowledges the message to the server
                        ((io.socket.client.Ack) args[args.length - 1]).call("ok");
                    }
                });
                socket.connect();
            } catch (URISyntaxException ex) {
                Log.e("NotificationService", ex.getMessage());
            }
        }

        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
