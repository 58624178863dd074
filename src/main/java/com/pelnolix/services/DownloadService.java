/*
 * Downloads files from OSS object storage in a started service, one task at a time, either keeping
 * the copy as an offline file or opening a temporary PDF copy straight away. onStartCommand turns
 * each intent into a DownloadTask and passes it to enqueue, which creates the queue and calls
 * processQueue for the first task. processQueue takes the head task, shows a foreground progress
 * notification, and then chains three steps: fetch the OSS file record, fetch temporary
 * credentials, and stream the object to external storage on an io thread. The observer's
 * onComplete or onError calls processQueue again, so tasks run in sequence, and the service stops
 * itself once the queue is empty.
 */
package com.pelnolix.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.OSSClient;
import com.pelnolix.R;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.DownloadApi;
import com.pelnolix.commonutils.models.OSSCredential;
import com.pelnolix.commonutils.models.OSSFile;
import com.pelnolix.commonutils.models.OfflineFile;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.UriPathUtils;

import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class DownloadService extends Service {

    /**
     * Read once in onCreate; its userId and token authorize the credential request made for every
     * task.
     */
    private UserId user;
    /**
     * Created lazily by enqueue and null until the first task arrives, which is how enqueue
     * decides whether to start processing.
     */
    private Queue<DownloadTask> pendingTasks = null;
    private NotificationManager notificationManager = null;

    /**
     * Built from the shared BaseRequest.retrofit in onCreate, before any intent can enqueue a
     * task.
     */
    private DownloadApi fileApi = null;

    @Override
    public void onCreate() {
        super.onCreate();
        this.fileApi = BaseRequest.retrofit.create(DownloadApi.class);
        this.user = UserPreferences.getObject(this, UserId.class);

        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Action 1 queues a download kept as an offline file, and action 2 queues a temporary download
     * that is opened immediately; both read the file as JSON from the DATA extra. A null intent, a
     * missing action or any other value queues nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int action = intent.getIntExtra("SERVICE_ACTION", -1);
            if (action != -1) {
                if (action == 1) {
                    com.pelnolix.commonutils.models.File file = BaseRequest.gson.fromJson(intent.getStringExtra("DATA"),
                            com.pelnolix.commonutils.models.File.class);

                    DownloadTask task = new DownloadTask();
                    task.file = file;
                    task.saveOffline = true;
                    enqueue(task);
                } else if (action == 2) {
                    com.pelnolix.commonutils.models.File file = BaseRequest.gson.fromJson(intent.getStringExtra("DATA"),
                            com.pelnolix.commonutils.models.File.class);

                    DownloadTask task = new DownloadTask();
                    task.file = file;
                    task.saveOffline = false;
                    enqueue(task);
                }
            }
        }

        // When a sticky service is restarted without pending starts, it gets a null intent, which
        // the check above ignores.
        return Service.START_STICKY;
    }

    /**
     * Runs one task per call. The observer chain below calls it again when that task finishes or
     * fails, and an empty or not yet created queue stops the service.
     */
    private void processQueue() {
        if (pendingTasks == null || pendingTasks.isEmpty()) {
            stopSelf();
        } else {
            Toast.makeText(this, R.string.yinpan_start_download, Toast.LENGTH_SHORT).show();

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            // poll removes the task before its download starts, so the queue only holds tasks
            // still waiting.
            final DownloadTask task = pendingTasks.poll();
            builder.setContentTitle(task.file.getFileName())
                    .setContentText(getString(R.string.yinpan_downloading))
                    .setSmallIcon(R.mipmap.notification_icon).setOngoing(true);
            // The bar stays indeterminate until the first progress update inside the copy loop.
            builder.setProgress(0, 0, true);
            // The inspace user file id serves as the notification id, so progress, completion and
            // error all replace one notification; startForeground uses the same id to keep the
            // service in the foreground during the transfer.
            notificationManager.notify(task.file.getInspaceUserFileId(), builder.build());
            startForeground(task.file.getInspaceUserFileId(), builder.build());

            // First step: look up the file's OSS endpoint, bucket and object name by its file id
            // and keep the record on the task for the later steps.
            fileApi.getOssFile(task.file.getFileId()).flatMap(new Function<OSSFile, Observable<OSSCredential>>() {
                @Override
                public Observable<OSSCredential> apply(OSSFile file) {
                    task.ossFile = file;
                    // flatMap makes sure credentials are requested only after the file record has
                    // arrived.
                    return fileApi.getOssCredential(user.userId, 0, user.token)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io());
                }
            }).flatMap(new Function<OSSCredential, Observable<Object>>() {
                @Override
                public Observable<Object> apply(OSSCredential credential) {
                    task.credential = credential;
                    // Temporary views fetch the PDF version of the file
                    if (!task.saveOffline) {
                        // The stored object name is rewritten to its name without extension plus
                        // .pdf, so the object fetched and the file written below are the PDF
                        // version.
                        task.ossFile.ossFileName = UriPathUtils.getFileNameWithoutExtension(task.ossFile.ossFileName) + ".pdf";
                    }

                    return Observable.create(new io.reactivex.ObservableOnSubscribe<Object>() {
                        @Override
                        public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                            // A new client is built for each task from the credential's key id,
                            // secret and security token and from the endpoint in the file record.
                            com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider credentialProvider = new com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider(task.credential.AccessKeyId,
                                    task.credential.AccessKeySecret, task.credential.SecurityToken);
                            OSS client = new OSSClient(DownloadService.this, task.ossFile.ossEndPoint, credentialProvider);
                            GetObjectRequest get = new GetObjectRequest(task.ossFile.ossBucketName, task.ossFile.ossFileName);

                            try {
                                // Kept and temporary files both go into the XiangYin folder on
                                // external storage. The result of mkdir is ignored because it
                                // returns false when the folder already exists.
                                File download = new File(Environment.getExternalStorageDirectory() + "/XiangYin");
                                download.mkdir();
                                // The object name comes from the server and is used as a path; the
                                // canonical-path check rejects names that leave the folder, e.g.
                                // ../a.pdf resolves to the parent of XiangYin and fails.
                                if (!isInside(download, new File(download, task.ossFile.ossFileName))) {
                                    throw new IOException("Invalid file name: " + task.ossFile.ossFileName);
                                }
                                // Kept files use the object name as is, and an existing file with
                                // that name is overwritten. Temporary files get a unique name from
                                // createTempFile with the same base and extension; createTempFile
                                // throws if the base has fewer than three characters, which lands
                                // in the catch below.
                                File finalDownload = task.saveOffline ?
                                        new File(download, task.ossFile.ossFileName) :
                                        File.createTempFile(UriPathUtils.getFileNameWithoutExtension(task.ossFile.ossFileName),
                                                "." + UriPathUtils.getExtension(task.ossFile.ossFileName), download);

                                // Checked again on the file actually chosen, and a temporary file
                                // that fails the check is deleted before the error is raised.
                                if (!isInside(download, finalDownload)) {
                                    if (!task.saveOffline) finalDownload.delete();
                                    throw new IOException("Invalid file name: " + task.ossFile.ossFileName);
                                }
                                // The temporary copy is registered for deletion when the VM exits;
                                // nothing here deletes it earlier.
                                if (!task.saveOffline) finalDownload.deleteOnExit();
                                FileOutputStream outputStream = new FileOutputStream(finalDownload);
                                InputStream objectContent = client.getObject(get).getObjectContent();
                                // Copies in 2048-byte chunks. The counter reaches 11 before it
                                // passes the threshold of 10, so the notification is refreshed
                                // every eleventh read, about 22 KB with full chunks, rather than
                                // on every read.
                                byte[] b = new byte[2048];
                                int len;
                                int totalRead = 0;
                                int unnotifyCount = 0;
                                while ((len = objectContent.read(b)) != -1) {
                                    totalRead += len;
                                    unnotifyCount += 1;
                                    if (unnotifyCount > 10) {
                                        // The maximum is the size from the file record cast to
                                        // int, so the bar tracks totalRead against the expected
                                        // byte count.
                                        builder.setProgress((int) task.file.getSizeInByte(), totalRead, false);
                                        notificationManager.notify(task.file.getInspaceUserFileId(), builder.build());
                                        unnotifyCount = 0;
                                    }

                                    outputStream.write(b, 0, len);
                                }
                                objectContent.close();
                                outputStream.close();

                                // Kept files are appended to the stored offline list, or to a new
                                // list when none is saved yet, so downloading the same file twice
                                // adds two entries.
                                if (task.saveOffline) {
                                    List<OfflineFile> files = UserPreferences
                                            .getOfflineFiles(DownloadService.this);
                                    if (files == null) files = new ArrayList<>();
                                    OfflineFile file = new OfflineFile();
                                    file.setFile(task.file);
                                    file.setRealPath(finalDownload.getPath());
                                    files.add(file);
                                    UserPreferences.saveOfflineFiles(DownloadService.this, files);

                                    builder.setProgress(0, 0, false)
                                            .setOngoing(false)
                                            .setContentText(getString(R.string.yinpan_finish_download));

                                    Intent viewIntent = new Intent();
                                    String mime = UriPathUtils.getMimeType(finalDownload.getPath());
                                    if (mime == null) mime = "*/*";
                                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    viewIntent.setAction(Intent.ACTION_VIEW);
                                    viewIntent.setDataAndType(Uri.fromFile(finalDownload), mime);
                                    PendingIntent pIntent = PendingIntent.getActivity(DownloadService.this,
                                            0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    builder.setContentIntent(pIntent);
                                    builder.setAutoCancel(true);
                                    // stopForeground(true) removes the foreground notification,
                                    // and it is then posted again as an ordinary notification with
                                    // the same id, so the finished notice stays visible and can be
                                    // dismissed.
                                    DownloadService.this.stopForeground(true);
                                    notificationManager
                                            .notify(task.file.getInspaceUserFileId(), builder.build());
                                    // The message becomes a toast in onNext on the main thread.
                                    emitter.onNext(getString(R.string.yinpan_file_down_to) + file.getRealPath());
                                } else {
                                    // Temporary downloads drop their notification and open the
                                    // file at once; when no MIME type is known, the file is left
                                    // unopened and a toast says so.
                                    notificationManager.cancel(task.file.getInspaceUserFileId());
                                    String mime = UriPathUtils.getMimeType(finalDownload.getPath());
                                    if (mime == null) {
                                        emitter.onNext(getString(R.string.yinpan_offline_cannot_open));
                                    } else {
                                        emitter.onNext(getString(R.string.yinpan_file_opening));
                                        Intent viewIntent = new Intent();
                                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        viewIntent.setAction(Intent.ACTION_VIEW);
                                        Uri uri = Uri.fromFile(new File(finalDownload.getPath()));
                                        viewIntent.setDataAndType(uri, mime);
                                        startActivity(viewIntent);
                                    }
                                }

                                // onComplete in the observer starts the next task.
                                emitter.onComplete();
                            } catch (Exception ex) {
                                builder.setProgress(0, 0, false)
                                        .setContentText(DownloadService.this.getString(R.string.yinpan_error_download))
                                        .setOngoing(false);
                                DownloadService.this.notificationManager.notify(task.file.getInspaceUserFileId(), builder.build());
                                emitter.onError(ex);
                            }
                        }
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<Object>() {
                        // observeOn puts these callbacks on the main thread, the same thread as
                        // onStartCommand, so the queue is only touched from that thread.
                        @Override
                        public void onNext(Object message) {
                            // Every value emitted above is a String, so the cast holds.
                            Toast.makeText(DownloadService.this, (String) message, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("Download", e.toString());
                            Toast.makeText(DownloadService.this, R.string.yinpan_error_download, Toast.LENGTH_SHORT).show();
                            // A failed task does not stop the rest of the queue.
                            processQueue();
                        }

                        @Override
                        public void onComplete() {
                            processQueue();
                        }
                    });
        }
    }

    /**
     * Starts processing only when it creates the queue; otherwise the task waits in the queue.
     */
    private void enqueue(DownloadTask task) {
        if (pendingTasks == null) {
            pendingTasks = new LinkedList<>();
            pendingTasks.offer(task);
            processQueue();
        } else pendingTasks.offer(task);
    }

    /**
     * Start-only service: binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The appended
     * separator keeps a sibling such as XiangYin2/a from matching the base XiangYin.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Carries one download through the chain: file and saveOffline come from the intent, and
     * ossFile and credential are filled in by the first and second steps.
     */
    public static class DownloadTask {
        public com.pelnolix.commonutils.models.File file;
        // true: keep as an offline file; false: open a temporary copy
        public boolean saveOffline;
        public OSSFile ossFile;
        public OSSCredential credential;
    }
}
