/*
 * Shows the signed-in teacher and routes the front buttons. onCreate reads uid, starts presence
 * and subscribes teacherListener to the teacher node. onCreateView wires the four buttons, and the
 * listener keeps teacher current. showTeacher runs from both the listener and onCreateView because
 * either may come first, and onClick does nothing until a teacher has arrived.
 */
package front;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.behaviours.RecordsFragment;
import app.data.FirebaseHelper;
import app.sms.SmsListFragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.exams.mExamsFragment;
import com.sysalio.okuloskopsms.models.firebase.Teacher;
import com.sysalio.okuloskopsms.schools.MySchoolListFragment;

/**
 * The front screen. The signed-in teacher's key is kept in myPrefs under "uid"; the teacher is
 * read from data/teachers, where saveTeacher writes it. Each button opens one screen for the
 * teacher's last school; without a school the schools list opens instead.
 */
public class FrontFragment extends Fragment implements View.OnClickListener {

    Teacher teacher;
    TextView title;
    DatabaseReference teacherRef;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uid = requireActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("uid", "");
        // An empty uid leaves teacher null, so the title stays blank and every button is ignored.
        if (!uid.isEmpty()) {
            new FirebaseHelper().setupPresence(uid);
            teacherRef = FirebaseDatabase.getInstance().getReference().child("data/teachers/" + uid);
            // Registered in onCreate and removed in onDestroy, so the subscription outlives view
            // rebuilds and the title is refreshed on every change to the node.
            teacherRef.addValueEventListener(teacherListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (teacherRef != null) teacherRef.removeEventListener(teacherListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.front, container, false);
        title = view.findViewById(R.id.txtTeacher);
        view.findViewById(R.id.btnRecords).setOnClickListener(this);
        view.findViewById(R.id.btnExams).setOnClickListener(this);
        view.findViewById(R.id.btnMessages).setOnClickListener(this);
        view.findViewById(R.id.btnSchools).setOnClickListener(this);
        showTeacher();
        return view;
    }

    void showTeacher() {
        // Either side may still be null: the data can arrive before the view exists, or the view
        // before the data.
        if (teacher != null && title != null)
            title.setText(teacher.username + (teacher.lastschool == null ? "" : "\n" + teacher.lastschool.name));
    }

    ValueEventListener teacherListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // A missing node gives null here, which turns the buttons off again.
            teacher = snapshot.getValue(Teacher.class);
            showTeacher();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    @Override
    public void onClick(View v) {
        if (teacher == null) return;
        Fragment f;
        int id = v.getId();
        // The school check comes first, so without a last school every button opens the schools
        // list, not only btnSchools. Any other id falls through to the SMS list.
        if (teacher.lastschool == null || id == R.id.btnSchools) f = MySchoolListFragment.newInstance(teacher);
        else if (id == R.id.btnRecords) f = new RecordsFragment(teacher.lastschool, teacher, null);
        else if (id == R.id.btnExams) f = new mExamsFragment(teacher.lastschool, teacher);
        else f = new SmsListFragment(teacher, teacher.lastschool);
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.replace(R.id.My_Container_1_ID, f);
        // Added to the back stack, so Back returns to the front screen.
        ft.addToBackStack(null);
        ft.commit();
    }
}
