package com.pelnolix.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelnolix.R;
import com.pelnolix.commonutils.models.File;

/**
 * Rename dialog prefilled with the file's current name. OK passes the entered text and the file to
 * the listener.
 */
public class RenameFileDialogFragment extends android.support.v4.app.DialogFragment {


    private File file;
    private EditText nameEdit;
    private OnRenameListener listener;


    /**
     * Restored by the system (e.g. after a rotation) the fragment has no file or listener, since
     * configure() is not called again: it then builds no dialog and removes itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (file == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    /**
     * configure() must run before the dialog is built. file is read here and listener in the OK
     * handler; a restored fragment without them never gets here (see onCreate).
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_yin_pan_rename, null);
        nameEdit = (EditText) rootView.findViewById(R.id.et_name);

        nameEdit.setText(file.getFileName());

        AlertDialog.Builder builder = new AlertDialog
                .Builder(getActivity())
                .setTitle(R.string.yinpan_rename)
                .setView(rootView)
                .setPositiveButton(R.string.yinpan_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The text is passed as typed and may be empty or unchanged.
                        listener.onRename(nameEdit.getText().toString(), file);

                    }
                })
                .setNegativeButton(R.string.yinpan_cancel, null);


        // Posted so focus, selection and the soft keyboard are requested later on the UI thread,
        // once the view is in place. selectAll makes typing replace the whole old name.
        nameEdit.post(new Runnable() {
            @Override
            public void run() {

                nameEdit.requestFocus();
                nameEdit.selectAll();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameEdit,0);
            }
        });


        return builder.create();
    }

    public void configure(File file, OnRenameListener listener) {
        this.file = file;
        this.listener = listener;
    }

    public interface OnRenameListener {
        void onRename(String newName, File file);
    }

}
