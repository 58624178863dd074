/*
 * Dialog that lists universities fetched from UserService, marks the one whose id was given to
 * setSelection, and reports the adapter's selected university to the host activity when the user
 * confirms. The host activity must implement OnUniversitySelectedListener: onAttach casts the
 * activity to it and onDetach clears the reference. onCreateDialog builds the list and starts the
 * request. The list is shown and the progress bar hidden only when the request completes; an error
 * reports the failure and closes the dialog.
 */
package com.pelnolix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.pelnolix.R;
import com.pelnolix.adapters.UniversityAdapter;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.University;
import com.pelnolix.helpers.ErrorHandler;

import java.util.List;

public class UniversityDialogFragment extends android.support.v4.app.DialogFragment {


    public ProgressBar progressBar;

    public RecyclerView recyclerView;
    /**
     * Read in onNext, so setSelection has to be called before the response arrives. If it never
     * is, the value stays 0.
     */
    public int selectedId;
    public String selectedName;
    public UniversityAdapter universityAdapter;

    public UserService universityService = null;

    public OnUniversitySelectedListener listener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_university, null);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        universityAdapter = new UniversityAdapter(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(universityAdapter);


        // The service is created once per fragment instance and reused if the dialog is built
        // again.
        if (universityService == null) {
            universityService = BaseRequest.retrofit.create(UserService.class);
        }
        loadUniversities();


        return new AlertDialog
                .Builder(getActivity())
                .setPositiveButton(R.string.user_info_year_sure, new DialogInterface.OnClickListener() {
                    @Override

                    public void onClick(DialogInterface dialog, int which) {
                        // When the listener was cleared by onDetach, or the adapter has no
                        // selection, nothing is reported; the button still closes the dialog.
                        if (listener != null) {
                            UniversityAdapter.SelectedUniversity selected = universityAdapter.getSelectedUniversity();
                            if (selected != null) {
                                listener.onUniversitySelected(selected.universityId,
                                        selected.universityName);
                            }
                        }
                    }
                })
                .setView(rootView)
                .create();
    }

    public void setSelection(int schoolId, String schoolName){
        selectedId = schoolId;
        selectedName = schoolName;
    }

    public void loadUniversities() {
        universityService.getUniversities()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableObserver<List<University>>() {
                    @Override
                    public void onNext(List<University> universities) {
                        // selectedId is passed so the adapter can mark the preselected university
                        // among the results.
                        universityAdapter.setUniversities(universities, selectedId);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error is reported first and then the dialog is closed, because a
                        // dialog without its list has nothing to offer.
                        ErrorHandler.handle(getActivity(), e);
                        dismiss();
                    }

                    @Override
                    public void onComplete() {
                        recyclerView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the interface, this cast throws ClassCastException.
        listener = (OnUniversitySelectedListener) activity;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    public interface OnUniversitySelectedListener {
        public void onUniversitySelected(int universityId, String universityName);
    }
}
