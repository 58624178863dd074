/*
 * Uploads a local file to an OSS bucket and records the upload with the app server, skipping the
 * transfer when the server already holds the same content. Every public method hashes the file and
 * asks checkFile whether that hash exists for the file type. If it does, the method only calls
 * recordUpload. Otherwise it fetches temporary STS credentials, puts the file under a "tmp/" key
 * built from the hash, and then calls recordUpload. The four public variants differ in how
 * progress is shown (none, a notification or a dialog), and uploadFileNamed lets the caller supply
 * the key suffix and the recorded extension.
 */
package com.pelnolix.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.pelnolix.commonutils.hash.FileHasher;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.DownloadApi;
import com.pelnolix.commonutils.models.OSSCredential;
import com.pelnolix.commonutils.models.OSSFile;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.fragments.UploadProgressDialogFragment;

import io.reactivex.Observable;

import java.io.File;

/**
 * Holds no state besides apiService; every method is static and builds its own OSS client per
 * call.
 */
public class OssUploader {
    /**
     * Built once when the class is first used, so BaseRequest.retrofit must already be set up by
     * then; every variant goes through this one service instance.
     */
    private static DownloadApi apiService = BaseRequest.retrofit.create(DownloadApi.class);

    /**
     * The returned Observable emits the server's recordUpload reply string. A failed checkFile,
     * credential fetch or put ends it with that error, and nothing is recorded.
     */
    public static Observable<String> uploadFile(final String path, final int fileTypeId, final Context context, final UserId userId) {
        // The hash is computed as soon as the method is called, on the caller's thread, before
        // anyone subscribes. The same value serves as the dedup key for checkFile, the object name
        // and the recorded etag.
        final String etag = FileHasher.computeMd5(new File(path));
        return apiService.checkFile(etag, fileTypeId).flatMap(new io.reactivex.functions.Function<OSSFile, Observable<String>>() {
            @Override
            public Observable<String> apply(OSSFile ossFile) {
                // When content with this hash is absent a real transfer is needed; otherwise the
                // stored object is reused.
                if (!ossFile.isExisted) {
                    return uploadDirect(path, etag, fileTypeId, ossFile, context, userId);
                }
                // Content already stored: only the record call runs, with the base name and
                // extension split from path, so no credentials or OSS client are created.
                return apiService.recordUpload(userId.userId, userId.token, etag, fileTypeId, UriPathUtils.getFileNameWithoutExtension(path), UriPathUtils.getExtension(path));
            }
        });
    }

    /**
     * Same flow as uploadFile, but a fresh transfer updates the notification with id
     * notificationId through the caller's builder. On the dedup path the notification is not
     * touched.
     */
    public static Observable<String> uploadFileWithNotification(final String path, final int fileTypeId, final Context context, final UserId userId, final int notificationId, final Notification.Builder builder) {
        final String etag = FileHasher.computeMd5(new File(path));
        return apiService.checkFile(etag, fileTypeId).flatMap(new io.reactivex.functions.Function<OSSFile, Observable<String>>() {
            @Override
            public Observable<String> apply(OSSFile ossFile) {
                if (!ossFile.isExisted) {
                    return uploadWithNotification(path, etag, fileTypeId, ossFile, context, userId, notificationId, builder);
                }
                return apiService.recordUpload(userId.userId, userId.token, etag, fileTypeId, UriPathUtils.getFileNameWithoutExtension(path), UriPathUtils.getExtension(path));
            }
        });
    }

    /**
     * Here filename fills the extension slot: it becomes the object key suffix and the last
     * recordUpload argument, while the base name still comes from path.
     */
    public static Observable<String> uploadFileNamed(final String path, final String filename, final int fileTypeId, final Context context, final UserId userId) {
        final String etag = FileHasher.computeMd5(new File(path));
        return apiService.checkFile(etag, fileTypeId).flatMap(new io.reactivex.functions.Function<OSSFile, Observable<String>>() {
            @Override
            public Observable<String> apply(OSSFile ossFile) {
                if (!ossFile.isExisted) {
                    return uploadNamedWithoutNotification(path, filename, etag, fileTypeId, ossFile, context, userId);
                }
                return apiService.recordUpload(userId.userId, userId.token, etag, fileTypeId, UriPathUtils.getFileNameWithoutExtension(path), filename);
            }
        });
    }

