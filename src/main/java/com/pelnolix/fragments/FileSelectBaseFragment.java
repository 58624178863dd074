/*
 * Keeps a file-or-copy selection callback taken from the host activity while the fragment is
 * attached, for subclasses to call. If the host does not implement the interface, the failed cast
 * is logged and listener stays null, so subclasses must null-check it before calling.
 */
package com.pelnolix.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.pelnolix.commonutils.models.Copy;
import com.pelnolix.commonutils.models.File;

public class FileSelectBaseFragment extends Fragment {

    protected OnFileSelectListener listener = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnFileSelectListener) getActivity();
        } catch (Exception e) {
            Log.e("error", "Activity not implement listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so nothing is reported to an activity that is no longer attached.
        listener =  null;
    }

    public interface OnFileSelectListener {
        void onFileSelected(View view, File file);
        void onCopySelected(View view, Copy copy);
    }

}
