/*
 * Full-screen overlay placed over the activity's content that shows the description of a new
 * version and lets the user go to the update or close the overlay. Call setVersion first and then
 * show: show stores the manager that dismiss later uses and adds the fragment under the tag
 * "UPDATE". Tapping the go button hands the version to the host activity's OnUpdateListener and
 * closes the overlay; tapping the background or pressing back only closes it.
 */
package com.pelnolix.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.commonutils.models.Version;

public class UpdateFragment extends Fragment implements View.OnClickListener {

    private Button goButton;
    private TextView descriptionView;
    private View rootView;
    private FragmentManager fragmentManager;
    private Version version;

    private OnUpdateListener listener = null;

    /**
     * Uses the manager stored by show, so this instance must have been shown through show.
     */
    public void dismiss() {
        fragmentManager.beginTransaction().remove(this).commit();
    }

    public void show(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;

        // Adding to android.R.id.content makes the view cover the activity's content as an
        // overlay.
        fragmentManager
                .beginTransaction()
                .add(android.R.id.content, this, "UPDATE")
                .commit();
    }

    public void setVersion(Version version) {
        this.version = version;
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement the interface, the failed cast is logged and
            // listener stays null.
            this.listener = (OnUpdateListener) this.getActivity();
        } catch (Exception e) {

            Log.e("error", "activity not implement the listener");

        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_go) {
            // Without a listener, a tap on go neither reports the version nor closes the overlay.
            if (listener != null) {
                listener.onUpdate(version);
                dismiss();
            }
        } else if (v == rootView) {
            dismiss();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_update, container, false);

        rootView.setOnClickListener(this);
        goButton = (Button) rootView.findViewById(R.id.btn_go);

        // When the layout has no btn_go, that button wiring is skipped.
        if (goButton != null) {
            goButton.setOnClickListener(this);
        }

        descriptionView = (TextView) rootView.findViewById(R.id.tv_description);


        // The description is filled only if setVersion ran before the view was created.
        if (version != null) {
            descriptionView.setText(version.description);
        }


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

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnUpdateListener {
        void onUpdate(Version version);
    }

}
