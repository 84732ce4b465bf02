/*
 * Looks up the row's views once in the constructor; bind then only sets text, so it can run on
 * every rebind.
 */
package holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.ExamForm;

/**
 * One row of the exams list (R.layout.exam): the exam's name over its lesson and question count.
 */
public class ExamViewHolder extends RecyclerView.ViewHolder {
    public View card;
    private final TextView nameText;
    private final TextView lessonText;

    public ExamViewHolder(View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.card);
        nameText = itemView.findViewById(R.id.txtSinav);
        lessonText = itemView.findViewById(R.id.txtDers);
    }

    public void bind(ExamForm exam) {
        nameText.setText(exam.name);
        // String concatenation: lesson "Math" with 20 questions shows "Math - 20", and a null
        // lessonName shows "null".
        lessonText.setText(exam.lessonName + " - " + exam.qcount);
    }
}
