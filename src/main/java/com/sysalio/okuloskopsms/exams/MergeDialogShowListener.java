/*
 * Wires the three merge-dialog buttons once the dialog is shown, and holds the state they share:
 * the exam spinner, the text view used for errors, the exam list behind the spinner, the dialog
 * and the fragment.
 */
package com.sysalio.okuloskopsms.exams;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

class MergeDialogShowListener implements DialogInterface.OnShowListener {
  final Spinner examSpinner;
  final TextView errorView;
  final AlertDialog dialog;
  final ResultsFragment fragment;
  final List exams;
  MergeDialogShowListener(ResultsFragment aFragment,Spinner aExamSpinner,TextView aErrorView,List aExams,AlertDialog aDialog)
  {
    fragment = aFragment;
    examSpinner=aExamSpinner;
    errorView=aErrorView;
    exams=aExams;
    dialog=aDialog;
  }
  @Override
  public void onShow(DialogInterface dialogInterface) {

    AlertDialog a = (AlertDialog) dialogInterface;
    View positiveButton = a.getButton(AlertDialog.BUTTON_POSITIVE);
    View negativeButton = a.getButton(AlertDialog.BUTTON_NEGATIVE);
    View neutralButton = a.getButton(AlertDialog.BUTTON_NEUTRAL);
    // Each button's view listener is replaced after show, so a press no longer closes the dialog
    // on its own; each listener dismisses it only when it is done.
    positiveButton.setOnClickListener(new MergeOkClickListener(this));
    neutralButton.setOnClickListener(new MergeDeleteClickListener(this));
    negativeButton.setOnClickListener(new MergeCloseClickListener(this));
  }
}
