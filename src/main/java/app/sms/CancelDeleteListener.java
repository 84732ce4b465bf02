/*
 * Negative-button handler for the delete confirmation dialog; it only cancels the dialog and does
 * not read the stored listener.
 */
package app.sms;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener deleteListener;

    CancelDeleteListener(DeleteClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
