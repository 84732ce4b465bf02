/*
 * Handles the dialog's save button. It checks name, type and score in that order, stops at the
 * first empty one, and parses the rest as integers. An existing entry is changed in place and
 * written with updateBehaviourDetails. A new one is created for the teacher, logged, saved and
 * appended to the fragment's list. The dialog closes only after a save.
 */
package app.behaviours;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.sysalio.okuloskopsms.MainActivity;
import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.BehaviourEntry;

import java.util.ArrayList;

class BehaviourSaveListener implements View.OnClickListener {
    final EditDialogShowListener listener;

    BehaviourSaveListener(EditDialogShowListener l) {
        listener = l;
    }

    @Override
    public void onClick(View v) {
        String name;
        int dtype;
        int dpuan;
        if (listener.nameView.getText().toString().equals("")) {
            listener.nameView.setError(listener.fragment.getString(R.string.invalid));
        } else if (listener.typeView.getText().toString().equals("")) {
            Toast.makeText(listener.fragment.getActivity(), listener.fragment.getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
        } else if (listener.scoreView.getText().toString().equals("")) {
            listener.scoreView.setError(listener.fragment.getString(R.string.invalid));
        } else {

            name = listener.nameView.getText().toString();
            dtype = Integer.valueOf(listener.typeView.getText().toString());
            dpuan = Integer.valueOf(listener.scoreView.getText().toString());
            // A negative type makes the score negative: type "-1" with score "3" gives -3.
            if (dtype == -1) {
                dpuan = Integer.valueOf("-" + listener.scoreView.getText().toString());
            }

            if (listener.behaviour != null) {
                listener.behaviour.setDavranisadi( name);
                listener.behaviour.setPuan( dpuan );
                listener.behaviour.setTur(dtype);
                listener.fragment.repository.updateBehaviourDetails(listener.behaviour);
                listener.fragment.adapter.notifyDataSetChanged();

            } else {
                BehaviourEntry behaviourEntry = new BehaviourEntry( name, dtype, dpuan,listener. fragment.account.user );
                Bundle params = new Bundle();
                params.putString("key",behaviourEntry.getKey() );
                params.putString("name",behaviourEntry.getDavranisadi() );
                MainActivity.analytics.logEvent("add_behaviour",params);
                listener.fragment.repository.saveBehaviour(listener.fragment.account.user,behaviourEntry);
                // The list can still be null if the teacher's entries have not loaded yet.
                if(listener.fragment.behaviours == null)
                    listener.fragment.behaviours = new ArrayList<>();
                listener.fragment.behaviours.add(behaviourEntry);
                listener.fragment.adapter.notifyDataSetChanged();
            }

            // On a validation error the dialog stays open with the error shown.
            listener.dialog.dismiss();
        }
    }
}
