/*
 * Lists the teacher's exams from a live database query and opens an exam's results when a card is
 * tapped. A tap shows progress and starts a chain: students load once into studentMap, then the
 * exam's questions load, then fetchExamResults calls back into onResult. onResult joins the
 * results to the students and questions and replaces the container with ResultsFragment. The state
 * view moves from loading to empty or content through both the adapter and statusListener, and to
 * error when the query is cancelled. An empty list offers a dialog for adding an exam, whose
 * positive button AddExamDialogListener wires.
 */
package com.sysalio.okuloskopsms.exams;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import scoring.ScoredAnswer;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.kennyc.view.MultiStateView;
import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.ExamForm;
import com.sysalio.okuloskopsms.models.firebase.ExamQuestion;
import com.sysalio.okuloskopsms.models.firebase.Lesson;
import com.sysalio.okuloskopsms.models.firebase.QuestionAnswer;
import com.sysalio.okuloskopsms.models.firebase.Result;
import com.sysalio.okuloskopsms.models.firebase.School;
import com.sysalio.okuloskopsms.models.firebase.Student;
import com.sysalio.okuloskopsms.models.firebase.Teacher;

import app.data.FirebaseHelper;
import app.data.MultiSelectSpinner;
import holders.ExamViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class mExamsFragment extends Fragment implements MultiStateView.StateListener, FirebaseHelper.ResultCallback {

    /**
     * school and user come only from the two-argument constructor; the no-argument one leaves both
     * null, and a null user skips list setup and the title.
     */
    private School school;
    Teacher user;
    /**
     * The exam last tapped; every listener in the load chain reads it, and so does onResult.
     */
    ExamForm exam;
    /**
     * Null until the first student load, and used as the sign that students are loaded.
     */
    HashMap<String, Student> studentMap;
    List<Student> students;
    List<ExamQuestion> examQuestions;
    List<Result> examResults;

    /**
     * Attached to the same query as the adapter: any child means content, none means empty, and a
     * cancelled query shows the error view.
     */
    ValueEventListener statusListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            stateView.setViewState(dataSnapshot.hasChildren() ? MultiStateView.VIEW_STATE_CONTENT : MultiStateView.VIEW_STATE_EMPTY);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            stateView.setViewState(MultiStateView.VIEW_STATE_ERROR);
        }
    };
    ValueEventListener studentsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // Both collections are rebuilt on every delivery, so students removed from the
            // database drop out of them too.
            studentMap = new HashMap<>();
            students = new ArrayList<>();
            for (DataSnapshot data : snapshot.getChildren()) {
                Student student = data.getValue(Student.class);
                // The map is keyed by student key, so a later entry with the same key replaces the
                // earlier one, while the list skips only entries equal to one already added.
                studentMap.put(student.key, student);
                if (!students.contains(student)) {
                    students.add(student);
                }
            }
            // Questions are requested only after students arrive, so onResult can look students up
            // in studentMap.
            repository.listenExamQuestions(exam.key, questionsListener);
        }

        @Override
        public void onCancelled(DatabaseError error) {
            // A failed load hides the progress shown by the tap and says so.
            if (!isAdded()) return;
            ((base.BaseActivity) requireActivity()).hideProgress();
            Toast.makeText(getActivity(), R.string.database_error, Toast.LENGTH_SHORT).show();
        }
    };
    ValueEventListener questionsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // The list is reset before the isAdded() check, so an early return still leaves it empty
            // rather than stale.
            examQuestions = new ArrayList<>();
            boolean destroyed = isAdded() == false;
            if (destroyed)
                return;
            for (DataSnapshot data : snapshot.getChildren()) {
                ExamQuestion examQuestion = data.getValue(ExamQuestion.class);
                if (!examQuestions.contains(examQuestion)) {
                    examQuestions.add(examQuestion);
                }
            }

            // Passes this fragment as the ResultCallback whose onResult builds the results;
            // examQuestions is already filled at this point.
            repository.fetchExamResults(mExamsFragment.this, exam.key);
            // Detaches this listener after its first delivery from a reference built from the
            // school key, year and exam key; the removal affects only listeners registered at that
            // same location.
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("temp/" + school.key + "/" + school.year + "/questions-exam/" + exam.key);
            ref.removeEventListener(this);
        }

        @Override
        public void onCancelled(DatabaseError error) {
            // A failed load hides the progress shown by the tap and says so.
            if (!isAdded()) return;
            ((base.BaseActivity) requireActivity()).hideProgress();
            Toast.makeText(getActivity(), R.string.database_error, Toast.LENGTH_SHORT).show();
        }
    };
    FirebaseHelper repository;
    /**
     * Set in onActivityCreated only when user is present, hence the null check in onDestroyView.
     */
    Query query;
    private FirebaseRecyclerAdapter<ExamForm, ExamViewHolder> adapter;
    private MultiStateView stateView;
    private RecyclerView recyclerView;

    public mExamsFragment(School school, Teacher user) {
        this.school = school;
        this.user = user;
    }

    public mExamsFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_exams, container, false);
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        // Made for each view, so repository is ready before onActivityCreated builds the query
        // from it.
        repository = new FirebaseHelper(school);
        stateView = view.findViewById(R.id.multiStateView);
        stateView.setStateListener(this);
        View emptyView = stateView.getView(MultiStateView.VIEW_STATE_EMPTY);
        // The add button sits inside the empty view, so the add dialog is offered only while the
        // list has no exams.
        emptyView.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddExamDialog();
            }
        });
        View errorView = stateView.getView(MultiStateView.VIEW_STATE_ERROR);
        errorView.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        recyclerView = stateView.findViewById(R.id.messages_list);
        // Tells the list that adapter changes never resize it, so it can skip a layout pass on
        // updates.
        recyclerView.setHasFixedSize(true);
        return view;
    }

    @Override
    public void onStateChanged(int viewState) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayoutManager mManager = new LinearLayoutManager(getActivity());
        // Reverse layout with stack-from-end puts the last query item at the top and opens the
        // list at that end: exams A, B, C in query order show as C, B, A from the top.
        mManager.setReverseLayout(true);
        mManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(mManager);
        // With no item animator, live updates redraw rows without change animations.
        recyclerView.setItemAnimator(null);
        // Stays loading until the adapter or statusListener reports data.
        stateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
        if (user != null) {
            query = repository.getExamQuery(user.user);
            FirebaseRecyclerOptions options = new FirebaseRecyclerOptions.Builder<ExamForm>()
                    .setQuery(query, ExamForm.class)
                    .setLifecycleOwner(this)
                    .build();
            adapter = new FirebaseRecyclerAdapter<ExamForm, ExamViewHolder>(options) {
                @Override
                public ExamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return new ExamViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.exam, parent, false));
                }

                @Override
                protected void onBindViewHolder(final ExamViewHolder viewHolder, int position, ExamForm post) {
                    String postKey = getRef(position).getKey();
                    // Exams whose key is in the teacher's dontshow map are hidden with GONE but
                    // keep their position in the adapter.
                    if (user.dontshow.containsKey(postKey)) {
                        viewHolder.itemView.setVisibility(View.GONE);

                    } else viewHolder.itemView.setVisibility(View.VISIBLE); // a recycled row may have been hidden
                    viewHolder.card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Captures the tapped row's exam for the load chain; a second tap
                            // before the chain finishes overwrites it.
                            exam = post;
                            ((base.BaseActivity) requireActivity()).showProgress();
                            // Students are loaded only while studentMap is null. Later taps go
                            // straight to questions.
                            if (studentMap == null)
                                repository.listenSchoolStudents(school.key, studentsListener);
                            else {
                                repository.listenExamQuestions(exam.key, questionsListener);
                            }
                        }
                    });
                    viewHolder.bind(post);
                }

                @Override
                public void onDataChanged() {

                    // getItemCount also counts rows hidden through dontshow, so the empty state
                    // appears only when the query returns no exams at all.
                    stateView.setViewState(getItemCount() == 0 ? MultiStateView.VIEW_STATE_EMPTY : MultiStateView.VIEW_STATE_CONTENT);
                }
            };
            recyclerView.setAdapter(adapter);
            // Paired with the removal in onDestroyView.
            query.addValueEventListener(statusListener);
        }

    }

    @Override
    public void onDestroyView() {
        // statusListener sets this view's state, so it goes with the view.
        if (query != null) query.removeEventListener(statusListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs when MainActivity's back stack listener calls it, so returning here by Back
        // sets the teacher's name and the exams subtitle again.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            if (user != null) {
                ab.setTitle(user.username);
                ab.setSubtitle(getString(R.string.exams));
                ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
        }
    }

    /**
     * Builds the add-exam form in code: a lesson spinner, then name, question count and points
     * inputs, with count and points prefilled. The positive button gets a null listener here, and
     * its real handler is attached when the dialog shows.
     */
    private void showAddExamDialog() {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        MultiSelectSpinner spinner = new MultiSelectSpinner(getActivity());
        LinearLayout childLayout = new LinearLayout(getActivity());
        childLayout.setOrientation(LinearLayout.HORIZONTAL);
        EditText nameText = new EditText(getActivity());
        nameText.setHint(getString(R.string.exam_name));
        EditText countText = new EditText(getActivity());
        countText.setHint(getString(R.string.qcount));
        countText.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText pointText = new EditText(getActivity());
        pointText.setHint(getString(R.string.point_per_q));
        pointText.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(spinner);
        layout.addView(nameText);
        layout.addView(countText);
        layout.addView(pointText);
        countText.setText(R.string.default_qcount);
        pointText.setText("5");
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.add_new_exam))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        // Must be set before show so that onShow can wire the positive button.
        dialog.setOnShowListener(new AddExamDialogListener(this, spinner, nameText, countText, pointText, dialog));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.no_lesson_found));
        builder.setPositiveButton(R.string.add_new_lesson, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create();
        // The dialog opens only when the teacher has at least one lesson for this school;
        // otherwise a toast is shown and nothing opens.
        if (user.schoolLessons != null && user.schoolLessons.get(school.key) != null && user.schoolLessons.get(school.key).size() != 0) {
            List<String> lessonNames = new ArrayList<>();
            List<String> lessonKeys = new ArrayList<>();
            // Names and keys are appended together, so index i refers to the same lesson in both
            // lists passed to the spinner.
            for (Lesson l : user.schoolLessons.get(school.key).values()) {
                lessonNames.add(l.name);
                lessonKeys.add(l.key);
            }
            spinner.setItems(lessonNames, lessonKeys, getString(R.string.select_lesson), -1, new MultiSelectSpinner.SelectionListener() {
                @Override
                public void onItemsSelected(boolean[] selected) {

                }
            });
            dialog.show();
        } else {
            Toast.makeText(getActivity(), R.string.add_lesson_admin, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Runs after the questions load and receives the exam's result records. Each record gets a
     * student key, a student from studentMap and, when stored in compact form, an answer list;
     * records without a matching student or without a key are dropped. The progress shown by the
     * tap is then hidden, and ResultsFragment opens with everything loaded.
     */
    @Override
    public void onResult( String examKey, DataSnapshot data) {
        // Reset before the isAdded check, as with the questions.
        examResults = new ArrayList<>();
        boolean destroyed = isAdded() == false;
        if (destroyed)
            return;
        for (DataSnapshot d : data.getChildren()) {
            Result result = d.getValue(Result.class);
            // Falls back to the child key as the student key when the record has none.
            if (TextUtils.isEmpty(result.studentKey))
                result.studentKey = d.getKey();
            if (result.student == null) {
                result.student = studentMap.get(result.studentKey);
            }
            if (result.student == null || TextUtils.isEmpty(result.getKey()))
                continue;
            // Expands the compact answers only when no full list is stored. Each entry's number is
            // the list size before it is added, so three entries are numbered 0, 1 and 2.
            if (result.answers == null && result.a != null) {
                result.answers = new ArrayList<>();
                for (ScoredAnswer a : result.a) {
                    result.answers.add(new QuestionAnswer("", result.answers.size(), a.getMarked(), a.getResult(), a.p));
                }
                List<ExamQuestion> myQuestions = new ArrayList<>(examQuestions);
                // Reordering applies only to a result from another exam that is this exam's first
                // sub-exam and has a question map here.
                if (!result.examKey.equals(exam.key)) {
                    if (exam.subExams != null && exam.subExams.size() > 0 && exam.subExams.get(0).equals(result.examKey)) {
                        if (exam.qMap != null && exam.qMap.get(result.examKey) != null) {
                            List<ExamQuestion> sortedQuestions = new ArrayList<>();
                            // order maps "q1", "q2" and so on to a 1-based position in
                            // examQuestions. Example: order {q1: 3, q2: 1} with questions [A, B,
                            // C] gives [C, A]. q3 is absent, so nothing is added for it, and a
                            // position outside 1 to 3 adds nothing either.
                            HashMap<String, Integer> order = exam.qMap.get(result.examKey);
                            for (int i = 0; i < examQuestions.size(); i++) {
                                for (int j = 0; j < examQuestions.size(); j++) {
                                    if (order.get("q" + (i + 1)) != null && j == order.get("q" + (i + 1)) - 1) {
                                        sortedQuestions.add(examQuestions.get(j));
                                    }
                                }
                            }
                            // The answers follow the reordered questions: each matched question's
                            // answer in the sub-exam, in this exam's order.
                            List<QuestionAnswer> sortedAnswers = new ArrayList<>();
                            for (ExamQuestion q : sortedQuestions)
                                sortedAnswers.add(result.answerByNo(q.no));
                            result.answers = sortedAnswers;
                        }
                    }
                }
            }
            // A record equal to one already collected is kept only once.
            if (!examResults.contains(result)) {
                examResults.add(result);
            }
        }

        ((base.BaseActivity) requireActivity()).hideProgress();

        // ResultsFragment receives the already-loaded exam, questions, students and results.
        ResultsFragment resultsFragment = new ResultsFragment(exam, school, false, user, examQuestions, students, studentMap, examResults);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.My_Container_1_ID, resultsFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Added to the back stack, so Back returns to this list.
        ft.addToBackStack(null);
        // Allows the commit even if state was already saved, since this runs from an asynchronous
        // database callback.
        ft.commitAllowingStateLoss();
    }


}
