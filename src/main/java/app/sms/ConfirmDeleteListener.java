/*
 * Positive-button handler for the delete confirmation: it deletes the message at the saved
 * position, then reloads and redisplays the list.
 */
package app.sms;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener deleteListener;

    ConfirmDeleteListener(DeleteClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The id is read before the reload, while position still indexes the list the dialog was
        // opened for.
        deleteListener.fragment.deleteMessage(deleteListener.fragment.messages.get(deleteListener.position).getId());
        deleteListener.fragment.loadMessages(deleteListener.fragment.filterType);
        deleteListener.fragment.refreshList();
    }
}
