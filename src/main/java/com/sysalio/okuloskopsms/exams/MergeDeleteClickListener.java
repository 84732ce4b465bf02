/*
 * Unlinks the exam picked in the merge dialog from the fragment's exam, in both directions. Each
 * exam's key is dropped from the other's subExams list, and the question map stored for it is
 * dropped from the other's qMap. Both exams are then saved, the spinner goes back to the
 * placeholder, the current exam's results are fetched again and the dialog closes.
 */
package com.sysalio.okuloskopsms.exams;

import android.view.View;

import com.sysalio.okuloskopsms.models.firebase.ExamForm;

class MergeDeleteClickListener implements View.OnClickListener {
  final MergeDialogShowListener listener;
  MergeDeleteClickListener(MergeDialogShowListener aListener)
  {
    listener = aListener;
  }
  @Override
  public void onClick(View view) {
    // Position 0 is the placeholder entry, so there is nothing to unlink.
    if (listener.examSpinner.getSelectedItemPosition() == 0) {
      return;
    }
    ExamForm selectedMergedExam = (ExamForm) listener.exams.get(listener.examSpinner.getSelectedItemPosition());
    if (listener.fragment.exam.subExams != null) {
      for (String i : listener.fragment.exam.subExams) {
        if (i.equals(selectedMergedExam.key)) {
          listener.fragment.exam.subExams.remove(listener.fragment.exam.subExams.indexOf(i));
          // The loop breaks right after the removal, so the for-each never steps on through the
          // changed list.
          break;
        }
      }
    }
    if (listener.fragment.exam.qMap != null && listener.fragment.exam.qMap.get(selectedMergedExam.key) != null)
      listener.fragment.exam.qMap.remove(selectedMergedExam.key);
    if (selectedMergedExam.subExams != null) {
      for (String i : selectedMergedExam.subExams) {
        if (i.equals(listener.fragment.exam.key)) {
          selectedMergedExam.subExams.remove(selectedMergedExam.subExams.indexOf(i));
          break;
        }
      }
    }
    if (selectedMergedExam.qMap != null && selectedMergedExam.qMap.get(listener.fragment.exam.key) != null)
      selectedMergedExam.qMap.remove(listener.fragment.exam.key);
    // Both exams are saved, since each side keeps its own link to the other.
    listener.fragment.database.syncExamResults(listener.fragment.teacher.user, listener.fragment.exam);
    listener.fragment.database.syncExamResults(listener.fragment.teacher.user, selectedMergedExam);

    listener.examSpinner.setSelection(0);
    listener.fragment.database.fetchExamResults(listener.fragment, listener.fragment.exam.key);
    listener.dialog.dismiss();
  }
}
