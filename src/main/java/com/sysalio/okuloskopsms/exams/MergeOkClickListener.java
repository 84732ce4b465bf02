/*
 * Handles the merge dialog's OK button. With the placeholder picked, it shows an error. Otherwise
 * it stores the chosen exam on the fragment and asks for confirmation when the question counts
 * differ or any question is unmatched. When neither holds, it merges straight away.
 */
package com.sysalio.okuloskopsms.exams;

import android.app.AlertDialog;
import android.view.View;

import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.ExamForm;

class MergeOkClickListener implements View.OnClickListener {
  final MergeDialogShowListener listener;
  MergeOkClickListener(MergeDialogShowListener aListener)
  {
    listener = aListener;
  }
  @Override
  public void onClick(View view) {
    if (listener.examSpinner.getSelectedItemPosition() == 0) {

      listener.errorView.setError(listener.fragment.getString(R.string.select_exam));
      listener.errorView.setText(listener.fragment.getString(R.string.select_exam));
    } else {
      listener.fragment.selectedExam = (ExamForm)listener.exams.get(listener.examSpinner.getSelectedItemPosition());

      // The count check comes first, and its Continue merges at once, so on that path the
      // unmatched-question check is never made.
      if (listener.fragment.selectedExam.qcount != listener.fragment.exam.qcount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(listener.fragment.getActivity());
        builder.setMessage(listener.fragment.getString(R.string.qcount_not_equal));
        builder.setPositiveButton(listener.fragment.getString(R.string.continue_), new MergeQcountYesListener(this));
        builder.setNegativeButton(R.string.cancel, new MergeQcountNoListener(this));
        builder.show();
        return;
      }
      // A value of 0 in questionMap marks a question with no match in the other exam; the first
      // one found opens the warning and stops the merge here.
      for (Integer matched : listener.fragment.questionMap.values()) {
        if (matched.intValue() == 0) {
          AlertDialog.Builder builder = new AlertDialog.Builder(listener.fragment.getActivity());
          builder.setMessage(listener.fragment.getString(R.string.questions_not_matched));
          builder.setPositiveButton(listener.fragment.getString(R.string.continue_), new MergeMatchYesListener(this));
          builder.setNegativeButton(R.string.cancel, new MergeMatchNoListener(this));
          builder.show();
          return;
        }
      }
      listener.fragment.applyMerge(listener.fragment.selectedExam, listener.fragment.questionMap);
      listener.dialog.dismiss();
    }
  }
}
