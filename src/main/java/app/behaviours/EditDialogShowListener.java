/*
 * Holds the fragment, the three input views, the entry (null when adding) and the dialog, which
 * the button listeners reach through their listener field. In onShow it replaces the button
 * handlers on the button views themselves, so a tap no longer closes the dialog and each listener
 * decides when to dismiss. Existing entries get delete on the negative button and validate on the
 * neutral one; new entries get a close-only negative button, and the neutral button is hidden.
 */
package app.behaviours;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sysalio.okuloskopsms.models.firebase.BehaviourEntry;

class EditDialogShowListener implements DialogInterface.OnShowListener {
    final BehaviourFragment fragment;
    final TextView nameView;
    final TextView typeView;
    final TextView scoreView;
    final BehaviourEntry behaviour;
    final AlertDialog dialog;

    EditDialogShowListener(BehaviourFragment behaviourFragment, TextView nv, TextView tv, TextView sv, BehaviourEntry b, AlertDialog d) {
        fragment = behaviourFragment;
        nameView = nv;
        typeView = tv;
        scoreView = sv;
        behaviour = b;
        dialog = d;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        AlertDialog alertDialog = (AlertDialog) dialogInterface;
        View positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        View negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        View neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        positiveButton.setOnClickListener(new BehaviourSaveListener(this));

        if (behaviour != null) {

            negativeButton.setOnClickListener(new DeleteClickListener(this));
            neutralButton.setOnClickListener(new ValidateClickListener(this));

        } else {
            neutralButton.setVisibility(View.GONE);
            negativeButton.setOnClickListener(new CancelClickListener(this));
        }

    }

}
