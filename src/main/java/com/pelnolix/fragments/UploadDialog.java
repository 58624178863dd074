/*
 * Builds a non-cancelable progress dialog whose creation starts an object storage put on an RxJava
 * io thread at once. Progress callbacks are posted to the views, and the single result comes back
 * on the main thread through finish, which dismisses the dialog before calling the host.
 * setUploadData must run before the dialog is shown, because onCreateDialog and startUpload read
 * its four fields.
 */
package com.pelnolix.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.pelnolix.R;
import com.pelnolix.commonutils.models.OSSCredential;
import com.pelnolix.commonutils.models.OSSFile;
import com.pelnolix.helpers.UriPathUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

/**
 * Puts one file into object storage at tmp/<md5>.<extension> with the given temporary credential,
 * showing its progress, and tells the host activity (UploadListener) how it went: the path and
 * MD5 on success, or null and an error message. Cancel stops it and reports nothing.
 */
public class UploadDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {

    private String path;
    private String md5;
    private OSSFile ossFile;
    private OSSCredential credential;
    private UploadListener listener = null;
    private DisposableObserver<Object> upload;
    private TextView progressText;
    private ProgressBar progressBar;

    public void setUploadData(String path, String md5, OSSFile ossFile, OSSCredential credential) {
        this.path = path;
        this.md5 = md5;
        this.ossFile = ossFile;
        this.credential = credential;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException for a host that does not implement UploadListener, so
        // every host activity must implement it.
        listener = (UploadListener) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_yin_pan_upload, null);
        UriPathUtils.setFileIcon(UriPathUtils.getExtension(path), (ImageView) rootView.findViewById(R.id.iv_icon));
        ((TextView) rootView.findViewById(R.id.tv_name)).setText(UriPathUtils.getFileName(path));
        progressText = (TextView) rootView.findViewById(R.id.tv_progress);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        // Back and outside taps cannot close the dialog, so apart from a result, the only way out
        // is the cancel button, which also disposes the upload.
        setCancelable(false);
        startUpload();
        return new AlertDialog.Builder(getActivity()).setView(rootView).create();
    }

    private void startUpload() {
        final Context context = getActivity().getApplicationContext();
        final PutObjectRequest put = new PutObjectRequest(ossFile.ossBucketName,
                "tmp/" + md5 + "." + UriPathUtils.getExtension(path), path);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, final long currentSize, final long totalSize) {
                // Progress arrives off the main thread, so updates are posted to the progress
                // bar's queue. For example, 512000 of 1024000 bytes shows 500.00KB and 50; 100 *
                // currentSize is computed in long.
                progressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        progressText.setText(String.format("%.2fKB", currentSize / 1024.0));
                        progressBar.setProgress((int) (100 * currentSize / totalSize));
                    }
                });
            }
        });
        // putObject blocks, so it runs inside fromCallable on the io scheduler, and its one result
        // or exception is observed on the main thread.
        upload = Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return new OSSClient(context, ossFile.ossEndPoint, new OSSStsTokenCredentialProvider(
                        credential.AccessKeyId, credential.AccessKeySecret, credential.SecurityToken)).putObject(put);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Object>() {
                    @Override
                    public void onNext(Object result) {
                        // Success reports the local path and MD5, not the storage key.
                        finish(path, md5, null);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure reports a null path and MD5 with one fixed message, and the
                        // exception itself is not passed on.
                        finish(null, null, getString(R.string.yinpan_error_upload));
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void finish(String path, String md5, String message) {
        // The listener is taken before dismissing, since dismissal leads to onDetach, which clears
        // the field.
        UploadListener host = listener;
        // Allows state loss because the result can arrive after the host has saved its state.
        dismissAllowingStateLoss();
        if (host != null) {
            host.onUploadResult(path, md5, message);
        }
    }

    @Override
    public void onClick(View v) {
        // Disposing stops delivery to the observer, so neither onNext nor onError calls finish and
        // the host hears nothing.
        upload.dispose();
        dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface UploadListener {
        void onUploadResult(String path, String md5, String message);
    }
}
