/*
 * Validates the add-exam form and saves a new exam. It replaces the positive button's own handler,
 * so a failed check leaves the dialog open with a toast or a field error, and only a successful
 * save dismisses it. The checks run in order (lesson, name, question count, points) and stop at
 * the first failure.
 */
package com.sysalio.okuloskopsms.exams;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.sysalio.okuloskopsms.MainActivity;
import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.ExamForm;

class AddExamClickListener implements View.OnClickListener {
    final AddExamDialogListener listener;

    AddExamClickListener(AddExamDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener.spinner.getCheckedCount() == 0) {
            Toast.makeText(listener.fragment.getActivity(), R.string.no_lesson_selected, Toast.LENGTH_SHORT).show();
        } else if (listener.nameInput.getText().toString().length() == 0) {
            listener.nameInput.setError(listener.fragment.getString(R.string.name_is_too_short));
        } else if (listener.countInput.getText().toString().length() == 0) {
            listener.countInput.setError(listener.fragment.getString(R.string.qcount_is_too_short));
        } else if (listener.pointsInput.getText().toString().length() == 0) {
            listener.pointsInput.setError(listener.fragment.getString(R.string.qpoint_is_too_short));
        } else {
            // Only the first checked entry is used, even when several lessons are checked.
            String subjectKey = listener.spinner.getSelectedSubeler()[0];
            String lessonKey = listener.spinner.getSelectedAdlar()[0];
            // Count and points are parsed as ints; the number-only input type keeps letters and
            // signs out of them.
            ExamForm newExam = new ExamForm("", lessonKey, subjectKey, listener.nameInput.getText().toString(), Integer.valueOf(listener.countInput.getText().toString()), 0);
            listener.fragment.repository.saveExam(listener.fragment.user.user, newExam, Integer.valueOf(listener.pointsInput.getText().toString()));
            Bundle bundle = new Bundle();
            // The key is read after saveExam, so the event carries whatever key the exam holds
            // once that call returns.
            bundle.putString("key", newExam.key);
            bundle.putString("name", newExam.name);
            bundle.putString("lesson", lessonKey);
            MainActivity.analytics.logEvent("add_exam", bundle);
            listener.dialog.dismiss();

        }
    }
}
