/*
 * Runs when the delete snackbar's action is tapped: it removes the adapter's selected positions,
 * refreshes the grid and ends the fragment's action mode.
 */
package app.behaviours;

import android.view.View;

import adapters.BehaviourAdapter;

class ConfirmDeleteListener implements View.OnClickListener {
    final DeleteClickListener deleteListener;

    ConfirmDeleteListener(DeleteClickListener d) {
        deleteListener = d;
    }

    @Override
    public void onClick(View v) {
        BehaviourAdapter adapter = deleteListener.listener.fragment.adapter;
        adapter.removePositions(adapter.getSelectedPositions());
        deleteListener.listener.fragment.adapter.notifyDataSetChanged();
        deleteListener.listener.fragment.actionMode.finish();
    }
}
