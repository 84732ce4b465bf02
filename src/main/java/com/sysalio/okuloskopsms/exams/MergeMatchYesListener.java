/*
 * Goes on with the merge despite unmatched questions: applies the fragment's chosen exam and
 * question map, then closes the merge dialog and this warning.
 */
package com.sysalio.okuloskopsms.exams;

import android.content.DialogInterface;

class MergeMatchYesListener implements DialogInterface.OnClickListener {
  final MergeOkClickListener okListener;
  MergeMatchYesListener(MergeOkClickListener aOkListener)
  {
    okListener = aOkListener;
  }
  public void onClick(DialogInterface dialog, int which) {
    okListener.listener.fragment.applyMerge(okListener.listener.fragment.selectedExam, okListener.listener.fragment.questionMap);
    okListener.listener.dialog.dismiss();
    dialog.dismiss();
  }
}
