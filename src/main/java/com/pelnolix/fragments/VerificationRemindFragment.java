/*
 * Overlay placed over the activity's content that prompts the user to verify. Tapping go opens
 * Verification2Activity and removes the overlay; tapping the background only removes it. show adds
 * the fragment under the tag "VERIFICATIONREMIND"; dismiss removes it through the fragment's own
 * manager.
 */
package com.pelnolix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnolix.R;
import com.pelnolix.activitys.good.Verification2Activity;

public class VerificationRemindFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    private View rootView;
    private android.support.v4.app.FragmentManager fragmentManager = null;

    /**
     * Removes the overlay through the manager it is added to, which a fragment restored by the
     * system also has (its fragmentManager field is set only by show()).
     */
    public void dismiss() {
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    public void show(android.support.v4.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;

        fragmentManager
                .beginTransaction()
                .add(android.R.id.content, this, "VERIFICATIONREMIND")
                .commit();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_go) {
            // The activity is started before the removal, while the fragment is still attached,
            // because Fragment.startActivity requires an attached host.
            startActivity(new Intent(getActivity(), Verification2Activity.class));
            dismiss();
        } else if (v == rootView) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_verification_remind, container, false);
        // The layout must contain btn_go; otherwise findViewById returns null here.
        rootView.findViewById(R.id.btn_go).setOnClickListener(this);
        rootView.setOnClickListener(this);
        return rootView;
    }

}
