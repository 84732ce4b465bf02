/*
 * Shows a school's students as a collapsible tree in a grid so the user can pick SMS recipients,
 * then hands the picks to SmsComposeFragment. Students arrive through a Firebase listener.
 * buildItems flattens them into one items list of a school row, class rows and student rows, and
 * refreshList filters the visible rows into visibleItems, which StudentAdapter draws. Taps and
 * long presses change the selected, visible and expanded flags on items and then call refreshList;
 * each grid position is first mapped back to items through getIndex. A student can be selected
 * only when its mobile has at least three characters, and editMobile saves a changed number
 * through FirebaseHelper.
 */
package app.sms;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.data.FirebaseHelper;
import app.data.GlideApi;
import app.model.Contact;

import com.gc.materialdesign.views.ButtonFloat;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.School;
import com.sysalio.okuloskopsms.models.firebase.Student;
import com.sysalio.okuloskopsms.models.firebase.Teacher;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SmsSelectionFragment extends Fragment {
    Teacher teacher;
    School school;
    /**
     * A flat tree: the school row at 0, then each class row followed by its students. A Contact's
     * index is used as a position in this list.
     */
    List<Contact> items;
    List<Student> students;
    /**
     * Static, so it refers to the grid of the most recently created view.
     */
    public static GridView studentGrid;
    /**
     * Rows of items whose visible flag is set, in the same order. Grid positions index this list,
     * not items.
     */
    List<Contact> visibleItems;
    StudentAdapter adapter;
    ActionBar actionBar;
    /**
     * Bucket root under which editMobile looks up student photos by school key and photo id.
     */
    StorageReference storageRoot = FirebaseStorage.getInstance().getReferenceFromUrl("gs://project-bucket.example");
    SwipeRefreshLayout refreshLayout;
    /**
     * The listener currently attached, kept so it can be removed on refresh and in onDestroy.
     */
    ValueEventListener studentsListener;
    FirebaseHelper repository;

    public SmsSelectionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields set by the constructors are kept when the activity is recreated.
        setRetainInstance(true);
    }

    private void loadStudents() {
        // A refresh replaces the listener, so the one added before is removed first.
        if (studentsListener != null)
            FirebaseDatabase.getInstance().getReference().child("data/students-school")
                    .child(school.key).removeEventListener(studentsListener);
        studentsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The listener can fire after the fragment has left its activity, so such updates
                // are dropped.
                if (!isAdded()) return;
                // Each snapshot rebuilds the student list from scratch; contains skips a student
                // equal to one already added.
                students = new ArrayList<>();
                for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                    Student student = childSnapshot.getValue(Student.class);
                    if (!students.contains(student))
                        students.add(student);
                }
                // buildItems replaces items, so each database update discards the old list's
                // selections, expansions and edited numbers.
                buildItems();
                refreshList();
                hideRefresh();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (!isAdded()) return;
                hideRefresh();
                Toast.makeText(getActivity(), R.string.database_error, Toast.LENGTH_SHORT).show();
            }
        };
        // Registers through FirebaseHelper; the removal above and the one in onDestroy target
        // data/students-school under the school key.
        repository.listenSchoolStudents(school.key, studentsListener);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.smsselection, container, false);
        ButtonFloat btnTamam = view.findViewById(R.id.btnTamam);
        studentGrid = view.findViewById(R.id.gridayar);
        // A kept fragment gets a new grid, so refreshList makes a new adapter for it.
        adapter = null;

        refreshLayout=view.findViewById(R.id.mSwipeRefreshLayout);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshStudents();
                    }
                }
        );

        // refreshList sets the subtitle on this action bar, so it must not run before
        // onCreateView.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        btnTamam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // The compose screen gets the current items with their selected flags, plus
                // students.
                ft.replace(R.id.My_Container_1_ID, new SmsComposeFragment(teacher, school, items, students));
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        });

        // Long press edits a student's number, or toggles the selection of a class or the whole school
        studentGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View arg1, int pos, long id) {
                // pos is a position in visibleItems, and getIndex turns it into a position in
                // items, which every lookup below uses. Example: with the school and two classes
                // shown, pos 2 is the second class, whose index is 4 if the first class has two
                // students.
                int position = visibleItems.get(pos).getIndex();
                if (items.get(position).isStudent()) {
                    editMobile(position);
                } else {
                    // Selection cascades. A class sets its own flag and those of the student rows
                    // directly after it, up to the next non-student row, and the school sets every
                    // class and student. In both cases students whose mobile is shorter than three
                    // characters are skipped.
                    if (items.get(position).getSelected() == 1) {
                        items.get(position).setSelected(0);
                        if (items.get(position).isClass()) {
                            int i = position + 1;
                            while (i < items.size() && items.get(i).isStudent()) {
                                if (items.get(i).getMobile().length() >= 3)
                                    items.get(i).setSelected(0);
                                i++;
                            }
                        }
                        if (items.get(position).isSchool()) {
                            for (Contact c : items) {
                                if ((c.isStudent() && c.getMobile().length() >= 3) || c.isClass())
                                    c.setSelected(0);
                            }
                        }
                    } else {
                        items.get(position).setSelected(1);
                        if (items.get(position).isClass()) {
                            int i = position + 1;
                            while (i < items.size() && items.get(i).isStudent()) {
                                if (items.get(i).getMobile().length() >= 3)
                                    items.get(i).setSelected(1);
                                i++;
                            }
                        }
                        if (items.get(position).isSchool()) {
                            for (Contact c : items) {
                                if ((c.isStudent() && c.getMobile().length() >= 3) || c.isClass())
                                    c.setSelected(1);
                            }
                        }
                    }
                    refreshList();
                }
                return true;
            }
        });
        studentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
                int position = visibleItems.get(pos).getIndex();

                // A student without a usable number cannot be selected, so tapping it opens the
                // number editor instead.
                if (items.get(position).isStudent() && items.get(position).getMobile().length() < 3) {
                    editMobile(position);
                    return;
                }

                if (items.get(position).isStudent() && items.get(position).getMobile().length() >= 3) {
                    if (items.get(position).getSelected() == 1)
                        items.get(position).setSelected(0);
                    else
                        items.get(position).setSelected(1);
                }

                // Clicking a group row expands or collapses the rows below it
                if (!items.get(position).isStudent()) {
                    // When collapsing the school, the loop condition is always true, so every
                    // later row is hidden and collapsed. When collapsing a class, the loop stops
                    // at the first row that is not a student.
                    if (items.get(position).isExpanded()) {
                        items.get(position).setExpanded(false);
                        int i = position + 1;
                        while (i < items.size() && (items.get(position).isSchool() || items.get(i).isStudent())) {
                            items.get(i).setVisible(false);
                            items.get(i).setExpanded(false);
                            i++;
                        }
                    } else {
                        items.get(position).setExpanded(true);

                        // Expanding the school walks to the end or to another school row and shows
                        // only class rows. Expanding a class shows its students up to the next
                        // class. Example: for rows [school, A, a1, a2, B, b1], expanding A at 1
                        // shows a1 and a2 and stops at B at 4.
                        int i = position + 1;
                        while (i < items.size() && !(items.get(position).isSchool() && items.get(i).isSchool()) && (items.get(position).isSchool() || items.get(i).isStudent())) {
                            // The school shows its classes; a class shows its students.
                            items.get(i).setVisible(items.get(position).isClass() || items.get(i).isClass());
                            items.get(i).setExpanded(false);
                            i++;
                        }
                    }
                }
                refreshList();
            }

        });
        return view;
    }

    @Override
    public void onDestroy() {
        // The instance is retained, so the listener is removed only when the fragment itself is
        // destroyed, not when its view is.
        if (studentsListener != null) {
            FirebaseDatabase.getInstance().getReference().child("data/students-school")
                    .child(school.key).removeEventListener(studentsListener);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recounts selections and redraws on each resume.
        refreshList();
    }

    /**
     * Binds a new adapter to the current grid; refreshList calls this while adapter is null.
     */
    public void setupAdapter() {
        try {
            adapter = new StudentAdapter(this.getActivity());
            studentGrid.setAdapter(adapter);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // repository is built again for each view, from the school given at construction.
        repository = new FirebaseHelper(school);
        // items is null only for a fresh screen. A list passed in through a constructor together
        // with its students is kept, with its selections, and is only redrawn. Without students,
        // they are loaded, and the list is rebuilt from them.
        if(items==null || students==null)
            loadStudents();
        else
            refreshList();
    }

    /**
     * Shows a dialog with the student's photo and an editor holding the current number. On save,
     * the trimmed text becomes the row's mobile, and a number under three characters also clears
     * the row's selection. The matching Student gets the same value and is saved through
     * repository, and the grid is redrawn. Cancel only closes the dialog.
     */
    public void editMobile(int position) {
        items.get(position).getKey();
        String mobile = items.get(position).getMobile();
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.mobile));
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        final EditText myEditText = new EditText(getActivity());
        ImageView icon = new ImageView(getActivity());
        // Glide loads images/students-school/<school key>/<photo id>, showing a placeholder while
        // loading and an error drawable on failure.
        StorageReference photoRef = storageRoot.child("images/students-school").child(school.key).child("" + items.get(position).getPhotoId());
        GlideApi.with(getActivity()).load(photoRef).placeholder(R.drawable.v_vesika).error(R.drawable.v_vesikahata).transition(DrawableTransitionOptions.withCrossFade()).into(icon);

        myEditText.setText(mobile);
        myEditText.setHint(getString(R.string.mobile));
        myEditText.requestFocus(0);
        ll.addView(icon);
        ll.addView(myEditText);
        alert.setView(ll);
        alert.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String txt = myEditText.getText().toString().trim();
                dialog.cancel();
                items.get(position).setMobile(txt);
                if (txt.length() < 3)
                    items.get(position).setSelected(0);
                // Only the first student whose key matches is updated and saved. With no match,
                // the new number stays only in items.
                for (Student m : students) {
                    if (m.key.equals(items.get(position).getKey())) {
                        m.mobile = txt;
                        repository.saveStudentMobile(m);
                        break;
                    }
                }
                refreshList();
            }
        });
        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog al = alert.create();
        al.show();
    }

    /**
     * Stops the pull-to-refresh spinner once data or an error arrives.
     */
    void hideRefresh(){
        refreshLayout.setRefreshing(false);
    }

    /**
     * Pull-to-refresh re-registers the listener, which delivers the current data again.
     */
    void refreshStudents(){
        loadStudents();
    }

    /**
     * Rebuilds items from students: the school row first, then the students sorted so that one
     * class's students are adjacent, with a class row inserted whenever classkey changes. sira
     * counts rows, so each row's second constructor argument equals its position in items.
     * Example: students a and b in class X and c in Y give [school 0, X 1, a 2, b 3, Y 4, c 5].
     */
    public void buildItems() {
        items = new ArrayList<>();
        items.add(new Contact(0, 0, "", "", school.name, "", "okul", true, true, ""));
        Collections.sort(students, new Comparator<Student>() {
            public int compare(
                    Student m1, Student m2) {

                // A student without a class name sorts after those with one.
                if(TextUtils.isEmpty(m1.className) != TextUtils.isEmpty(m2.className))
                    return TextUtils.isEmpty(m1.className) ? 1 : -1;
                else
                    return (m1.className+m1.classkey).compareTo(m2.className+m2.classkey);
            }
        });
        // The first student opens a class row unless its own classkey is empty.
        String classKey = "";
        int sira = 1;
        for (Student m : students) {
            if (!m.classkey.equals(classKey)) {
                classKey = m.classkey;
                items.add(new Contact(0, sira, classKey, "", m.className, "", "sinif", true, false, "0"));
                sira++;
            }
            // A missing number becomes "0", which is shorter than three characters. Such a student
            // shows the no-phone icon and cannot be selected until its number is edited.
            String mobile = m.mobile == null ? "0" : m.mobile;
            items.add(new Contact(0, sira, m.key, m.schoolid + "", m.name, mobile, "ogrenci", false, false, m.password));
            sira++;
        }
    }

    public void refreshList() {

        // Rebuilds visibleItems in items order and counts selected students only; class and school
        // rows are not counted.
        visibleItems = new ArrayList<>();
        if (items == null)
            items = new ArrayList<>();
        int selectionCount = 0;
        for (Contact data : items) {
            if (data.isVisible()) {
                visibleItems.add(data);
            }
            if (data.isStudent() && data.getSelected() == 1)
                selectionCount++;
        }
        actionBar.setSubtitle(getString(R.string.selected) + selectionCount);
        // The adapter is created on the first refresh of each view and only notified after that.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        else
            setupAdapter();
    }

    public class StudentAdapter extends BaseAdapter {
        private Context context;

        public StudentAdapter(Context c) {
            context = c;
        }

        public int getCount() {
            return visibleItems.size();
        }

        /**
         * Returns the position itself, not the row; the click handlers map positions through
         * visibleItems.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * convertView rows are reused, so text and icon are set on every call and do not keep the
         * previous row's values.
         */
        public View getView(int ind, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = convertView;
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.smsselectreceiver, null);
            }
            TextView txt = rowView.findViewById(R.id.txtOgrenci);
            // The number is shown under the name only for students whose mobile is neither "0" nor
            // empty.
            if ((visibleItems.get(ind).isStudent()) && ((!visibleItems.get(ind).getMobile().equals("0")) && (!visibleItems.get(ind).getMobile().equals(""))))
                txt.setText(visibleItems.get(ind).getName() + "\n" + visibleItems.get(ind).getMobile());
            else
                txt.setText(visibleItems.get(ind).getName());

            ImageView img = rowView.findViewById(R.id.imgOgrenci);
            // The check icon is looked up by name from the selected flag, so selected 0 and 1 map
            // to v_deger0 and v_deger1.
            int checkIcon = context.getResources().getIdentifier("v_deger" + visibleItems.get(ind).getSelected(), "drawable", context.getPackageName());
            int noPhoneIcon = context.getResources().getIdentifier("v_telefonyok", "drawable", context.getPackageName());

            img.setImageResource(checkIcon);


            // Left padding indents the icon by level: 10 for the school, 60 for a class, 120 for a
            // student.
            if (visibleItems.get(ind).isClass())
                img.setPadding(60, -10, 0, -10);
            if (visibleItems.get(ind).isStudent()) {
                img.setPadding(120, -5, 0, -5);
                if (visibleItems.get(ind).getMobile().length() < 3)
                    img.setImageResource(noPhoneIcon);

            }
            if (visibleItems.get(ind).isSchool())
                img.setPadding(10, -10, 0, -10);

            return rowView;
        }
    }

    /**
     * Leaves students null, so the given items are shown only until the first database update
     * rebuilds them.
     */
    public SmsSelectionFragment(Teacher teacher, School school, List<Contact> _items) {
        this.teacher = teacher;
        this.school = school;
        this.items = _items;
    }

    /**
     * With both lists given, no listener is attached on view creation, so only pull-to-refresh
     * reloads students.
     */
    public SmsSelectionFragment(Teacher teacher, School school, List<Student> _students, List<Contact> _items) {
        this.teacher = teacher;
        this.school = school;
        this.students = _students;
        this.items = _items;
    }

}
