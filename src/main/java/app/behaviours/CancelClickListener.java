/*
 * Closes the add dialog; EditDialogShowListener wires it to the negative button for new entries.
 */
package app.behaviours;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

    final EditDialogShowListener listener;

    CancelClickListener(EditDialogShowListener l) {
        listener = l;
    }

    @Override
    public void onClick(View v) {
        listener.dialog.dismiss();
    }
}
