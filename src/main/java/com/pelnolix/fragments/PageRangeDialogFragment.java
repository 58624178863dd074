/*
 * Shows a dialog with two number pickers for choosing a start and end page, and reports the pair
 * to a registered listener. setRange must run before the dialog is built, because onCreateDialog
 * copies the stored bounds and starting values into the pickers at that moment. Later calls do not
 * change a dialog that already exists. On confirm, the listener is called only when the start page
 * is not after the end page; otherwise a toast is shown.
 */
package com.pelnolix.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.pelnolix.R;

public class PageRangeDialogFragment extends DialogFragment {

    private NumberPicker startPicker;
    private NumberPicker endPicker;

    private int minPage;
    private int maxPage;
    private int startPage;
    private int endPage;

    private OnPageRangeSelectedListener listener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog hosts the view through setView below.
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_page_range, null);
        startPicker = (NumberPicker) contentView.findViewById(R.id.np_start_page);
        endPicker = (NumberPicker) contentView.findViewById(R.id.np_end_page);

        startPicker.setMinValue(minPage);
        startPicker.setMaxValue(maxPage);
        startPicker.setValue(startPage);
        endPicker.setMinValue(minPage);
        endPicker.setMaxValue(maxPage);
        endPicker.setValue(endPage);

        return new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.page_range_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Equal values pass, so 3 to 3 selects a single page, while 5 to 3 only
                        // shows the toast. In either case the positive button closes the dialog.
                        if (startPicker.getValue() <= endPicker.getValue()) {
                            if (listener != null) {
                                listener.onPageRangeSelected(startPicker.getValue(), endPicker.getValue());
                            }
                        } else{
                            Toast.makeText(getActivity(), getString(R.string.print_order_page_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setView(contentView)
                .create();
    }

    /**
     * All four fields default to 0 when this is never called, so both pickers would be limited to
     * 0..0.
     */
    public void setRange(int min, int max, int start, int end) {
        minPage = min;
        maxPage = max;
        startPage = start;
        endPage = end;
    }

    /**
     * When no listener is set, a valid confirmation closes the dialog and reports nothing.
     */
    public void setOnPageRangeListener(OnPageRangeSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnPageRangeSelectedListener {
        void onPageRangeSelected(int startPage, int endPage);
    }

}
