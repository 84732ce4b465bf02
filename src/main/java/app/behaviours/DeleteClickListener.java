/*
 * Confirms a delete with a long snackbar naming the entry; its action hands off to
 * ConfirmDeleteListener. The edit dialog stays open, since this listener does not dismiss it.
 */
package app.behaviours;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.sysalio.okuloskopsms.R;

class DeleteClickListener implements View.OnClickListener {
    final EditDialogShowListener listener;

    DeleteClickListener(EditDialogShowListener l) {
        listener = l;
    }

    @Override
    public void onClick(View v) {
        Snackbar.make(listener.fragment.recyclerView.getRootView(), listener.behaviour.getDavranisadi() + listener.fragment.getString(R.string.sure_to_delete), Snackbar.LENGTH_LONG )
                .setAction(listener.fragment.getString(R.string.yes), new ConfirmDeleteListener(this)).show();
    }
}
