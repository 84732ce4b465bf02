/*
 * Cancels the warning about differing question counts, so nothing is merged and the merge dialog
 * stays open.
 */
package com.sysalio.okuloskopsms.exams;

import android.content.DialogInterface;

class MergeQcountNoListener implements DialogInterface.OnClickListener {
  final MergeOkClickListener okListener;
  MergeQcountNoListener(MergeOkClickListener aOkListener)
  {
    okListener = aOkListener;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
  }
}
