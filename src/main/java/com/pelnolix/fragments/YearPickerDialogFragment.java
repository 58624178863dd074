/*
 * Dialog with one NumberPicker for a year within the range given to setYearRange, which reports
 * the chosen year to the host activity on confirm. The range and the starting value are applied
 * only in onCreateDialog, so setYearRange must be called before the dialog is created; otherwise
 * all three values stay 0. The host activity must implement OnYearSelectedListener, because
 * onAttach casts it and onDetach clears it.
 */
package com.pelnolix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.pelnolix.R;

public class YearPickerDialogFragment extends android.support.v4.app.DialogFragment {

    public OnYearSelectedListener listener = null;

    private NumberPicker yearPicker;
    private int minYear;
    private int maxYear;
    private int currentYear;



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_year, null);

        yearPicker = (NumberPicker) rootView.findViewById(R.id.np_year);

        // The bounds are set before the value, so the starting year is placed within the new
        // range.
        yearPicker.setMinValue(minYear);
        yearPicker.setMaxValue(maxYear);
        yearPicker.setValue(currentYear);

        return new AlertDialog
                .Builder(getActivity())
                .setPositiveButton(R.string.user_info_year_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        // The listener is null after onDetach; the year is read from the picker
                        // only at click time.
                        if (listener != null) {
                            listener.onYearSelected(yearPicker.getValue());
                        }
                    }
                })
                .setView(rootView)
                .create();
    }

    public void setYearRange(int min, int max, int current) {
        minYear = min;
        maxYear = max;
        currentYear = current;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the interface, this cast throws ClassCastException.
        listener = (OnYearSelectedListener) activity;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    public interface OnYearSelectedListener {
        public void onYearSelected(int year);
    }

}
