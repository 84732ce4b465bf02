/*
 * Holds the card, school name and year views of one schools-list row, which the constructor looks
 * up once; bind fills them from a School and puts a check mark before the name when the school is
 * the teacher's last school.
 */
package viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.School;
import com.sysalio.okuloskopsms.models.firebase.Teacher;

/**
 * One row of the schools list. The teacher's current school is marked.
 */
public class SchoolViewHolder extends RecyclerView.ViewHolder {

    public View card;
    TextView name;
    TextView year;

    public SchoolViewHolder(View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.card);
        name = itemView.findViewById(R.id.txtOkul);
        year = itemView.findViewById(R.id.txtYil);
    }

    public void bind(School school, Teacher teacher) {
        // A teacher with no lastschool marks no row; school.key must not be null, since equals is
        // called on it.
        boolean current = teacher.lastschool != null && school.key.equals(teacher.lastschool.key);
        name.setText(current ? "✓ " + school.name : school.name);
        year.setText(school.year);
    }
}
