package com.pelnolix.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.helpers.UriPathUtils;

/**
 * Progress dialog for uploading the file at one path. The cancel button calls dismiss().
 */
public class UploadProgressDialogFragment extends android.support.v4.app.DialogFragment implements View.OnClickListener {

    private String path;
    private TextView nameView;
    private ImageView iconView;
    private TextView progressText;
    private ProgressBar progressBar;
    private Button cancelButton;

    public static UploadProgressDialogFragment newInstance(android.support.v4.app.FragmentManager fragmentManager, String path) {
        UploadProgressDialogFragment uploadProgressDialogFragment = new UploadProgressDialogFragment();
        // path is assigned before the show(fragmentManager, "upload") call so it is in place when the
        // dialog view is built from it.
        uploadProgressDialogFragment.path = path;
        uploadProgressDialogFragment.show(fragmentManager, "upload");
        return uploadProgressDialogFragment;
    }

    /**
     * Restored by the system (e.g. after a rotation) the fragment has no path, and the upload
     * reports to the instance it was made with: it then builds no dialog and removes itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (path == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_yin_pan_upload, null);

        iconView = (ImageView) rootView.findViewById(R.id.iv_icon);
        nameView = (TextView) rootView.findViewById(R.id.tv_name);
        progressText = (TextView) rootView.findViewById(R.id.tv_progress);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);


        UriPathUtils.setFileIcon(UriPathUtils.getExtension(path), iconView);
        nameView.setText(UriPathUtils.getFileName(path));
        // Progress text starts at 0KB until the first update.
        progressText.setText("0KB");

        cancelButton.setOnClickListener(this);

        return new AlertDialog
                .Builder(getActivity())
                .setView(rootView)
                .create();
    }


    /**
     * May be called from any thread because the view updates are posted to the UI thread. Sizes
     * are in bytes; for example, 1536 uploaded shows "1.50KB". The int casts below keep values
     * exact only below 2^31 bytes.
     */
    public void updateProgress(final long uploaded, final long total) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressText.setText(String.format("%.2fKB", uploaded / 1024.0));
                // The maximum is set before the progress so the progress is measured against the
                // new total.
                progressBar.setMax((int) total);
                progressBar.setProgress((int) uploaded);
            }
        });

    }

    /**
     * Closes the dialog once the transfer ends; like updateProgress it may be called from any thread.
     * A dialog whose screen was recreated meanwhile is no longer added and was closed with it.
     */
    public void dismissDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel) {
            dismiss();
        }
    }
}
