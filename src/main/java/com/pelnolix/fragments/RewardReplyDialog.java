/*
 * Asks for reply text in an alert dialog and, when the positive button is pressed, hands the text
 * to the listener given through setListener; the negative button only closes the dialog.
 */
package com.pelnolix.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.pelnolix.R;

public class RewardReplyDialog extends DialogFragment {
    private EditText contentInput;
    /**
     * Set only through setListener; while it is null the positive button closes the dialog without
     * passing the text on.
     */
    private OnReplyListener listener = null;

    public static interface OnReplyListener {
        void onReply(String content);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_reward_reply, null);
        this.contentInput = (EditText) view.findViewById(R.id.et_content);
        return new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.reward_detail_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // The text is passed exactly as typed, including an empty string.
                            listener.onReply(contentInput.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.reward_detail_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setView(view)
                .create();
    }

    public void setListener(OnReplyListener listener) {
        this.listener = listener;
    }
}
