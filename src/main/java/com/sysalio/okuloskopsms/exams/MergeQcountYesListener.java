/*
 * Goes on with the merge although the question counts differ: applies the chosen exam and question
 * map, then closes both dialogs.
 */
package com.sysalio.okuloskopsms.exams;

import android.content.DialogInterface;

class MergeQcountYesListener implements DialogInterface.OnClickListener {
  final MergeOkClickListener okListener;
  MergeQcountYesListener(MergeOkClickListener aOkListener)
  {
    okListener = aOkListener;
  }
  public void onClick(DialogInterface dialog, int which) {
    okListener.listener.fragment.applyMerge(okListener.listener.fragment.selectedExam, okListener.listener.fragment.questionMap);
    okListener.listener.dialog.dismiss();
    dialog.dismiss();
  }
}
