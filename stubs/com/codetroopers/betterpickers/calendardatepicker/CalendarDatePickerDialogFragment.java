// Stand-in for betterpickers' CalendarDatePickerDialogFragment (3.1.0 is built on the pre-AndroidX support
// library and cannot take AndroidX's FragmentManager): an androidx DialogFragment over the platform's
// DatePickerDialog; the month is zero-based as in betterpickers.
package com.codetroopers.betterpickers.calendardatepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * The fluent setters only store the listener, preselected date, first weekday and button labels,
 * and onCreateDialog reads them once, so they must be set before the dialog is built; the listener
 * is called without a null check when a date is confirmed.
 */
public class CalendarDatePickerDialogFragment extends DialogFragment {
    private OnDateSetListener listener;
    private final Calendar preselected = Calendar.getInstance();
    private int firstDayOfWeek = preselected.getFirstDayOfWeek();
    private String doneText;
    private String cancelText;

    public CalendarDatePickerDialogFragment setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
        return this;
    }

    /** Calendar.SUNDAY (1) to Calendar.SATURDAY (7). */
    public CalendarDatePickerDialogFragment setFirstDayOfWeek(int day) {
        firstDayOfWeek = day;
        return this;
    }

    public CalendarDatePickerDialogFragment setPreselectedDate(int year, int monthOfYear, int dayOfMonth) {
        preselected.set(year, monthOfYear, dayOfMonth);
        return this;
    }

    public CalendarDatePickerDialogFragment setDoneText(String text) {
        doneText = text;
        return this;
    }

    public CalendarDatePickerDialogFragment setCancelText(String text) {
        cancelText = text;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog dialog = new DatePickerDialog(requireContext(),
                (view, year, month, day) -> listener.onDateSet(this, year, month, day),
                preselected.get(Calendar.YEAR), preselected.get(Calendar.MONTH), preselected.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setFirstDayOfWeek(firstDayOfWeek);
        if (doneText != null) dialog.setButton(DialogInterface.BUTTON_POSITIVE, doneText, dialog);
        if (cancelText != null) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, dialog);
        return dialog;
    }

    public interface OnDateSetListener {
        void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth);
    }
}
