/*
 * Shows a teacher's behaviour entries as a two-column grid and records one for a chosen student,
 * lesson and date. Loading is chained. onCreateView builds the FirebaseHelper for the school.
 * onActivityCreated then requests the teacher's entries and lessons, and only when lessons arrive
 * does it request the class's students, which fill the student spinner and photo. Each of these
 * three reads removes its listener after the first snapshot. Tapping an entry goes through
 * saveRecord, which either asks for a description or writes the record at once, and can move on to
 * the next student. A long press opens an action mode for editing or deleting, whose dialog
 * buttons EditDialogShowListener wires.
 */
package app.behaviours;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.sysalio.okuloskopsms.MainActivity;
import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.BehaviourEntry;
import com.sysalio.okuloskopsms.models.firebase.BehaviourMessage;
import com.sysalio.okuloskopsms.models.firebase.Lesson;
import com.sysalio.okuloskopsms.models.firebase.School;
import com.sysalio.okuloskopsms.models.firebase.Student;
import com.sysalio.okuloskopsms.models.firebase.Teacher;
import com.sysalio.okuloskopsms.utils.CameraActivity;

import adapters.BehaviourAdapter;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import clock.DateUtils;
import app.data.FirebaseHelper;
import app.data.GlideApi;
import datetime.DateInfo;
import app.data.GlideRequestOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BehaviourFragment extends Fragment implements  BehaviourAdapter.BehaviourViewHolder.OnItemClickListener,
        CalendarDatePickerDialogFragment.OnDateSetListener{
    /**
     * Passed to FirebaseHelper in onCreateView and on to RecordsFragment; onCreate restores it
     * from the arguments.
     */
    School school;
    /**
     * Filled by behaviourListener, and the adapter is built from it, so onItemClick can index it
     * by adapter position. BehaviourSaveListener appends new entries here.
     */
    List<BehaviourEntry> behaviours;
    BehaviourAdapter adapter;
    /**
     * Non-null only while the contextual bar is open; onDestroyActionMode sets it back to null,
     * which onItemLongClick checks.
     */
    public ActionMode actionMode;
    private ActionModeCallback actionCallback = new ActionModeCallback();
    RecyclerView recyclerView;
    /**
     * Class members in snapshot order; spinner positions and selectedIndex index this same list.
     */
    List<Student> students;
    /**
     * When checked, each saved record moves the screen on to the next student.
     */
    Switch dontAskSwitch;
    ImageView photoView;
    Student selectedStudent;
    /**
     * Position of selectedStudent in students, kept equal to the student spinner's selection.
     */
    int selectedIndex;
    int studentCount;
    ImageButton prevButton,nextButton;
    Spinner studentSpinner,lessonSpinner;
    FloatingActionButton addButton;
    TextView dateText;
    /**
     * Same order as lessonSpinner's adapter, so a spinner position picks the matching lesson here.
     */
    List<Lesson> lessons;
    /**
     * One-shot read of the class's students, requested only after lessons arrive. It finds the
     * selected index, hides an arrow at either end, fills the spinner and photo, then attaches the
     * selection listener that keeps index, student, photo and arrows in step.
     */
    ValueEventListener studentListener=new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // The callback can arrive after the fragment is detached, when getActivity() would
            // give the adapters no context.
            if(!isAdded())
                return;
            students =new ArrayList<>();
            for(DataSnapshot dataSnapshot:snapshot.getChildren()){
                Student student = dataSnapshot.getValue(Student.class);
                students.add(student);

            }
            // Removing itself makes this a single read rather than a live subscription.
            repository.removeListener(snapshot.getRef(),this);
            studentCount = students.size();
            // indexOf compares with Student.equals against the loaded list and returns -1 when
            // nothing matches.
            selectedIndex = students.indexOf(selectedStudent);
            // Arrows are only hidden here; with a one-student class both are hidden. The spinner
            // listener below shows them again as the index moves.
            if (selectedIndex == 0)
                prevButton.setVisibility(View.INVISIBLE);
            if(selectedIndex == studentCount-1)
                nextButton.setVisibility(View.INVISIBLE);

            fillStudentSpinner();
            loadPhoto();
            // Selection changes made through setSelection by showPreviousStudent and
            // showNextStudent arrive here as well as manual picks.
            studentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedIndex=studentSpinner.getSelectedItemPosition();
                    selectedStudent = students.get(selectedIndex);
                    loadPhoto();
                    // With 5 students, index 4 hides next, index 0 hides previous, and index 2
                    // shows both.
                    if (selectedIndex >=studentCount-1) {
                        nextButton.setVisibility(View.INVISIBLE);
                    }else {
                        nextButton.setVisibility(View.VISIBLE);
                    }
                    if (selectedIndex>0) {
                        prevButton.setVisibility(View.VISIBLE);
                    }else {
                        prevButton.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            repository.removeListener(snapshot.getRef(),this);
        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    };



    FirebaseStorage storage = FirebaseStorage.getInstance();
    /**
     * Root reference that loadPhoto builds student photo paths under.
     */
    final StorageReference storageRef = storage.getReferenceFromUrl("gs://storage-bucket.example");
    /**
     * Record date in year-month-day form with zero padding, sent with each BehaviourMessage;
     * dateString holds the same day as shown in dateText.
     */
    String formattedDate;
    /**
     * Created in onCreateView from school; the reads and writes in these files go through it.
     */
    FirebaseHelper repository;
    /**
     * One-shot read of the teacher's behaviour entries; each snapshot replaces both the list and
     * the adapter.
     */
    ValueEventListener behaviourListener= new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            behaviours =new ArrayList<>();

            for(DataSnapshot snapshot:dataSnapshot.getChildren()){
                BehaviourEntry behaviourEntry = snapshot.getValue(BehaviourEntry.class);
                behaviours.add(behaviourEntry);
            }

            repository.removeListener(dataSnapshot.getRef(), this);
            // The adapter reports taps and long presses back to this fragment through onItemClick
            // and onItemLongClick.
            adapter = new BehaviourAdapter(getActivity(), BehaviourFragment.this, behaviours);
            recyclerView.setAdapter(adapter);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    public BehaviourFragment() {
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // Two columns; GridLayoutManager is a LinearLayoutManager subclass, so the declared type
        // fits.
        LinearLayoutManager layoutManager = new GridLayoutManager(getActivity() , 2);

        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, notifyDataSetChanged after edits and deletions redraws the grid
        // without animation.
        recyclerView.setItemAnimator(null);
        // Entries are requested only when an account is set.
        if (account != null )
            repository.listenTeacherBehaviours(account.user,behaviourListener);
    }



    // Adjust the selection of the selected item on long press
    private void selectBehaviour(int position)
    {
        adapter.toggleSelectionExclusive(position);
        // When the toggle leaves nothing selected the mode ends; otherwise its title shows the
        // first selected entry's name and the menu is refreshed.
        if (adapter.getSelectedCount() == 0)
        {
            actionMode.finish();
        }
        else
        {
            actionMode.setTitle(adapter.getBehaviour(adapter.getSelectedPositions().get(0)).getDavranisadi());
            actionMode.invalidate();

        }
    }

    /**
     * Requires the views and repository from onCreateView, and a non-null account and
     * selectedStudent. Those are set by the three-argument constructor, and by onCreate from its
     * arguments when the system rebuilds the fragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The grid is set up before lessons are requested, and the student request waits inside
        // the lessons callback so the lesson spinner is filled first.
        setupRecyclerView(recyclerView);
        repository.listenTeacherLessons(account.user, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Same detach guard as in studentListener.
                if(!isAdded())
                    return;
                lessons = new ArrayList<>();
                for(DataSnapshot dataSnapshot:snapshot.getChildren()){
                    Lesson lesson = dataSnapshot.getValue(Lesson.class);
                    lessons.add(lesson);

                }

                repository.removeListener(snapshot.getRef(),this);
                // Spinner labels come from Lesson's toString, as ArrayAdapter shows each item's
                // string form.
                ArrayAdapter<Lesson> adapter = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item, lessons);

                lessonSpinner.setAdapter(adapter);
                // Students are looked up by the selected student's class key, which survives a
                // rebuild through the arguments.
                repository.listenClassStudents(selectedStudent.classkey, studentListener);
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showNextStudent();
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showPreviousStudent();
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the selected student's records in place of this fragment; addToBackStack
                // lets Back return here.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.My_Container_1_ID, new RecordsFragment(school, account, selectedStudent));
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        // A long press takes a new photo of the student; onActivityResult waits for code 123.
        photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(getActivity(), CameraActivity.class);
                intent.putExtra("studentKey", selectedStudent.key);
                intent.putExtra("schoolKey", account.lastschool.key);
                intent.putExtra("schoolid", "" + selectedStudent.schoolid);
                startActivityForResult(intent, 123);
                return true;
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showBehaviourDialog(null);
            }
        });
        dateText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                getFragmentManager();
                DateInfo now = DateUtils.now();
                // Both places that set dateString build it as gun2/ay2/yil, so parts 0, 1 and 2
                // are read in that order; a part that fails to parse falls back to today's value.
                String[] splitted = dateString.split("/");
                int gun,ay,yil;
                try {
                    yil =  Integer.parseInt(splitted[2]);
                } catch (NumberFormatException e) {
                    yil = now.getYear();
                    e.printStackTrace();
                }
                try {
                    // The picker is handed the shown month minus one: "03" becomes 2. The fallback
                    // applies the same shift to now.getMonth().
                    ay =  Integer.parseInt(splitted[1]) - 1;
                } catch (NumberFormatException e) {
                    ay = now.getMonth() - 1;
                    e.printStackTrace();
                }

                try {
                    gun =  Integer.parseInt(splitted[0]);
                } catch (NumberFormatException e) {
                    gun = now.getDay();
                    e.printStackTrace();
                }
                // The chosen day comes back through onDateSet on this fragment.
                new CalendarDatePickerDialogFragment()
                        .setOnDateSetListener(BehaviourFragment.this)
                        .setFirstDayOfWeek(Calendar.MONDAY)
                        .setPreselectedDate(yil,ay, gun )
                        .setDoneText(getString(R.string.ok))
                        .setCancelText(getString(R.string.cancel))
                        .show(getActivity().getSupportFragmentManager(), "TARİH SEÇİMİ");
            }
        });

        // Today's date is built three ways: currentDate for the future check in onDateSet,
        // dateString for display and formattedDate for records.
        DateInfo now = DateUtils.now();
        System.out.println("now: " + now.toString());

        String gun2=now.getDay()+"";
        System.out.println("gun: " + gun2);

        String ay2= now.getMonth() +"";
        System.out.println("ay: " + ay2);
        // Zero padding: day 7 becomes "07", while month 11 stays "11"; onDateSet pads the same
        // way.
        if(now.getDay()<10)
            gun2 = "0"+now.getDay();
        if(now.getMonth()<10)
            ay2 = "0"+now.getMonth();
        // CalendarDay gets the month one lower than DateInfo gives it, matching onDateSet, which
        // adds one back for display.
        currentDate = new MonthAdapter.CalendarDay(now.getYear(),now.getMonth()-1,now.getDay());
        System.out.println("bugun: "+currentDate.toString());
        dateString = gun2+"/"+ay2+"/"+now.getYear();
        formattedDate =now.getYear()+"-"+ay2+"-"+gun2;
        System.out.println("tarih2: "+ formattedDate);
        dateText.setText(dateString);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 123 and 124 both lead to refresh(), and only on RESULT_OK. A new photo
        // from the camera (123) is written to the student's copies first.
        if (requestCode == 123) {
            if (resultCode == Activity.RESULT_OK ) {
                // The camera screen returns the new image location in the photoUrl extra.
                repository.updateStudentPhoto(selectedStudent, data.getStringExtra("photoUrl"));
                refresh();
            }
        }
        if(requestCode == 124 && resultCode == Activity.RESULT_OK)
        {
            refresh();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        // Rebuilt by the system with the no-argument constructor: the school, the account and the
        // student (by its class key and key) come back from the arguments.
        if (account == null && getArguments() != null) {
            school = getArguments().getParcelable("school");
            account = getArguments().getParcelable("account");
            String[] student = getArguments().getStringArray("student");
            // The argument order matches the copies in saveRecord (classkey, className, key, name,
            // schoolid, mobile); only classkey and key are filled.
            selectedStudent = new Student(student[0], null, student[1], null, 0, null);
        }

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the two items added below in the menu.
        menu.clear();
        // Items added by title carry no id, so index 0 is add and index 1 is help; they are
        // handled by the listeners below rather than by the id switch in onOptionsItemSelected.
        menu.add(getString(R.string.add));
        menu.add(getString(R.string.help));
        menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showBehaviourDialog(null);
                // Returning false lets the click continue on to onOptionsItemSelected.
                return false;
            }
        });
        menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return false;
            }
        });
        Log.w("onCreateOptionsMenu","menu.size(): "+menu.size());
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.behavioursfragment, container,false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        photoView = (ImageView) view.findViewById(R.id.img);
        dontAskSwitch = (Switch) view.findViewById(R.id.checknosira);
        prevButton =  (ImageButton) view.findViewById(R.id.btnonceki);
        nextButton =  (ImageButton) view.findViewById(R.id.btnsiradaki);
        studentSpinner =  (Spinner) view.findViewById(R.id.spinogrenci);
        lessonSpinner = (Spinner) view.findViewById(R.id.spnDers);
        dateText = (TextView) view.findViewById(R.id.btnTarih);
        addButton = view.findViewById(R.id.btnAdd);
        repository = new FirebaseHelper(school);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Log.w("onOptionsItemSelected",menuItem.toString());
        // Only the add_behaviour id is acted on, yet every item is reported as handled by
        // returning true.
        switch(menuItem.getItemId()) {
            case R.id.add_behaviour:
                Log.w("onOptionsItemSelected","add_behaviour");
                showBehaviourDialog(null);
                break;
        }
        return true;
    }




    @Override
    public void onItemClick(int position) {
        // A plain tap records the tapped entry for the selected student, closing any open action
        // mode first.
        adapter.toggleSelectionExclusive(position);
        if(actionMode!=null){
            actionMode.finish();
        }
        saveRecord(behaviours.get(position));
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Each long press starts a fresh mode: finishing the old one runs onDestroyActionMode,
        // which clears the selection, and starting again re-enables selection mode before the
        // toggle below.
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback); // Starts the actionmode
        } else {
            // Finishes the previous actionMode
            actionMode.finish();
            // Starts a new actionMode
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);

        }
        selectBehaviour(position); // toggle the current selected behaviour
        return true;
    }


    /**
     * Contextual bar for a long-pressed entry; it turns the adapter's selection mode on while open
     * and off when closed.
     */
    private class ActionModeCallback implements ActionMode.Callback
    {
        private final String tag = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.behavioursmenu, menu);
            adapter.setSelectionMode(true); // Bulk selection mode
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {

            // Returning false tells the framework the menu needs no update on invalidate.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
        {
            // At least one entry is selected here, because selectBehaviour ends the mode as soon
            // as the selection is empty.
            final BehaviourEntry selectedBehaviour = adapter.getBehaviour(adapter.getSelectedPositions().get(0)) ;

            switch (item.getItemId())
            {
                case R.id.sil:
                    // Deletion waits for the snackbar action; if the snackbar times out, nothing
                    // is removed and the mode stays open.
                    Snackbar.make(recyclerView,selectedBehaviour.getDavranisadi() + " silmek istediğinize emin misiniz?", Snackbar.LENGTH_LONG )
                            .setAction("Evet", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    System.out.println("Evet eminim");

                                    // Removes the selected positions from the adapter; finishing
                                    // the mode then clears the selection state.
                                    adapter.removePositions(adapter.getSelectedPositions());
                                    adapter.notifyDataSetChanged();
                                    mode.finish();
                                }
                            }).show();
                    return true;
                case R.id.duzenle:
                    // Opens the edit dialog filled from the entry while the mode stays open, which
                    // ConfirmDeleteListener expects because it finishes actionMode.
                    showBehaviourDialog(selectedBehaviour);
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {

            // actionMode is reset so the next long press starts a new mode instead of finishing an
            // ended one.
            adapter.clearSelections();
            actionMode = null;

            adapter.setSelectionMode(false);


        }
    } // end of class ActionModeCallback


    // Restore the action bar title
    public void onResume()
    {
        super.onResume();
        // Runs on each return to this screen, for example Back from RecordsFragment, so the title
        // and subtitle are set again each time.
        ActionBar supportActionBar =  ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(getString(R.string.behaviours));
            supportActionBar.setSubtitle(null);
            supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }



    /**
     * Builds the add or edit dialog: null starts an empty entry with the positive type checked;
     * otherwise the fields are filled from the entry. Buttons get null listeners here and are
     * wired by EditDialogShowListener once shown, so a tap does not close the dialog by itself.
     */
    public void showBehaviourDialog(final BehaviourEntry behaviour) {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View view = layoutInflaterAndroid.inflate(R.layout.addbehaviour, null);
        final TextView davranisAdiText = (TextView) view.findViewById(R.id.txtDavranisAdi);
        // Score field, shown without a sign; the type field carries the sign.
        final TextView davranisgucuText = (TextView) view.findViewById(R.id.txtAge);
        RadioGroup rgroup = (RadioGroup) view.findViewById(R.id.radioGroup1);
        final TextView typeText = (TextView) view.findViewById(R.id.txtdavranisturu);

        RadioButton olumlu = ( RadioButton) view.findViewById(R.id.radio0);
        RadioButton olumsuz = ( RadioButton) view.findViewById(R.id.radio1);
        olumlu.setTextColor(getResources().getColor(R.color.olumlu));
        olumsuz.setTextColor(getResources().getColor(R.color.olumsuz));


        // typeText is the type text that the save and validate listeners parse as an int: "1" or
        // "-1".
        rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId)
                {
                    case R.id.radio0:
                        typeText.setText("1");
                        davranisgucuText.setTextColor(getResources().getColor(R.color.olumlu));
                        break;

                    case R.id.radio1:
                        typeText.setText("-1");
                        davranisgucuText.setTextColor(getResources().getColor(R.color.olumsuz));
                        break;

                }
            }
        });


        if(behaviour != null){
            davranisAdiText.setText(behaviour.getDavranisadi());
            // Stored scores carry the sign of the type: -3 is shown as "3" with the negative
            // button checked.
            if(behaviour.getPuan()>=0)
                davranisgucuText.setText(String.valueOf(behaviour.getPuan()));
            else
                davranisgucuText.setText(String.valueOf(behaviour.getPuan()*-1));

            if(behaviour.getTur()==1) {
                olumlu.setChecked(true);
                typeText.setText("1");
                davranisgucuText.setTextColor(getResources().getColor(R.color.olumlu));
            } else {
                olumsuz.setChecked(true);
                typeText.setText("-1");
                davranisgucuText.setTextColor(getResources().getColor(R.color.olumsuz));
            }
        } else {
            // The change listener is already attached, so checking this sets typeText to "1" for
            // new entries.
            olumlu.setChecked(true);
        }

        AlertDialog alertDialog = new MaterialAlertDialogBuilder(getActivity(), R.style.MaterialAlertDialog_Rounded)
                .setTitle(R.string.behaviour_details)
                .setView(view)
                .setPositiveButton(getString(R.string.save), null)
                .setNegativeButton(getString(R.string.delete), null)
                .create();
        // The show listener keeps the views, the entry and the dialog for the button listeners to
        // read.
        alertDialog.setOnShowListener(new EditDialogShowListener(this,davranisAdiText,typeText,davranisgucuText,behaviour,alertDialog));
        alertDialog.show();
    }
    /**
     * Records one use of an entry for the selected student, lesson and date. The description
     * dialog runs first unless dontAskMap holds false for this entry; after a direct save, and
     * when dontAskSwitch is checked, it moves to the next student.
     */
    public void saveRecord(BehaviourEntry selectedBehaviour){
        // The spinner reports -1 when nothing is selected, for example before lessons load or when
        // there are none.
        if(lessonSpinner.getSelectedItemPosition()<0) {
            Toast.makeText(getActivity(),getString(R.string.select_lesson), Toast.LENGTH_SHORT).show();
            return;
        }
        // Ask for a description unless the user chose to skip it for this behaviour
        if (dontAskMap.get(selectedBehaviour.getKey())==null || dontAskMap.get(selectedBehaviour.getKey())) {
            showDescriptionDialog(selectedBehaviour);
        }
        else {
            // The spinner adapter was built from lessons, so the position maps straight to the
            // list.
            Lesson selectedLesson = lessons.get(lessonSpinner.getSelectedItemPosition());
            BehaviourMessage behaviourMessage = new BehaviourMessage(
                    account.user,
                    selectedStudent,
                    selectedBehaviour,
                    selectedLesson,
                    formattedDate
            );
            // The record gets a copy built from six fields plus photoUrl, not selectedStudent
            // itself.
            Student student = new Student(
                    selectedStudent.classkey,
                    selectedStudent.className,
                    selectedStudent.key,
                    selectedStudent.name,
                    selectedStudent.schoolid,
                    selectedStudent.mobile
            );
            student.photoUrl =selectedStudent.photoUrl;
            Bundle params = new Bundle();
            params.putString("name",selectedBehaviour.getDavranisadi() );
            // Logged as add_record with the entry name, the same event the description dialog
            // sends.
            MainActivity.analytics.logEvent("add_record",params);
            repository.addBehaviourRecord(getActivity(),student,behaviourMessage);
            // Advancing goes through the spinner, so the photo and arrows update as on a manual
            // pick; at the last student nothing changes.
            if(dontAskSwitch.isChecked()){
                showNextStudent();
            }

        }

    }

    /**
     * Labels are name-schoolid in students order, so spinner positions stay equal to list indexes,
     * and the selection is set back to selectedIndex.
     */
    public void fillStudentSpinner() {
        //Creating the ArrayAdapter instance having the student list
        List<String> studentNameList = new ArrayList<>();
        for (Student student : students) {
            String studentInfo = student.name + "-" + student.schoolid;
            studentNameList.add(studentInfo);
        }
        ArrayAdapter<String> adp = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, studentNameList);

        //Adding the ArrayAdapter to Spinner
        studentSpinner.setAdapter(adp);
        studentSpinner.setSelection(selectedIndex);

    }

    public void loadPhoto(){
        // Path is images/students-school/<school key>/<school id of students[selectedIndex]>.
        StorageReference ref = storageRef.child("images/students-school").child(account.lastschool.key).child(""+students.get(selectedIndex).schoolid);


        // The image is sized to 130 by 170 with 16-pixel rounded corners.
        GlideRequestOptions options = new GlideRequestOptions().override(130, 170).transform(new RoundedCorners(16));
        // The cache signature is the student's lastModified, so a changed value loads a fresh
        // image instead of the cached one; the placeholder shows while loading, and the error
        // drawable shows if loading fails.
        GlideApi.with(this)
                .load(ref)
                .apply(options)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.progress_anim)
                .error(R.drawable.v_vesikahata)
                .signature(new ObjectKey("" + selectedStudent.lastModified))
                .into(photoView);

    }



    /**
     * Both moves only change the spinner selection; its listener then updates selectedStudent, the
     * photo and the arrows. They stop at index 0 and at studentCount-1.
     */
    public void showPreviousStudent(){
        if(selectedIndex == 0)
            return;
        selectedIndex = selectedIndex-1;
        studentSpinner.setSelection(selectedIndex);
    }
    public void showNextStudent(){
        if(selectedIndex>=studentCount-1)
            return;
        selectedIndex = selectedIndex+1;
        studentSpinner.setSelection(selectedIndex);
    }

    /**
     * Collects an optional description, then saves the record the same way saveRecord does. The
     * dont-ask box starts checked, so confirming once skips this dialog for the entry from then on
     * while this fragment instance lives, as dontAskMap exists only in memory.
     */
    public void showDescriptionDialog(BehaviourEntry behaviour){
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.MaterialAlertDialog_Rounded);


        builder.setTitle(behaviour.getDavranisadi());
        LinearLayout l = new LinearLayout(getActivity());
        l.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(getActivity());
        final CheckBox check = new CheckBox(getActivity());
        check.setText(getString(R.string.dont_ask));
        check.setChecked(true);



        input.setText(behaviour.desc);
        input.setHint(getString(R.string.description));
        input.requestFocus(0);
        l.addView(input);
        l.addView(check);
        builder.setView(l);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The trimmed text replaces the entry's desc and is written back with
                // updateBehaviourDetails, so it prefills the field next time.
                String aciklama = input.getText().toString().trim();
                behaviour.desc = aciklama;
                dialog.cancel();
                if (check.isChecked()) {
                    // Only false is stored; with the box unchecked the map is left as it was, so
                    // the dialog appears again.
                    dontAskMap.put(behaviour.getKey(), false);
                }
                repository.updateBehaviourDetails(behaviour);
                // saveRecord checked the lesson position before opening this dialog.
                Lesson selectedLesson = lessons.get(lessonSpinner.getSelectedItemPosition());
                final BehaviourMessage behaviourMessage = new BehaviourMessage(account.user, selectedStudent, behaviour, selectedLesson, formattedDate);

                Student student = new Student(
                        selectedStudent.classkey,
                        selectedStudent.className,
                        selectedStudent.key,
                        selectedStudent.name,
                        selectedStudent.schoolid,
                        selectedStudent.mobile
                );
                student.photoUrl =selectedStudent.photoUrl;

                Bundle params = new Bundle();
                params.putString("name",behaviour.getDavranisadi() );
                MainActivity.analytics.logEvent("add_record",params);
                repository.addBehaviourRecord(getActivity(),student,behaviourMessage);
                if(dontAskSwitch.isChecked()){
                    showNextStudent();
                }
            }
        });

        // Cancel writes nothing: no record, no description and no change to dontAskMap.
        builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }


    /**
     * The picker gives the month one lower than shown, and it is padded after adding one: ay 2 and
     * gun 5 give "05/03/" plus yil for display, and yil plus "-03-05" for records.
     */
    @Override
    public void onDateSet(CalendarDatePickerDialogFragment dialog, int yil, int ay, int gun) {
        String gun2, ay2;
        gun2 = "" + gun;
        ay2 = "" + (ay + 1);
        if (gun < 10)
            gun2 = "0" + gun;
        if (ay + 1 < 10)
            ay2 = "0" + (ay + 1);

        MonthAdapter.CalendarDay date = new MonthAdapter.CalendarDay(yil, ay, gun);
        // currentDate is fixed when the view is set up; a later day is refused with a toast and
        // the shown date stays unchanged.
        if (currentDate.compareTo(date) < 0)
        {
            Toast.makeText(getActivity(), R.string.future_date_not_allowed, Toast.LENGTH_SHORT).show();
        }
        else
        {
            dateString = gun2 + "/" + ay2 + "/" + yil;
            formattedDate = yil + "-" + ay2 + "-" + gun2;
            dateText.setText(dateString);
        }

    }

    /**
     * Shown form of the record date, gun/ay/yil, which the date click handler splits again.
     */
    String dateString;
    /**
     * Today as of onActivityCreated, the latest date onDateSet accepts.
     */
    MonthAdapter.CalendarDay currentDate;
    /**
     * Keyed by entry key: absent or true means ask for a description, false means save at once.
     */
    private Map<String, Boolean> dontAskMap = new HashMap<>();

    public void refresh() {
    }

    /**
     * Supplies the school, account and student that onCreateView and onActivityCreated need, and
     * keeps them in the arguments for onCreate. The no-argument constructor leaves all three null.
     */
    public BehaviourFragment(School t, Teacher a, Student s) {
        school = t;
        account = a;
        selectedStudent = s;
        Bundle args = new Bundle();
        args.putParcelable("school", t);
        args.putParcelable("account", a);
        args.putStringArray("student", new String[]{s.classkey, s.key});
        setArguments(args);
    }

    /**
     * Supplies user for reads, new entries and records, and lastschool.key for photo paths and the
     * camera extras.
     */
    Teacher account;

}
