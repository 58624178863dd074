/*
 * Shows a two-item list dialog and reports the picked item to the host activity as a gender code,
 * provided the activity implements GenderListener when the fragment attaches; a tap delivers the
 * code and the list dialog closes.
 */
package com.pelnolix.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.pelnolix.R;

/**
 * 选择性别的对话框。选中一项后把性别交给宿主 Activity（GenderListener）：1 为男，2 为女。
 */
public class GenderDialog extends DialogFragment {

    private GenderListener listener = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface is only logged, so listener stays null
            // and every pick is then ignored.
            listener = (GenderListener) getActivity();
        } catch (ClassCastException e) {
            Log.e("error", "activity not implement GenderListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] genders = new String[]{getString(R.string.user_info_male), getString(R.string.user_info_female)};
        return new AlertDialog.Builder(getActivity())
                .setItems(genders, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // The order of the genders array decides the code: index 0 (the male
                            // string) gives 1, and any other index gives 2.
                            listener.onGenderChanged(which == 0 ? 1 : 2);
                        }
                    }
                })
                .create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface GenderListener {
        void onGenderChanged(int gender);
    }
}
