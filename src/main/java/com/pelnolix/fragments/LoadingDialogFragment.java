/*
 * Shows a modal progress dialog built from the dialog_loading layout on a transparent window.
 * Callers get the instance from either show method and dismiss it themselves. If a Disposable was
 * set, it is disposed when the fragment detaches, which ends the work it stands for.
 */
package com.pelnolix.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.pelnolix.R;

import io.reactivex.disposables.Disposable;

/**
 * 加载中的转圈对话框，点击外部不会关闭
 */
public class LoadingDialogFragment extends DialogFragment {

    /**
     * Optional subscription. Disposing it in onDetach stops the work along with the dialog.
     */
    private Disposable disposable = null;
    /**
     * Applied in onCreateDialog, so setDialogCancelable only has an effect before the dialog is
     * created.
     */
    private boolean cancelable = true;

    public static LoadingDialogFragment show(FragmentManager fragmentManager) {
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        fragment.show(fragmentManager, "loading");
        return fragment;
    }

    /**
     * The cancelable flag is stored before show, so onCreateDialog picks it up.
     */
    public static LoadingDialogFragment show(FragmentManager fragmentManager, boolean cancelable) {
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        fragment.setDialogCancelable(cancelable);
        fragment.show(fragmentManager, "loading");
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_loading, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Dialog dialog = builder.setView(view).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(cancelable);
        return dialog;
    }

    public void setDisposable(Disposable disposable) {
        this.disposable = disposable;
    }

    public void setDialogCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    public void onDetach() {
        if (disposable != null)
            disposable.dispose();
        super.onDetach();
    }
}
