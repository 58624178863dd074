/*
 * Overlay placed over the activity's content with two choices: upload a picture through the
 * listener given to setListener, or open a web address in whatever app handles viewing it. Each
 * choice closes the overlay, and so does a tap on the background or the back key. show stores the
 * manager that dismiss uses and adds the fragment under the tag "YINPANREMIND", so the overlay
 * must be shown through show before anything can close it.
 */
package com.pelnolix.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnolix.R;

public class YinPanRemindFragment extends android.support.v4.app.Fragment implements View.OnClickListener {


    /**
     * Set only through setListener. With no listener, the upload button just closes the overlay.
     */
    private OnUploadPictureListener listener = null;
    private android.support.v4.app.FragmentManager fragmentManager = null;
    private View rootView;

    public YinPanRemindFragment() {

    }

    public void dismiss() {
        // Uses the manager stored by show, so this instance must have been shown through show.
        fragmentManager.beginTransaction().remove(this).commit();
    }

    public void show(android.support.v4.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;

        fragmentManager
                .beginTransaction()
                .add(android.R.id.content, this, "YINPANREMIND")
                .commit();
    }

    public void setListener(OnUploadPictureListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The root view is checked first, by identity, before the ids of the buttons.
        if (v == rootView) {
            dismiss();
        } else if (id == R.id.btn_upload_picture) {
            if (listener != null) {
                listener.onUploadPictureClick();
            }
            dismiss();
        } else if (id == R.id.tv_web) {
            // The address comes from the system property "pelnolix.site.url", and the given
            // default is used when the property is unset.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("pelnolix.site.url", "http://printshop.example"))));
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_yin_pan_remind, container, false);

        rootView.setOnClickListener(this);
        rootView.findViewById(R.id.btn_upload_picture).setOnClickListener(this);
        rootView.findViewById(R.id.tv_web).setOnClickListener(this);



        // The root view takes focus so that it receives key events; this is how the back key
        // reaches the listener below.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootView.setOnKeyListener( new View.OnKeyListener(){

            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                boolean handled = true;
                // Returning true consumes the back key, so the activity does not also handle it.
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    dismiss();
                }
                else
                {
                    handled = false;
                }
                return handled;
            }
        } );

        return rootView;
    }

    public interface OnUploadPictureListener {
        void onUploadPictureClick();
    }

}
