/*
 * Shows the schools linked to one teacher as a list backed by a live Firebase query, and lets the
 * teacher pick one of them. newInstance places the teacher in the arguments Bundle. onCreateView
 * reads it back and builds the views and the helper, and onActivityCreated then builds the query,
 * adapter and listener, so it relies on onCreateView having run first. A MultiStateView shows
 * loading until data arrives, then empty or content, and shows error if the query is cancelled.
 * Tapping a school saves it as the teacher's last school and returns to MainActivity.
 */
package com.sysalio.okuloskopsms.schools;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.FirebaseHelper;

import viewholders.SchoolViewHolder;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.kennyc.view.MultiStateView;
import com.sysalio.okuloskopsms.MainActivity;
import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.School;
import com.sysalio.okuloskopsms.models.firebase.Teacher;

public class MySchoolListFragment extends Fragment implements MultiStateView.StateListener {
    private DatabaseReference databaseReference;
    private FirebaseHelper schoolRepository;


    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;


    private FirebaseRecyclerAdapter<School, SchoolViewHolder> adapter;
    private MultiStateView multiStateView;
    Teacher teacher;
    Query query;

    /**
     * The teacher travels as a Parcelable in the arguments, so it survives re-creation of the
     * fragment. onCreateView reads it back under the same "teacher" key.
     */
    public static MySchoolListFragment newInstance(Teacher teacher) {
        MySchoolListFragment fragment = new MySchoolListFragment();
        Bundle args = new Bundle();
        args.putParcelable("teacher", teacher);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set up Layout Manager
        layoutManager = new LinearLayoutManager(this.getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The loading state stays until onDataChanged or valueListener replaces it. If teacher is
        // null, the method returns below and the loading state remains.
        multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);


        // Set up FirebaseRecyclerAdapter with the Query

        if (teacher == null) return;

        // The query is built from the teacher's user id each time the view is created.
        query = schoolRepository.getSchoolUserQuery(teacher.user);
        FirebaseRecyclerOptions<School> options =
                new FirebaseRecyclerOptions.Builder<School>()
                        .setQuery(query, School.class)
                        .setLifecycleOwner(this)
                        .build();
        adapter =
                new FirebaseRecyclerAdapter<School, SchoolViewHolder>(options) {

                    @Override
                    public SchoolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        return new SchoolViewHolder(
                                LayoutInflater.from(parent.getContext()).
                                        inflate(R.layout.school, parent, false));
                    }

                    @Override
                    protected void onBindViewHolder(final SchoolViewHolder holder, int position, final School school) {

                        String key = getRef(position).getKey();
                        holder.card.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The choice is written to the shared teacher object before it is
                                // saved. MainActivity is then started with extra "fragment" 0, and
                                // CLEAR_TOP removes any activities above an existing MainActivity.
                                teacher.lastschool = school;
                                schoolRepository.saveTeacher(teacher, school);
                                Intent i = new Intent(getActivity(), MainActivity.class);
                                i.putExtra("fragment", 0);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                getActivity().startActivity(i);
                            }
                        });

                        holder.bind(school, teacher);
                    }

                    @Override
                    public void onDataChanged() {
                        // This runs after each batch of query updates; zero items gives the empty
                        // state.
                        multiStateView.setViewState(getItemCount() == 0 ? MultiStateView.VIEW_STATE_EMPTY : MultiStateView.VIEW_STATE_CONTENT);
                    }
                };
        recyclerView.setAdapter(adapter);
        // A second listener on the same query also sets the state, and its onCancelled is what
        // shows the error view.
        query.addValueEventListener(valueListener);
        // The host must be an AppCompatActivity, because the title and subtitle go on its support
        // action bar.
        ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.schools);
        actionBar.setSubtitle(teacher.username);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        // Without a "teacher" argument the field is not set, and onActivityCreated stops early.
        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.containsKey("teacher"))
            teacher = bundle.getParcelable("teacher");

        View layout = inflater.inflate(R.layout.fragment_exams, container, false);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        schoolRepository = new FirebaseHelper();
        multiStateView = layout.findViewById(R.id.multiStateView);
        multiStateView.setStateListener(this);
        multiStateView.getView(MultiStateView.VIEW_STATE_EMPTY).setVisibility(View.GONE);
        multiStateView.getView(MultiStateView.VIEW_STATE_ERROR).findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The list lives inside the MultiStateView content. setHasFixedSize tells the RecyclerView
        // that changes to its items do not change its own size.
        recyclerView = multiStateView.findViewById(R.id.messages_list);
        recyclerView.setHasFixedSize(true);

        return layout;
    }

    @Override
    public void onStateChanged(int viewState) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // valueListener is added with each view in onActivityCreated and sets that view's state.
        if (query != null) query.removeEventListener(valueListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }


    // Create ValueEventListener
    ValueEventListener valueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // hasChildren looks at the direct children of the query result, so a teacher with no
            // linked schools gets the empty state.
            multiStateView.setViewState(snapshot.hasChildren() ? MultiStateView.VIEW_STATE_CONTENT : MultiStateView.VIEW_STATE_EMPTY);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // Any cancellation of the query, such as a permission failure, switches the view to
            // the error state.
            multiStateView.setViewState(MultiStateView.VIEW_STATE_ERROR);
        }
    };


}
