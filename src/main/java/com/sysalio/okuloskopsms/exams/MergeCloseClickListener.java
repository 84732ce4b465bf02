/*
 * Closes the merge dialog, held by the shared show listener, when its negative button is pressed.
 */
package com.sysalio.okuloskopsms.exams;

import android.view.View;

class MergeCloseClickListener implements View.OnClickListener {
  final MergeDialogShowListener listener;
  MergeCloseClickListener(MergeDialogShowListener aListener)
  {
    listener = aListener;
  }
  @Override
  public void onClick(View view) {
    listener.dialog.dismiss();

  }
}
