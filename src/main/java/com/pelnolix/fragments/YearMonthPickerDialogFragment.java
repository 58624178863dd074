/*
 * Dialog with two NumberPickers, one for the year within the range given to setYearRange and one
 * for the month from 1 to 12. On confirm it reports the chosen pair to the host activity. The
 * pickers are set up only in onCreateDialog from the stored fields, so setYearRange and setMonth
 * must be called before the dialog is created; fields that are never set stay 0. The host activity
 * must implement OnYearMonthSelectedListener, because onAttach casts it.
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

public class YearMonthPickerDialogFragment extends android.support.v4.app.DialogFragment {

    public OnYearMonthSelectedListener listener = null;
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private int minYear;
    private int maxYear;
    /**
     * These stored values are only the starting state; the picked values are read from the pickers
     * at confirm time.
     */
    private int currentYear;
    private int currentMonth;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_year_month, null);

        yearPicker = (NumberPicker) rootView.findViewById(R.id.np_year);
        monthPicker = (NumberPicker) rootView.findViewById(R.id.np_month);

        // The bounds are set before the value, so the value is placed within the new range.
        // Example: setYearRange(10, 20, 15) shows 15 with 10 to 20 selectable.
        yearPicker.setMinValue(minYear);
        yearPicker.setMaxValue(maxYear);
        yearPicker.setValue(currentYear);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setValue(currentMonth);

        return new AlertDialog
                .Builder(getActivity())
                .setPositiveButton(R.string.user_info_year_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is null after onDetach, and a confirm then reports nothing.
                        if (listener != null) {
                            listener.onYearMonthSelected(yearPicker.getValue(), monthPicker.getValue());
                        }
                    }
                })
                .setView(rootView)
                .create();
    }

    public void setMonth(int month) {
        currentMonth = month;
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
        listener = (OnYearMonthSelectedListener) activity;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    public interface OnYearMonthSelectedListener {
        public void onYearMonthSelected(int year, int month);
    }
}
