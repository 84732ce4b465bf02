/*
 * Holds the add-exam dialog's fragment, lesson spinner and three inputs for AddExamClickListener.
 * Once the dialog is shown, it swaps the positive button's click handler for that listener.
 */
package com.sysalio.okuloskopsms.exams;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.data.MultiSelectSpinner;

class AddExamDialogListener implements DialogInterface.OnShowListener {
    final mExamsFragment fragment;
    final MultiSelectSpinner spinner;
    final EditText nameInput;
    final EditText countInput;
    final EditText pointsInput;
    final AlertDialog dialog;

    AddExamDialogListener(mExamsFragment fragment, MultiSelectSpinner spinner, EditText nameInput, EditText countInput, EditText pointsInput, AlertDialog dialog) {
        this.fragment = fragment;
        this.spinner = spinner;
        this.nameInput = nameInput;
        this.countInput = countInput;
        this.pointsInput = pointsInput;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        // The button exists only after show, and setting its handler directly keeps the dialog
        // from closing on every tap.
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new AddExamClickListener(this));
    }
}
