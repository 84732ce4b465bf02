/*
 * Handles the Delete button of the edit dialog by opening a second, cancelable confirmation
 * dialog. It carries the fragment and the list position, and passes itself to the yes and no
 * listeners, which reach the fragment through these fields.
 */
package app.sms;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.sysalio.okuloskopsms.R;

class DeleteClickListener implements DialogInterface.OnClickListener {
    final SmsListFragment fragment;
    final int position;

    DeleteClickListener(SmsListFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

        builder.setMessage(fragment.getString(R.string.are_you_sure));
        builder.setCancelable(true);
        builder.setTitle(fragment.getString(R.string.delete));
        builder.setIcon(R.drawable.v_sil);


        // Only the yes path deletes, so the fragment's messages must still hold the same item at
        // position when it is pressed.
        builder.setPositiveButton(fragment.getString(R.string.yes), new ConfirmDeleteListener(DeleteClickListener.this));
        builder.setNegativeButton(fragment.getString(R.string.no), new CancelDeleteListener(DeleteClickListener.this));

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }
}
