/*
 * Uploads local files to OSS one at a time and reports each uploaded file to a bound listener.
 * Paths arrive through the path and paths extras of start intents, or through enqueue from a bound
 * client. The queue keeps the current path at its head until the OssUploader observable completes
 * or fails; the path is then polled and processQueue starts the next one. Each upload runs in the
 * foreground under notification id -101, its result is posted under -102, and the service stops
 * itself when the queue is empty.
 */
package com.pelnolix.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.OssUploader;
import com.pelnolix.helpers.UriPathUtils;

import io.reactivex.observers.DisposableObserver;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class UploadService extends Service {

    /**
     * Returned from onBind so a client in the same process can call getService and then
     * setListener or enqueue.
     */
    private final IBinder binder = new LocalBinder();
    private UserId user;
    /**
     * Null until the first enqueue; while an upload runs, its path is the head.
     */
    private Queue<String> pendingPaths = null;
    private boolean bound = false;
    private UploadListener listener = null;
    private NotificationManager notificationManager = null;

    @Override
    public void onCreate() {
        super.onCreate();
        this.user = UserPreferences.getObject(this, UserId.class);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and then nothing is queued.
        if (intent == null) return Service.START_STICKY;

        String path = intent.getStringExtra("path");
        if (path != null) enqueue(path);

        String files = intent.getStringExtra("paths");
        if (files != null) {
            // paths holds a JSON array of path strings, and each one is queued in order, after a
            // single path from the path extra.
            List<String> filePaths = BaseRequest.gson.fromJson(files, new com.google.gson.reflect.TypeToken<List<String>>() {
            }.getType());
            for (String filePath : filePaths) {
                enqueue(filePath);
            }
        }

        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        this.bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        this.bound = false;
        return super.onUnbind(intent);
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    /**
     * A queue size of 1 after offer means no upload is running, since the running path stays at
     * the head. For example, once the queue has emptied, the next path sees size 1 and starts
     * work, while a second path added during an upload sees size 2 and waits.
     */
    public void enqueue(String path) {
        if (pendingPaths == null) {
            pendingPaths = new LinkedList<>();
            pendingPaths.offer(path);
            processQueue();
        } else {
            pendingPaths.offer(path);
            if (pendingPaths.size() == 1) processQueue();
        }
    }

    private void processQueue() {
        if (pendingPaths == null || pendingPaths.isEmpty()) {
            stopSelf();
        }
        else {
            // The current path stays at the head of the queue until its upload ends
            final String path = pendingPaths.peek();
            // The same builder is shared with OssUploader and with both final callbacks, so
            // progress and result text go onto one notification setup.
            final Notification.Builder builder = new Notification.Builder(this);
            final String fileName = UriPathUtils.getFileName(path);
            builder.setContentTitle(fileName)
                    .setContentText(getString(R.string.yinpan_uploading))
                    .setProgress(0, 0, true)
                    .setSmallIcon(R.mipmap.notification_icon)
                    .setOngoing(true);
            // The same id, -101, is passed to OssUploader below so its progress updates target
            // this foreground notification.
            startForeground(-101, builder.build());
            Toast.makeText(this, getString(R.string.yinpan_start_upload) + fileName, Toast.LENGTH_SHORT).show();
            OssUploader.uploadFileWithNotification(path,
                    0, this, user, -101, builder)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<String>() {
                        @Override
                        public void onNext(String message) {
                            // Each emitted message is parsed as File JSON and passed to the
                            // listener if one is set, so uploads finished with no listener are not
                            // reported.
                            handleResult(message);
                        }

                        public void handleResult(String message) {
                            if (listener != null) listener.onUploaded(BaseRequest.gson.fromJson(message, File.class));
                        }

                        @Override
                        public void onError(Throwable e) {
                            ErrorHandler.handle(UploadService.this, e);
                            // stopForeground(true) removes the -101 progress notification. The
                            // result goes out under -102, so each new result replaces the previous
                            // one.
                            stopForeground(true);
                            builder.setProgress(0, 0, false)
                                    .setOngoing(false)
                                    .setAutoCancel(true)
                                    .setContentText(getString(R.string.yinpan_error_upload));
                            notificationManager.notify(-102, builder.build());
                            Toast.makeText(UploadService.this, fileName + getString(R.string.yinpan_error_upload), Toast.LENGTH_SHORT).show();
                            // The failed path is dropped, not retried, and the next one starts.
                            pendingPaths.poll();
                            processQueue();
                        }

                        @Override
                        public void onComplete() {
                            stopForeground(true);
                            builder.setProgress(0, 0, false)
                                    .setOngoing(false)
                                    .setAutoCancel(true)
                                    .setContentText(getString(R.string.yinpan_finish_upload));
                            notificationManager.notify(-102, builder.build());
                            Toast.makeText(UploadService.this, fileName + getString(R.string.yinpan_finish_upload), Toast.LENGTH_SHORT).show();
                            // Polling only now, after the upload has ended, is what keeps enqueue
                            // from starting a second upload in parallel.
                            pendingPaths.poll();
                            processQueue();
                        }
                    });
        }
    }

    /**
     * Hands the service itself to clients in the same process.
     */
    public class LocalBinder extends Binder {
        public UploadService getService() {
            return UploadService.this;
        }
    }

    /**
     * Called on the main thread, because of observeOn, once for each file the uploader reports.
     */
    public interface UploadListener {
        void onUploaded(File file);
    }
}
