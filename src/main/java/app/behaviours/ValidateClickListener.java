/*
 * Checks the same three fields as the save button, but marks an empty type field with an error
 * where save shows a toast. It parses name, type and score the same way, with a negative type
 * giving a negative score. It then calls the fragment's refresh inside a try that swallows any
 * exception. It writes nothing and leaves the dialog open.
 */
package app.behaviours;

import android.view.View;

import com.sysalio.okuloskopsms.R;

class ValidateClickListener implements View.OnClickListener {
    final EditDialogShowListener listener;

    ValidateClickListener(EditDialogShowListener l) {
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
            listener.typeView.setError(listener.fragment.getString(R.string.invalid));
        } else if (listener.scoreView.getText().toString().equals("")) {
            listener.scoreView.setError(listener.fragment.getString(R.string.invalid));
        } else {
            name = listener.nameView.getText().toString();
            dtype = Integer.valueOf(listener.typeView.getText().toString());
            dpuan = Integer.valueOf(listener.scoreView.getText().toString());
            if (dtype == -1) {
                dpuan = Integer.valueOf("-" +listener. scoreView.getText().toString());
            }
            try {
                listener.fragment.refresh();
            } catch (Exception e) {
            }

        }
    }
}