    /**
     * Same flow as uploadFile, with a progress dialog during a fresh transfer. context must be an
     * AppCompatActivity, because the dialog uses its support fragment manager.
     */
    public static Observable<String> uploadFileWithDialog(final String path, final int fileTypeId, final Context context, final UserId userId) {
        final String etag = FileHasher.computeMd5(new File(path));
        return apiService.checkFile(etag, fileTypeId).flatMap(new io.reactivex.functions.Function<OSSFile, Observable<String>>() {
            @Override
            public Observable<String> apply(OSSFile ossFile) {
                if (!ossFile.isExisted) {
                    return uploadWithProgressDialog(path, etag, fileTypeId, ossFile, context, userId);
                }
                return apiService.recordUpload(userId.userId, userId.token, etag, fileTypeId, UriPathUtils.getFileNameWithoutExtension(path), UriPathUtils.getExtension(path));
            }
        });
    }

    /**
     * etag is the file's MD5, so the object key is "tmp/<md5>.<extension of path>". Fresh
     * credentials are fetched for every upload.
     */
    private static Observable<String> uploadWithNotification(final String path, final String etag, final int fileTypeId, final OSSFile ossFile, final Context context, final UserId userId, final int notificationId, final Notification.Builder builder) {
        // Looked up once per upload, outside the progress callback, which reuses it for every
        // notify.
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Credentials are requested per user, file type and token, and the OSS client below is
        // built from them, so no client outlives one upload.
        return apiService.getCredential(userId.userId, fileTypeId, userId.token)
                .map(new io.reactivex.functions.Function<OSSCredential, Object>() {
                    @Override
                    public Object apply(OSSCredential credential) {
                        // Bucket and endpoint both come from the checkFile reply passed in as
                        // ossFile.
                        com.alibaba.sdk.android.oss.model.PutObjectRequest put = new com.alibaba.sdk.android.oss.model.PutObjectRequest(ossFile.ossBucketName, "tmp/" + etag + "." + UriPathUtils.getExtension(path), path);
                        com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider provider = new com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider(credential.AccessKeyId, credential.AccessKeySecret, credential.SecurityToken);
                        com.alibaba.sdk.android.oss.ClientConfiguration conf = new com.alibaba.sdk.android.oss.ClientConfiguration();
                        // The connection timeout is set in milliseconds, here 30 seconds.
                        conf.setConnectionTimeout(30 * 1000);

                        OSS oss = new OSSClient(context, ossFile.ossEndPoint, provider, conf);
                        try {
                            put.setProgressCallback(new com.alibaba.sdk.android.oss.callback.OSSProgressCallback<com.alibaba.sdk.android.oss.model.PutObjectRequest>() {
                                private int updateCount = 0;

                                @Override
                                public void onProgress(com.alibaba.sdk.android.oss.model.PutObjectRequest request, long currentSize, long totalSize) {
                                    // refresh the notification only every few progress callbacks
                                    ++updateCount;
                                    // Notifies on every eleventh callback, since updateCount must
                                    // pass 10 and then resets to 0; the callbacks in between only
                                    // count.
                                    if (updateCount > 10) {
                                        // The product is computed in long arithmetic before
                                        // dividing, so 2,500,000 of 10,000,000 bytes gives 25 with
                                        // no int overflow.
                                        int progress = (int) (100 * currentSize / totalSize);
                                        builder.setProgress(100, progress, false);
                                        notificationManager.notify(notificationId, builder.build());
                                        updateCount = 0;
                                    }
                                }
                            });
                            // putObject is the SDK's blocking call, so this map holds its thread
                            // for the whole transfer; which thread that is depends on how the
                            // caller schedules the chain.
                            oss.putObject(put);
                        } catch (com.alibaba.sdk.android.oss.ClientException e) {
                            Log.e("client error", e.getMessage());
                            // This apply declares no checked exceptions, so propagate rethrows the
                            // SDK exception unchecked and RxJava delivers it to the subscriber as
                            // onError.
                            throw io.reactivex.exceptions.Exceptions.propagate(e);
                        } catch (ServiceException e) {
                            Log.e("RequestId", e.getRequestId());
                            Log.e("ErrorCode", e.getErrorCode());
                            Log.e("HostId", e.getHostId());
                            Log.e("RawMessage", e.getRawMessage());
                            // Service errors first log the OSS request id, error code, host id and
                            // raw message, then end the stream the same way.
                            throw io.reactivex.exceptions.Exceptions.propagate(e);
                        }
                        // A failed put ends the stream with its error, so only a stored upload is
                        // recorded.
                        return 0;
                    }
                }).flatMap(new io.reactivex.functions.Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        // The raw Function discards the 0 emitted by map and returns the record
                        // call's Observable, which becomes the stream the caller sees.
                        return recordUpload(o);
                    }

                    public Observable<String> recordUpload(Object result) {
                        // Only this variant subscribes the record call on the IO scheduler; the
                        // others leave it on whatever thread the chain is already using.
                        return apiService.recordUpload(userId.userId, userId.token, etag, fileTypeId, UriPathUtils.getFileNameWithoutExtension(path), UriPathUtils.getExtension(path)).subscribeOn(io.reactivex.schedulers.Schedulers.io());
                    }
                });
    }

    private static Observable<String> uploadNamedWithoutNotification(final String path, final String nameWithExtension, final String etag, final int fileTypeId, final OSSFile ossFile, final Context context, final UserId userId) {
        return apiService.getCredential(userId.userId, fileTypeId, userId.token)
                .map(new io.reactivex.functions.Function<OSSCredential, Object>() {
                    @Override
                    public Object apply(OSSCredential credential) {
                        // The key is "tmp/" + hash + "." + nameWithExtension taken verbatim, so a
                        // value of "report.pdf" gives a key ending in ".report.pdf".
                        com.alibaba.sdk.android.oss.model.PutObjectRequest put = new com.alibaba.sdk.android.oss.model.PutObjectRequest(ossFile.ossBucketName, "tmp/" + etag + "." + nameWithExtension, path);
                        com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider provider = new com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider(credential.AccessKeyId, credential.AccessKeySecret, credential.SecurityToken);
                        com.alibaba.sdk.android.oss.ClientConfiguration conf = new com.alibaba.sdk.android.oss.ClientConfiguration();
                        conf.setConnectionTimeout(30 * 1000);

                        OSS oss = new OSSClient(context, ossFile.ossEndPoint, provider, conf);
                        try {
                            // No progress callback is set, so the caller sees only the final
                            // result or error.
                            oss.putObject(put);
                        } catch (com.alibaba.sdk.android.oss.ClientException e) {
                            Log.e("client error", e.getMessage());
                            throw io.reactivex.exceptions.Exceptions.propagate(e);
                        } catch (ServiceException e) {
                            Log.e("RequestId", e.getRequestId());
                            Log.e("ErrorCode", e.getErrorCode());
                            Log.e("HostId", e.getHostId());
                            Log.e("RawMessage", e.getRawMessage());
                            throw io.reactivex.exceptions.Exceptions.propagate(e);
                        }
                        // map emits 0 only after a stored put; a failed transfer ends the stream
                        // with its error, so recordUpload does not run.
                        return 0;
                    }
                }).flatMap(new io.reactivex.functions.Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return recordUpload(o);
                    }

                    public Observable<String> recordUpload(Object result) {
                        // The recorded name is path's base name, while the last argument is
                        // nameWithExtension, the same string used in the key.
                        return apiService.recordUpload(userId.userId, userId.token, etag, fileTypeId, UriPathUtils.getFileNameWithoutExtension(path), nameWithExtension);
                    }
                });
    }

    /**
     * etag is the file's MD5, as in uploadFile. No progress listener is attached, so nothing is
     * shown while the transfer runs.
     */
    private static Observable<String> uploadDirect(final String path, final String etag, final int fileTypeId, final OSSFile ossFile, final Context context, final UserId userId) {
        return apiService.getCredential(userId.userId, fileTypeId, userId.token)
                .map(new io.reactivex.functions.Function<OSSCredential, Object>() {
                    @Override
                    public Object apply(OSSCredential credential) {
                        // Same key layout as the notification and dialog variants, so a given file
                        // lands at the same object name whichever variant uploads it.
                        com.alibaba.sdk.android.oss.model.PutObjectRequest put = new com.alibaba.sdk.android.oss.model.PutObjectRequest(ossFile.ossBucketName, "tmp/" + etag + "." + UriPathUtils.getExtension(path), path);
                        com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider provider = new com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider(credential.AccessKeyId, credential.AccessKeySecret, credential.SecurityToken);
                        com.alibaba.sdk.android.oss.ClientConfiguration conf = new com.alibaba.sdk.android.oss.ClientConfiguration();
                        conf.setConnectionTimeout(30 * 1000);

                        OSS oss = new OSSClient(context, ossFile.ossEndPoint, provider, conf);
                        try {
                            oss.putObject(put);
                        } catch (com.alibaba.sdk.android.oss.ClientException e) {
                            Log.e("client error", e.getMessage());
                            throw io.reactivex.exceptions.Exceptions.propagate(e);
                        } catch (ServiceException e) {
                            Log.e("RequestId", e.getRequestId());
                            Log.e("ErrorCode", e.getErrorCode());
                            Log.e("HostId", e.getHostId());
                            Log.e("RawMessage", e.getRawMessage());
                            throw io.reactivex.exceptions.Exceptions.propagate(e);
                        }
                        // As in uploadNamedWithoutNotification, a put failure ends the stream
                        // with its error.
                        return 0;
                    }
                }).flatMap(new io.reactivex.functions.Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return recordUpload(o);
                    }

                    public Observable<String> recordUpload(Object result) {
                        // Recorded exactly as in uploadFile's dedup branch, so the server record
                        // looks the same whether or not a transfer happened.
                        return apiService.recordUpload(userId.userId, userId.token, etag, fileTypeId, UriPathUtils.getFileNameWithoutExtension(path), UriPathUtils.getExtension(path));
                    }
                });
    }

    private static Observable<String> uploadWithProgressDialog(final String path, final String etag, final int fileTypeId, final OSSFile ossFile, final Context context, final UserId userId) {
        return apiService.getCredential(userId.userId, fileTypeId, userId.token)
                .map(new io.reactivex.functions.Function<OSSCredential, Object>() {
                    @Override
                    public Object apply(OSSCredential credential) {
                        com.alibaba.sdk.android.oss.model.PutObjectRequest put = new com.alibaba.sdk.android.oss.model.PutObjectRequest(ossFile.ossBucketName, "tmp/" + etag + "." + UriPathUtils.getExtension(path), path);
                        com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider provider = new com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider(credential.AccessKeyId, credential.AccessKeySecret, credential.SecurityToken);
                        com.alibaba.sdk.android.oss.ClientConfiguration conf = new com.alibaba.sdk.android.oss.ClientConfiguration();
                        conf.setConnectionTimeout(30 * 1000);

                        // Created inside map, on the thread getCredential emits on. The cast
                        // throws ClassCastException unless context is an AppCompatActivity.
                        final UploadProgressDialogFragment progressDialog = UploadProgressDialogFragment.newInstance(((AppCompatActivity) context).getSupportFragmentManager(), path);

                        OSS oss = new OSSClient(context, ossFile.ossEndPoint, provider, conf);
                        try {
                            put.setProgressCallback(new com.alibaba.sdk.android.oss.callback.OSSProgressCallback<com.alibaba.sdk.android.oss.model.PutObjectRequest>() {
                                @Override
                                public void onProgress(com.alibaba.sdk.android.oss.model.PutObjectRequest request, long currentSize, long totalSize) {
                                    // Forwards raw byte counts on every callback, with no
                                    // throttling, unlike the notification variant's update on
                                    // every eleventh callback.
                                    progressDialog.updateProgress(currentSize, totalSize);
                                }
                            });
                            oss.putObject(put);
                        } catch (com.alibaba.sdk.android.oss.ClientException e) {
                            Log.e("client error", e.getMessage());
                            throw io.reactivex.exceptions.Exceptions.propagate(e);
                        } catch (ServiceException e) {
                            Log.e("RequestId", e.getRequestId());
                            Log.e("ErrorCode", e.getErrorCode());
                            Log.e("HostId", e.getHostId());
                            Log.e("RawMessage", e.getRawMessage());
                            throw io.reactivex.exceptions.Exceptions.propagate(e);
                        } finally {
                            // Runs after success, after both caught errors, and after any other
                            // exception from putObject, so the dialog closes before the stream
                            // continues or fails.
                            progressDialog.dismissDialog();
                        }
                        // The value itself is unused; emitting anything lets flatMap start the
                        // record call.
                        return 0;
                    }
                }).flatMap(new io.reactivex.functions.Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return recordUpload(o);
                    }

                    public Observable<String> recordUpload(Object result) {
                        // Unlike uploadWithNotification, no subscribeOn is applied here.
                        return apiService.recordUpload(userId.userId, userId.token, etag, fileTypeId, UriPathUtils.getFileNameWithoutExtension(path), UriPathUtils.getExtension(path));
                    }
                });
    }
}
