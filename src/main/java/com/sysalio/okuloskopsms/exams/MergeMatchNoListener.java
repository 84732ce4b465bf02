/*
 * Cancels the warning about unmatched questions and leaves the merge dialog open so the matches
 * can be changed.
 */
package com.sysalio.okuloskopsms.exams;

import android.content.DialogInterface;

class MergeMatchNoListener implements DialogInterface.OnClickListener {
  final MergeOkClickListener okListener;
  MergeMatchNoListener(MergeOkClickListener aOkListener)
  {
    okListener = aOkListener;
  }
  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
  }
}
