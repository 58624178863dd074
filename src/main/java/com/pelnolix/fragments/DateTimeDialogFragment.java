/*
 * Shows a dialog with a date picker and a time picker that both edit one Date in place, then hands
 * that Date to a listener when confirmed, or null when cancelled. The pickers start from the date
 * held when the dialog is created, or from the current time if none was set. Choosing a day
 * animates the date picker out and the time picker in, so the date and the time are picked in
 * turn.
 */
package com.pelnolix.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.pelnolix.R;

import java.util.Date;

public class DateTimeDialogFragment extends android.support.v4.app.DialogFragment {

    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * The single Date that the pickers write into and the confirm button returns; the object given
     * to setDate is itself changed, not copied.
     */
    private Date date;

    private DateSelectListener listener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_date, null);

        datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);
        timePicker = (TimePicker) dialogView.findViewById(R.id.timePicker);

        if (date == null) {
            date = new Date();
        }

        // Date stores years as offsets from 1900 and months from zero, while DatePicker takes the
        // full year, hence +1900 here and -1900 when writing back.
        datePicker.init(date.getYear() + 1900, date.getMonth(), date.getDate(), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                date.setYear(year - 1900);
                date.setMonth(monthOfYear);
                date.setDate(dayOfMonth);

                // The date picker shrinks and fades over 200 ms while the time picker, first set
                // to zero scale and alpha so it grows from nothing, is shown and scaled in.
                datePicker.animate().scaleX(0).scaleY(0).alpha(0)
                        .setDuration(200).start();

                timePicker.setScaleX(0);
                timePicker.setScaleY(0);
                timePicker.setAlpha(0);

                timePicker.setVisibility(View.VISIBLE);
                timePicker.animate().scaleX(1).scaleY(1).alpha(1)
                        .setDuration(200).start();
            }
        });

        // The hour is the date's own local hour, shown and written back unchanged.
        timePicker.setCurrentHour(date.getHours());
        timePicker.setCurrentMinute(date.getMinutes());

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Only hours and minutes change; seconds and milliseconds of the starting date
                // stay in the returned Date.
                date.setHours(hourOfDay);
                date.setMinutes(minute);
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.date_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is read at click time, so it can be set any time before the
                        // button is pressed.
                        if (listener != null) {
                            listener.onDateSelected(date);
                        }
                    }
                })
                .setNegativeButton(R.string.date_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // Cancel reports null, so a receiver tells a cancelled pick from a
                            // chosen Date by a null check.
                            listener.onDateSelected(null);
                        }
                    }
                })
                .setView(dialogView)
                .create();
    }

    public void setListener(DateSelectListener listener) {
        this.listener = listener;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public interface DateSelectListener {
        void onDateSelected(Date date);
    }

}
