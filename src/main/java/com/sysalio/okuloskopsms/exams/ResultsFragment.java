/*
 * Shows one exam's results as a selectable list and lets the user sort them, filter them by class,
 * send result messages by SMS, edit mobile numbers, delete results and merge the exam with
 * another. Loading runs as a chain: reloadData fetches questions, then students, then results.
 * onResult fetches the first sub-exam's results when a question map exists for it, and refreshList
 * then rebuilds the shown list. allResults holds every loaded result and results holds the shown
 * subset. selection keeps one flag per row of results and is rebuilt by refreshAdapter unless
 * keepSelection is set. Merge state lives in questionMap and selectedExam, which the Merge*
 * listeners read.
 */
package com.sysalio.okuloskopsms.exams;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.kennyc.view.MultiStateView;
import com.sysalio.okuloskopsms.MainActivity;
import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.ExamForm;
import com.sysalio.okuloskopsms.models.firebase.ExamQuestion;
import com.sysalio.okuloskopsms.models.firebase.QuestionAnswer;
import com.sysalio.okuloskopsms.models.firebase.Result;
import com.sysalio.okuloskopsms.models.firebase.SchoolClass;
import com.sysalio.okuloskopsms.models.firebase.SmsAccount;
import com.sysalio.okuloskopsms.models.firebase.School;
import com.sysalio.okuloskopsms.models.firebase.Student;
import com.sysalio.okuloskopsms.models.firebase.Teacher;
import app.data.FirebaseHelper;
import app.data.GlideApi;
import adapters.ResultAdapter;
import app.sms.RecordBatch;
import scoring.ScoredAnswer;
import tasks.SmsReportTask;
import tasks.SmsSendTask;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ResultsFragment extends Fragment implements ActionBar.OnNavigationListener,
        ResultAdapter.ResultViewHolder.ResultListener, MultiStateView.StateListener, FirebaseHelper.ResultCallback {
    /**
     * Created in onCreateView from the school, so every database call needs the view to have been
     * built first.
     */
    FirebaseHelper database;
    public RecyclerView recyclerView;
    /**
     * refreshAdapter acts only on mode 0; with any other value it changes nothing.
     */
    int viewMode = 0;
    /**
     * Receivers of the latest SendSmsTask, kept here so that a later send and onDestroy can
     * unregister them.
     */
    private BroadcastReceiver smsSentReceiver;
    private BroadcastReceiver smsDeliveredReceiver;
    /**
     * Checked together before the device SMS send starts; if any one is missing, all are
     * requested.
     */
    private static String[] smsPermissions =
            {
                    Manifest.permission.SEND_SMS,
                    Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.READ_PHONE_STATE
            };
    private static String[] storagePermissions =
            {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * First step of reloadData's chain: adds each question not already listed, then asks for the
     * school's students. Snapshots that arrive after the fragment is detached are ignored.
     */
    ValueEventListener questionsListener=new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (!isAdded()) return;
            for (DataSnapshot i : dataSnapshot.getChildren()) {
                ExamQuestion item = i.getValue(ExamQuestion.class);
                if (!questions.contains(item))
                    questions.add(item);
            }
            database.listenSchoolStudents(school.key, studentsListener);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };
    /**
     * Rebuilds the students list from the snapshot and stores each student in studentMap by key,
     * then fetches this exam's results, which arrive in onResult.
     */
    ValueEventListener studentsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            students = new ArrayList<>();
            for (DataSnapshot i : dataSnapshot.getChildren()) {
                Student item = i.getValue(Student.class);
                if (!students.contains(item))
                    students.add(item);
            }
            // studentMap is added to, never cleared, so students missing from the snapshot stay in
            // it.
            for (Student i : students)
                studentMap.put(i.key, i);

            database.fetchExamResults(ResultsFragment.this, exam.key);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };
    SwipeRefreshLayout refreshLayout;

    /**
     * Holds the running ActionMode or null; onSelectionChanged starts it on the first tick and
     * finishes it when no row is ticked.
     */
    protected Object actionMode;
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.smsmenu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            switch (itemId) {
                // Sends through the device's SMS manager, asking for the permissions first when
                // any is missing.
                case R.id.gonder:

                    sendSmsWithPermission();
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.hesap_gonder:
                    // Closing the CAB keeps selection, so OK in the dialog sends the ticked rows.
                    showSmsCredentialsDialog(0);
                    mode.finish();
                    return true;
                // Toggles all rows: if fewer than all are ticked, every row becomes ticked and
                // keepSelection stops refreshAdapter from replacing the array; otherwise every row
                // is cleared.
                case R.id.hepsi:
                    int count;
                    if (viewMode == 0)
                        count = results.size();
                    else
                        count = results.size();
                    // Example: with 5 rows and 3 ticked, all 5 become ticked; with 5 of 5 ticked,
                    // all are cleared and the title shows 0.
                    if (countSelected() < count) {
                        for (int i = 0; i < count; i++) {
                            adapter.select(i);
                            selection[i]=true;
                        }
                        keepSelection = true;
                    } else {
                        for (int i = 0; i < count; i++) {
                            adapter.deselect(i);
                            selection[i]=false;
                        }
                        keepSelection = false;
                    }
                    mode.setTitle("" + countSelected());
                    refreshAdapter();
                    return true;
                // Each ticked row gets its own edit dialog, opened in row order.
                case R.id.duzenle:
                    for (int i = 0; i < selection.length; i++) {
                        if (selection[i]) {
                            // Kept, so the rows after this one still count as selected.
                            keepSelection = true;
                            refreshAdapter();
                            showSmsEditDialog(i);
                            mode.finish(); // Action picked, so close the CAB
                        }
                    }
                    return true;
                // Asks for confirmation first; with no questions loaded it shows a database error
                // instead of deleting.
                case R.id.sil:
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.are_you_sure));
                    builder.setCancelable(true);
                    builder.setTitle(getString(R.string.delete));
                    builder.setIcon(R.drawable.v_sil);
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (questions == null || questions.size() == 0) {
                                Toast.makeText(host, getString(R.string.database_error), Toast.LENGTH_SHORT).show();

                            } else {
                                deleteSelected();
                                mode.finish(); // Action picked, so close the CAB
                            }
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                    return true;
                default:
                    sendSmsWithPermission();
                    mode.finish(); // Action picked, so close the CAB
                    refreshAdapter();
            }
            return false;
        }

        // Clearing actionMode lets the next tick start a fresh one.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            selectedPosition = -1;
        }
    };

    // Collects the other exams and opens the merge dialog
    ValueEventListener examsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (!isAdded()) return;
            List<ExamForm> exams = new ArrayList<>();
            // Entry 0 is a placeholder with an empty key, which the merge listeners treat as no
            // choice; the current exam and entries already listed are left out.
            exams.add(new ExamForm("", getString(R.string.select_exam), 0));
            for (DataSnapshot i : dataSnapshot.getChildren()) {
                ExamForm item = i.getValue(ExamForm.class);
                if (!exams.contains(item) && !item.key.equals(exam.key))
                    exams.add(item);
            }
            showMergeExamsDialog(exams);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    /**
     * Keeps every result whose id is not in keys. With
     * keys [2, 5] and six results, four remain. Ids are then stale until refreshList assigns them
     * again.
     */
    private void removeResults(List<Integer> keys) {
        List<Result> kept = new ArrayList<>();
        for (Result i : allResults) {
            boolean keep = true;
            for (int k : keys) {
                if (i.id == k)
                    keep = false;
            }
            if (keep)
                kept.add(i);
        }
        // A new list replaces allResults, so a list handed in through the constructor is not
        // changed.
        allResults = new ArrayList<>();
        for (Result i : kept)
            allResults.add(i);
    }

    /**
     * Deletes each ticked row: first from the database, then from allResults by id. refreshList
     * then renumbers the ids that remain. selection indexes rows of results, while the ids pick
     * the matching entries of allResults.
     */
    private void deleteSelected() {
        System.out.println("goster.size" + results.size());
        System.out.println("thumbnailsselection.size" + selection.length);
        List<Integer> keys = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) {
            System.out.println("goster.adi" + results.get(i).student.name);
            System.out.println("goster.id" + results.get(i).id);
            if (selection[i]) {
                // questions is passed on here, which is why the delete action checks that it is
                // loaded before calling this.
                database.removeExamResults(exam, results.get(i), questions);
                keys.add(results.get(i).id);
            }
        }

        removeResults(keys);
        refreshList();
    }

    /**
     * Asks for the SMS account name, password and sender title, prefilled from preferences, with
     * the stored kalanSMS value shown below them. OK saves the three values and sends through
     * sendSms with refNo. refNo is 0 for the ticked rows and the row's reference number when the
     * dialog is reached from the report button.
     */
    private void showSmsCredentialsDialog(int refNo) {
        String smsAccount=prefs.getString("smsAccount","");
        final String smsPass=prefs.getString("smsPass","");
        final String smsBaslik = prefs.getString("smsBaslik", "");
        final int kalan= prefs.getInt("kalanSMS",0);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText accountName = new EditText(getActivity());
        final EditText accountPass = new EditText(getActivity());
        accountPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText accountBaslik = new EditText(getActivity());
        final TextView t1 = new TextView(getActivity());
        t1.setText("" + kalan);
        accountName.setHint(R.string.username);
        accountPass.setHint(getString(R.string.password));
        accountBaslik.setHint(getString(R.string.title));
        accountName.setText(smsAccount);
        accountPass.setText(smsPass);
        accountBaslik.setText(smsBaslik);
        layout.addView(accountName);
        layout.addView(accountPass);
        layout.addView(accountBaslik);
        layout.addView(t1);
        alert.setView(layout);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String sAccount = accountName.getText().toString();
                String sPass = accountPass.getText().toString();
                String sBaslik = accountBaslik.getText().toString();
                prefsEditor.putString("smsAccount", sAccount);
                prefsEditor.putString("smsPass", sPass);
                prefsEditor.putString("smsBaslik", sBaslik);
                prefsEditor.commit();
                SmsAccount smsen = new SmsAccount();
                smsen.name = sAccount;
                smsen.pass = sPass;
                smsen.originator = sBaslik;
                sendSms(sAccount, sPass, sBaslik, refNo);
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog alertdialog = alert.create();
        alertdialog.show();
    }

    /**
     * Builds a batch of messages for the given account instead of the device. With refNo above 0
     * it takes the results carrying that refNo; otherwise it takes the ticked rows. The batch goes
     * to SmsReportTask when refNo is set and to SmsSendTask otherwise, and only while a network is
     * connected.
     */
    private void sendSms(String sAccount, String sPass, String smsBaslik, int refNo) {
        final ArrayList<HashMap<String, String>> messages = new ArrayList<>();
        String sablon = prefs.getString("sonucsmssablon", getString(R.string.sms_template));
        // The stored account is used only when all three values are empty; one filled value is
        // enough to use the given ones as they are.
        if (TextUtils.isEmpty(sAccount) && TextUtils.isEmpty(sPass) && TextUtils.isEmpty(smsBaslik)) {
            sAccount = prefs.getString("smsAccount", "");
            sPass = prefs.getString("smsPass", "");
            smsBaslik = prefs.getString("smsBaslik", "");
        }
        for (int i = 0; refNo > 0 && i < results.size() || i < selection.length; i++) {

            if ((refNo > 0 && results.get(i).refNo == refNo) || selection[i])
            {
                try {


                    String id = "" + results.get(i).id;
                    String mobile = results.get(i).student.mobile;
                    results.get(i).setSelected(false);
                    String msg = results.get(i).getMesajmetin(sablon, averageScore, classAverages.get(results.get(i).student.classkey), getString(R.string.missing));
                    // A row needs a mobile of at least 3 characters and a message of at least 3
                    // characters, or it adds nothing.
                    if (mobile != null && mobile.length() >= 3 && msg != null && msg.length() >= 3) {
                        // A comma after the first character splits the mobile into several
                        // numbers, each checked on its own against Patterns.PHONE and each queued
                        // with the same message and keys; a leading comma leaves it as one number.
                        if (mobile.indexOf(",") > 0) {
                            String s1[] = mobile.split(",");
                            for (String s : s1) {
                                if (Patterns.PHONE.matcher(s).matches()) {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("tel", s);
                                    map.put("msg", msg);
                                    map.put("examKey", results.get(i).examKey);
                                    map.put("studentKey", results.get(i).student.key);
                                    messages.add(map);
                                }
                            }
                        } else {
                            if (Patterns.PHONE.matcher(mobile).matches()) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("tel", mobile);
                                map.put("msg", msg);
                                map.put("examKey", results.get(i).examKey);
                                map.put("studentKey", results.get(i).student.key);
                                messages.add(map);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A row that throws while its message is built is logged and skipped, so the
                    // other rows are still queued.
                    e.printStackTrace();
                }
            }
        }
        RecordBatch rd = new RecordBatch(1, smsBaslik, sAccount, sPass, messages);
        // Without a connection nothing is sent, and a toast says so.
        if (isNetworkAvailable(true)) {
            if (refNo > 0) {
                rd.refNo = refNo;
                new SmsReportTask(getActivity(), database, rd, teacher.user).execute();
            } else
                new SmsSendTask(getActivity(), database, rd, teacher.user).execute();
        }

        // The list is refreshed even when nothing was sent.
        refreshAdapter();
    }

    /**
     * Edits the message template stored under "sonucsmssablon". The dialog shows the placeholder
     * help, the editable text and a preview filled with sample values. OK stores the text; cancel
     * leaves the stored template unchanged.
     */
    private void showTemplateDialog() {

        String sablon = prefs.getString("sonucsmssablon", getString(R.string.sms_template));

        {

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            final EditText edittext = new EditText(getActivity());
            final TextView t1 = new TextView(getActivity());
            final TextView t2 = new TextView(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(260, 70);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            edittext.setHint(getString(R.string.sms_template_hint));
            edittext.setText(sablon);
            t1.setText(R.string.sms_template_help);
            // Each placeholder code is replaced by a fixed sample, so the preview reads like a
            // real message.
            t2.setText(sablon.replace("#a", getString(R.string.sample_student_name))
                    .replace("#s1", "8A")
                    .replace("#s2", getString(R.string.sample_class_name))
                    .replace("#d", getString(R.string.sample_lesson_name))
                    .replace("#i", getString(R.string.sample_exam_name))
                    .replace("#p", "75")
                    .replace("#o1", "65,42")
                    .replace("#o2", "69,53")
                    .replace("#c", "AaBDB-DcB D-BBCDA-ddABB")
                    .replace("#w", "PASSWD"));

            // Live preview of the template filled with sample values
            edittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    t2.setText(s.toString().replace("#a", getString(R.string.sample_student_name))
                            .replace("#s1", "8A")
                            .replace("#s2", getString(R.string.sample_class_name))
                            .replace("#d", getString(R.string.sample_lesson_name))
                            .replace("#i", getString(R.string.sample_exam_name))
                            .replace("#p", "75")
                            .replace("#o1", "65,42")
                            .replace("#o2", "69,53")
                            .replace("#c", "AaBDB-DcB D-BBCDA-ddABB")
                            .replace("#w", "PASSWD"));
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            layout.addView(t1);
            layout.addView(edittext);
            layout.addView(t2);
            alert.setView(layout);
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String template = edittext.getText().toString();
                    prefsEditor.putString("sonucsmssablon", template);
                    prefsEditor.commit();

                }
            });
            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            AlertDialog alertdialog = alert.create();
            alertdialog.show();
        }
    }

    /**
     * Builds the merge dialog: a spinner of exams with entry 0 as a placeholder, the current
     * exam's name beside the chosen one, and two spinners for editing matches. The left spinner
     * lists "n -> m" entries and the right one lists this exam's question numbers. questionMap
     * maps "q<n>" to the matched number m of the other exam, with 0 meaning unmatched, and keys
     * mirrors it as text for the left spinner.
     */
    private void showMergeExamsDialog(final List<ExamForm> exams) {
        final Spinner examSpinner = new Spinner(getActivity());
        ArrayAdapter<ExamForm> adapter =
                new ArrayAdapter<ExamForm>(getActivity(), R.layout.support_simple_spinner_dropdown_item,
                        exams);
        adapter.setDropDownViewResource
                (R.layout.support_simple_spinner_dropdown_item);
        examSpinner.setAdapter(adapter);
        // An exam that is already merged starts with its first sub-exam chosen.
        if (exam.subExams != null && exam.subExams.size() > 0) {
            for (ExamForm i : exams) {
                if (i.key.equals(exam.subExams.get(0)))
                    examSpinner.setSelection(exams.indexOf(i));
            }
        }

        TextView t1 = new TextView(getActivity());
        TextView t2 = new TextView(getActivity());
        TextView t3 = new TextView(getActivity());
        final TextView t4 = new TextView(getActivity());
        t1.setMaxLines(2);
        t4.setMaxLines(2);
        t1.setText(exam.name);
        t2.setText(getString(R.string.q_no) + "->" + getString(R.string.matched));
        t3.setText(getString(R.string.matched));
        final Spinner spinSub = new Spinner(getActivity());
        final Spinner subSpin = new Spinner(getActivity());
        spinSub.setMinimumWidth(400);
        subSpin.setMinimumWidth(250);
        TableLayout tl = new TableLayout(getActivity());
        TableRow tr1 = new TableRow(getActivity());
        TableRow tr2 = new TableRow(getActivity());
        TableRow tr3 = new TableRow(getActivity());
        tr1.addView(t1);
        tr2.addView(t2);
        tr3.addView(spinSub);
        tr1.addView(t4);
        tr2.addView(t3);
        tr3.addView(subSpin);
        tl.addView(tr1);
        tl.addView(tr2);
        tl.addView(tr3);
        // Entries "question no -> matched question no of the merged exam"
        final List<String> keys = new ArrayList<>();
        final List<String> _subs = new ArrayList<>();
        // _subs lists this exam's question numbers in question order; subSpin selects positions in
        // it.
        for (ExamQuestion i : questions)
            _subs.add("" + i.no);
        // With no merge yet, every question starts matched to its own number, for example 1 -> 1
        // and 2 -> 2.
        if (exam.subExams == null || exam.subExams.size() == 0) {
            questionMap = new HashMap<>();
            for (ExamQuestion q : questions) {
                keys.add(q.no + " -> " + q.no);
                questionMap.put("q" + q.no, q.no);
            }
        } else {
            questionMap = new HashMap<>();
            // With no stored map for the sub-exam, or no entry for a question, the question is
            // unmatched (0).
            HashMap<String, Integer> subMap = exam.qMap.get(exam.subExams.get(0)) != null ? exam.qMap.get(exam.subExams.get(0)) : new HashMap<>();
            Log.w("questionMap", "exam.subExams.get(0): " + exam.subExams.get(0));
            Log.w("questionMap", "exam.qMap.get(exam.subExams.get(0)).size(): " + subMap.size());
            for (ExamQuestion q : questions) {
                Integer subNo = subMap.get("q"+(q.no));
                Log.w("questionMap", "q.no: " + q.no);
                Log.w("questionMap", "subNo: " + subNo);
                // Example with 3 questions and a stored map {q1=2, q2=5}: q1 -> 2; q2 -> 0, since
                // 5 exceeds 3; q3 -> 0, since it has no entry.
                if (subNo != null && subNo <= questions.size()){
                    Log.w("questionMap", "subNo: " + subNo);
                    questionMap.put("q"+(q.no), exam.qMap.get(exam.subExams.get(0)).get("q"+(q.no)));
                } else {
                    Log.w("questionMap", "subNo=null or subNo>questions.size() 0");
                    questionMap.put("q"+(q.no), 0);
                }
            }

            // questionMap is a HashMap, so keys is filled in no fixed order and needs the sort
            // below.
            for (String i : questionMap.keySet()) {
                int j = questionMap.get(i);
                keys.add(i.replace("q", "") + " -> " + j);
            }

            // Sorts by the number before the arrow as an integer, so 10 comes after 9; text order
            // would put it before 2.
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return Integer.valueOf(o1.split(" -> ")[0]).compareTo(Integer.valueOf(o2.split(" -> ")[0]));
                }
            });
            for (String i : keys) {
                Log.w("keys", "key: " + i);
            }
        }

        // The adapter works on keys itself, so clearing and refilling keys and then calling
        // notifyDataSetChanged updates the left spinner.
        final ArrayAdapter spinAdapter = new ArrayAdapter(getActivity(), R.layout.support_simple_spinner_dropdown_item, keys);
        spinAdapter.setDropDownViewResource
                (R.layout.support_simple_spinner_dropdown_item);
        spinAdapter.setNotifyOnChange(true);

        spinSub.setAdapter(spinAdapter);

        final ArrayAdapter subSpinAdapter = new ArrayAdapter(getActivity(), R.layout.support_simple_spinner_dropdown_item, _subs);
        subSpinAdapter.setDropDownViewResource
                (R.layout.support_simple_spinner_dropdown_item);
        subSpinAdapter.setNotifyOnChange(true);
        subSpin.setAdapter(subSpinAdapter);

        // Choosing an exam with a different question count shows no name and leaves the matches as
        // they are; the count warning comes later from the OK button.
        examSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                if (position == 0) {
                    t4.setText("");
                    return;
                }

                ExamForm selected = exams.get(position);
                if (selected.qcount != exam.qcount)
                    return;
                t4.setText(selected.name);
                // For an exam already linked to this one, its stored map replaces the current
                // matches, with the same rule that turns missing or too-large numbers into 0.
                if(exam.subExams!=null && exam.subExams.contains(selected.key))
                {
                    keys.clear();
                    questionMap = new HashMap<>();
                    HashMap<String, Integer> subMap = exam.qMap.get(selected.key) != null ? exam.qMap.get(selected.key) : new HashMap<>();
                    Log.w("questionMap", "exam.subExams.get(0): " + exam.subExams.get(0));
                    Log.w("questionMap", "exam.qMap.get(selected.key).size(): " + subMap.size());

                    for (ExamQuestion q : questions) {
                        Integer subNo = subMap.get("q"+(q.no));
                        Log.w("questionMap", "q.no: " + q.no);
                        Log.w("questionMap", "subNo: " + subNo);
                        if (subNo != null && subNo <= questions.size()){
                            Log.w("questionMap", "subNo: " + subNo);
                            questionMap.put("q"+(q.no), exam.qMap.get(selected.key).get("q"+(q.no)));
                            keys.add(q.no + " -> " + String.valueOf(exam.qMap.get(selected.key).get("q"+(q.no))));
                        } else {
                            Log.w("questionMap", "subNo=null or subNo>questions.size() 0");
                            questionMap.put("q"+(q.no), 0);
                            keys.add(q.no + " -> " + "0");
                        }

                    }
                } else if (questionMap == null) {
                    questionMap = new HashMap<>();
                    keys.clear();
                    for (ExamQuestion q : questions) {
                        keys.add(q.no + " -> " + q.no);
                        questionMap.put("q"+(q.no), q.no);
                    }
                }

                Collections.sort(keys, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return Integer.valueOf(o1.split(" -> ")[0]).compareTo(Integer.valueOf(o2.split(" -> ")[0]));
                    }
                });

                spinAdapter.notifyDataSetChanged();
                subSpinAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Moves the right spinner to the match of the picked entry. A match of 0 has no entry in
        // _subs, so in that case the right spinner stays where it was.
        spinSub.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                int q = Integer.valueOf(keys.get(position).split(" -> ")[0]);
                int qMapSub = questionMap.get("q"+q);
                for (String i : _subs){
                    if (i.equals("" + qMapSub))
                        subSpin.setSelection(_subs.indexOf(i));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Picking another match swaps it with the question that had it before
        subSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // Example: with 1 -> 1 and 2 -> 2, picking 2 for question 1 gives 1 -> 2. Question
                // 2, which held 2, then gets 1, and both entries in keys are rewritten in place.
                int spinPos = spinSub.getSelectedItemPosition();
                int q = Integer.valueOf(keys.get(spinPos).split(" -> ")[0]);
                int qMapSub = questionMap.get("q"+q);
                int newQMapSub = Integer.valueOf(_subs.get(position));
                // A pick equal to the current match changes nothing, such as the one spinSub's
                // listener makes to show that match.
                if (qMapSub == newQMapSub)
                    return;

                questionMap.put("q"+q, newQMapSub);

                String oldSpinSubEl = "";
                String newSpinSubEl = "";
                // Only the first other question that holds the new match is swapped; the loop
                // stops there.
                for (String j : questionMap.keySet()) {
                    if (j.equals("q"+q))
                        continue;
                    if (questionMap.get(j) == newQMapSub) {

                        questionMap.put(j, qMapSub);

                        oldSpinSubEl = j.replace("q","") + " -> " + newQMapSub;
                        newSpinSubEl = j.replace("q","") + " -> " + qMapSub;
                        break;
                    }
                }
                // Position of the swapped question's entry in keys; it stays 0 when no question
                // was swapped, and the isEmpty check below covers that case.
                int oldSpinSubId = 0;
                for (String i : keys) {
                    if (i.equals(oldSpinSubEl)) {
                        oldSpinSubId = keys.indexOf(i);
                        break;
                    }
                }

                Log.w("spinSub","onceki: " + oldSpinSubEl);
                Log.w("spinSub","yeni: " + newSpinSubEl);

                // When no other question held the new match, only the edited entry changes.
                if (!oldSpinSubEl.isEmpty()) {
                    keys.remove(oldSpinSubId);
                    keys.add(oldSpinSubId,newSpinSubEl);
                }

                // The entry is replaced at the same position, so the left spinner keeps its order
                // and its current item.
                keys.remove(spinPos);
                keys.add(spinPos, q + " -> " + newQMapSub);

                spinAdapter.notifyDataSetChanged();
                spinSub.invalidate();
                spinSub.setSelection(spinPos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        TableLayout pane = new TableLayout(getActivity());
        pane.setPadding(50, 50, 50, 50);
        pane.setOrientation(LinearLayout.VERTICAL);
        pane.addView(examSpinner);
        pane.addView(tl);
        // The buttons get null listeners here; MergeDialogShowListener gives them real ones once
        // the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.merge_exams)
                .setView(pane)
                .setPositiveButton(getString(R.string.ok), null)
                .setNeutralButton(getString(R.string.delete), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        dialog.setOnShowListener(new MergeDialogShowListener(this, examSpinner, t4, exams, dialog));

        dialog.show();

    }


    /**
     * Sends through the device's SMS manager rather than an account; SendSmsTask does the work.
     */
    private void startSmsTask() {
        new SendSmsTask(getActivity()).execute();
    }
    // Sends the message of every selected result by SMS and tracks the sent and delivered reports
    class SendSmsTask extends AsyncTask<String, String, String> {
        /**
         * One map per recipient number: the result id under "id", the number under "adres" and the
         * text under "mesaj". A result with several numbers gives several maps that share one id.
         */
        ArrayList<HashMap<String, String>> messages;
        private Context context;
        private ProgressDialog progressDialog;
        /**
         * Count of the current message's parts reported sent; when it reaches partCount, the whole
         * message is out.
         */
        private int sentCount;
        private int deliveredCount;
        /**
         * Position in messages of the message being sent; each sent or failed report moves it on
         * by one.
         */
        private int index;
        private int partCount;
        String sentAction = "SMS_SENT";
        String deliveredAction = "SMS_DELIVERED";
        /**
         * Set by the progress dialog's cancel button. sendNext then stops before the next message,
         * but one already handed to SmsManager still goes out.
         */
        boolean cancelled = false;

        public SendSmsTask(Context context) {
            this.context = context;
        }

        private void registerReceivers() {
            // The receivers of an earlier send are let go first, so only this task's count.
            if (smsSentReceiver != null) getActivity().unregisterReceiver(smsSentReceiver);
            if (smsDeliveredReceiver != null) getActivity().unregisterReceiver(smsDeliveredReceiver);
            getActivity().registerReceiver(smsSentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    // "mesajid" carries the result id set in sendMessage, or -1 when it is missing,
                    // which updateSmsStatus ignores.
                    int position = arg1.getIntExtra("mesajid", -1);
                    System.out.println("3 position: " + position);
                    // Status 1 is written only after the sent report of the last part. Each listed
                    // error writes 3 and moves on at once, so one failing message does not hold up
                    // the rest.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            sentCount++;
                            if (sentCount == partCount) {
                                index++;
                                updateSmsStatus(position, 1);
                                refreshAdapter();
                                sendNext();
                            }
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            index++;
                            updateSmsStatus(position, 3);
                            refreshAdapter();
                            sendNext();
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            index++;
                            updateSmsStatus(position, 3);
                            refreshAdapter();
                            sendNext();
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            index++;
                            updateSmsStatus(position, 3);
                            refreshAdapter();
                            sendNext();
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            index++;
                            updateSmsStatus(position, 3);
                            refreshAdapter();
                            sendNext();
                    }
                }
            }, new IntentFilter(sentAction));

            getActivity().registerReceiver(smsDeliveredReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    int position = arg1.getIntExtra("mesajid", -1);
                    System.out.println("4 position: " + position);
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            deliveredCount++;
                            // The progress text changes only once no message is left to send, and
                            // the dialog closes when as many delivery reports as messages have
                            // come in. A delivered report writes 2 and a cancelled one writes 3.
                            if (!hasMore())
                                publishProgress(new String[]{"Mesaj İletiliyor", String.valueOf(deliveredCount + 1), String.valueOf(messages.size())});
                            if (deliveredCount >= messages.size())
                                progressDialog.dismiss();
                            updateSmsStatus(position, 2);
                            refreshAdapter();
                            break;
                        case Activity.RESULT_CANCELED:
                            deliveredCount++;
                            if (!hasMore())
                                publishProgress(new String[]{"Mesaj İletiliyor", String.valueOf(deliveredCount + 1), String.valueOf(messages.size())});
                            if (deliveredCount >= messages.size())
                                progressDialog.dismiss();
                            updateSmsStatus(position, 3);
                            refreshAdapter();
                            break;
                    }
                }
            }, new IntentFilter(deliveredAction));
        }

        /**
         * Sends the message at index. Once every message has been handed over, it swaps the
         * sending dialog for a delivery-progress dialog whose button only hides it.
         */
        private void sendNext() {
            if (hasMore()) {
                if (cancelled)
                    return;
                String id = messages.get(index).get("id");
                String dest = messages.get(index).get("adres");
                String text = messages.get(index).get("mesaj");
                publishProgress(new String[]{"Mesaj Gönderiliyor", String.valueOf(index + 1), String.valueOf(messages.size())});
                sendMessage(id, dest, text);

            } else {
                refreshAdapter();
                progressDialog.dismiss();
                progressDialog = null;
                progressDialog = new ProgressDialog(context);

                progressDialog.setMessage("Mesaj İletiyor");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Gizle", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.dismiss();
                    }
                });
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }

        }

        /**
         * Splits the text into the parts SmsManager needs and gives every part the same sent and
         * delivered intents carrying the result id, so each report can be traced back to its row.
         * The result id is also the request code, so messages of different results get distinct
         * PendingIntents.
         */
        private void sendMessage(String id, String dest, String text) {
            SmsManager sm = SmsManager.getDefault();

            ArrayList<String> parts = sm.divideMessage(text);
            partCount = parts.size();

            ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();

            PendingIntent sentI = PendingIntent.getBroadcast(context, Integer.valueOf(id), new Intent(sentAction).putExtra("mesajid", Integer.valueOf(id)), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent deliveredI = PendingIntent.getBroadcast(context, Integer.valueOf(id), new Intent(deliveredAction).putExtra("mesajid", Integer.valueOf(id)), PendingIntent.FLAG_IMMUTABLE);
            for (int i = 0; i < partCount; i++) {
                sentIntents.add(sentI);
                deliveryIntents.add(deliveredI);
            }
            // Reset before sending, so the sent receiver counts this message's parts from zero.
            sentCount = 0;
            sm.sendMultipartTextMessage(dest, null, parts, sentIntents, deliveryIntents);
        }

        private boolean hasMore() {
            return this.index < messages.size();
        }

        /**
         * Collects the ticked rows into messages, using the same 3-character and phone-pattern
         * rules as sendSms, then registers the receivers and sends the first message. The
         * receivers drive the rest through sendNext.
         */
        @Override
        protected String doInBackground(String... args) {
            messages = new ArrayList<HashMap<String, String>>();
            String sablon = prefs.getString("sonucsmssablon", getString(R.string.sms_template));
            for (int i = 0; i < selection.length; i++)
            {
                if (selection[i])
                {
                    try {
                        String id = "" + results.get(i).id;
                        String mobile = results.get(i).student.mobile;
                        results.get(i).setSelected(false);
                        String msg = results.get(i).getMesajmetin(sablon, averageScore, classAverages.get(results.get(i).student.classkey), getString(R.string.missing));
                        if (mobile != null && mobile.length() >= 3 && msg != null && msg.length() >= 3) {
                            if (mobile.indexOf(",") > 0) {
                                String s[] = mobile.split(",");
                                for (String x : s) {
                                    if (Patterns.PHONE.matcher(x).matches()) {
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put("id", id);
                                        map.put("adres", x);
                                        map.put("mesaj", msg);
                                        messages.add(map);
                                    }
                                }
                            } else {
                                if (Patterns.PHONE.matcher(mobile).matches()) {
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("id", id);
                                    map.put("adres", mobile);
                                    map.put("mesaj", msg);
                                    messages.add(map);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // With no valid recipient, nothing is registered or sent, and onPostExecute closes the
            // dialog.
            if (messages.size() > 0) {
                registerReceivers();


                index = 0;
                deliveredCount = 0;
                String id = messages.get(0).get("id");
                String dest = messages.get(index).get("adres");
                String text = messages.get(index).get("mesaj");
                publishProgress(new String[]{"Mesaj Gönderiliyor", String.valueOf(index + 1), String.valueOf(messages.size())});
                sendMessage(id, dest, text);
                {
                    Bundle b=new Bundle();
                    MainActivity.analytics.logEvent("result_sms_sent", b);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Only an empty queue closes the dialog here; otherwise sendNext and the delivery
            // receiver close it.
            if (messages.size() == 0) progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            adapter.notifyDataSetChanged();
            // progress[1] out of progress[2] becomes a percentage: for example, 3 of 8 gives 37.5,
            // shown as 37.
            float value = (Integer.valueOf(progress[1]).floatValue() / Integer.valueOf(progress[2]).floatValue()) * 100;
            int pVal = (int) value;
            progressDialog.setMessage(progress[0]);
            progressDialog.setProgress(pVal);
            progressDialog.setProgressNumberFormat(progress[1] + "/" + progress[2]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Mesaj Gönderiliyor");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "İptal", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancelled = true;
                    progressDialog.dismiss();
                }
            });
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

    }

    /**
     * EasyPermissions calls this again under request code 1001 once the permissions are granted,
     * which then starts the send.
     */
    @pub.devrel.easypermissions.AfterPermissionGranted(1001)
    public void sendSmsWithPermission() {
        if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(getActivity(), smsPermissions)) {
            startSmsTask();
        } else {
        // Do not have permissions, request them now
            pub.devrel.easypermissions.EasyPermissions.requestPermissions(this, getString(R.string.sms_permission),
                    1001, smsPermissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets EasyPermissions run the annotated method after a grant.
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onStateChanged(int viewState) {
    }

    /**
     * One flag per row of results, indexed by row position; refreshAdapter sizes it to results
     * unless keepSelection is set.
     */
    private boolean[] selection;
    private int selectionSize;

    /**
     * One-shot flag: while it is true, refreshAdapter keeps the current selection array once, then
     * sets the flag back to false.
     */
    private boolean keepSelection = false;
    MultiStateView stateView;
    public int selectedPosition = -1;
    /**
     * allResults holds every loaded result; results is the filtered, sorted part that is shown.
     */
    List<Result> allResults = new ArrayList<>();
    List<Result> results = new ArrayList<>();
    List<SchoolClass> classGroups = new ArrayList<>();
    List<ExamQuestion> questions;
    List<Student> students;
    HashMap<String, Student> studentMap;
    double averageScore;
    /**
     * Average point per class key, filled by refreshList and passed in when messages are built.
     */
    HashMap<String, Double> classAverages;
    School school;
    ExamForm exam;
    /**
     * Opened in onCreateView; holds the SMS account values, the template and the sort order.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    AppCompatActivity host;
    Teacher teacher;
    ResultAdapter adapter;
    public ResultsFragment() {
        super();
    }

    /**
     * Takes exam data the caller has already loaded, so the view can show it without fetching
     * again; hasCode is stored as isMerged.
     */
    public ResultsFragment(ExamForm aExam, School aSchool, boolean hasCode, Teacher aTeacher, List<ExamQuestion> aQuestions, List<Student> astudents, HashMap<String, Student> astudentObjMap, List<Result> aAllResults) {
        super();
        this.exam = aExam;
        school = aSchool;
        this.isMerged = hasCode;
        this.teacher = aTeacher;
        this.questions = aQuestions;
        this.students = astudents;
        this.studentMap = astudentObjMap;
        this.allResults = aAllResults;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sonucmenu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sonuc_sms_sablon:
                showTemplateDialog();
                return true;
            case R.id.sirala_ad:

                sortResults("ad");

                return true;
            case R.id.sirala_puan:

                sortResults("puan");

                return true;
            case R.id.sirala_okulno:

                sortResults("okulno");

                return true;
            case R.id.missingStudents:

                loadMissingStudents();

                return true;
            case R.id.merge_exams:
                // Read once, so later changes to the exams do not open the dialog again.
                database.getExamQuery(teacher.user).get().addOnSuccessListener(snapshot -> examsListener.onDataChange(snapshot));
                return true;
        }
        // Every item, handled or not, reports the menu event as consumed.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.sonuclar, container, false);

        stateView = (MultiStateView) rootView.findViewById(R.id.multiStateView);
        stateView.setStateListener(this);
        stateView.getView(MultiStateView.VIEW_STATE_EMPTY).findViewById(R.id.add).setVisibility(View.GONE);
        stateView.getView(MultiStateView.VIEW_STATE_ERROR).findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        recyclerView = (RecyclerView) stateView.findViewById(R.id.recyclerview);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.mSwipeRefreshLayout);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The helper is bound to the school, so the school must be set before the view is created.
        database = new FirebaseHelper(school);
        prefs = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        host = (AppCompatActivity) getActivity();
        // Kept when the caller handed one over: reloads after a merge look students up in it.
        if (studentMap == null) studentMap = new HashMap<String, Student>();
        stateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
        stateView.setFocusableInTouchMode(true);
        stateView.requestFocus();
        stateView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back closes the photo view first, otherwise leaves the screen
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // State 4 is the one onResultClick sets when it shows the photo.
                        if (stateView.getViewState() == 4)
                            stateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
                        else

                            getActivity().getSupportFragmentManager().popBackStack();

                        return true;
                    }

                return false;
            }
        });
        // Without an exam, as after the no-argument constructor, nothing is loaded.
        if (exam == null)
            return rootView;
        // A merged exam first fetches its first sub-exam's results, which onResult appends to the
        // handed-over allResults before refreshList runs; otherwise the handed-over list is shown
        // directly.
        if (exam.subExams != null && exam.subExams.size() > 0 && exam.qMap.get(exam.subExams.get(0)) != null)
            database.fetchExamResults(this, exam.subExams.get(0));
        else {
            refreshList();
            stopRefresh();

        }
        // A swipe reloads everything, starting from the questions.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Receivers registered by a send are unregistered here so they do not stay with the
        // activity.
        if (smsSentReceiver != null) getActivity().unregisterReceiver(smsSentReceiver);
        if (smsDeliveredReceiver != null) getActivity().unregisterReceiver(smsDeliveredReceiver);
        smsSentReceiver = null;
        smsDeliveredReceiver = null;
        super.onDestroy();
    }

    void stopRefresh() {
        refreshLayout.setRefreshing(false);
    }


    void reloadData() {
        stateView.setViewState(MultiStateView.VIEW_STATE_LOADING);

        database.listenExamQuestions(exam.key, questionsListener);
    }

    @Override
    public boolean onItemLongClick(int position) {
        // A long press edits the student's mobile.
        showMobileEditDialog(position);
        return false;
    }

    @Override
    public void onItemClick(int position) {
        if (questions.size() < results.get(0).answers.size()) {
            Toast.makeText(host, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles the row's flag and its checkbox together. It then starts the action mode on the
     * first tick, finishes it when no row is ticked, and shows the count as the title.
     */
    @Override
    public void onSelectionChanged(View caller, int position) {
        CheckBox cb = (CheckBox) caller;
        if (selection[position]) {
        cb.setChecked(false);
        selection[position] = false;
        } else {
        cb.setChecked(true);
        selection[position] = true;
        }

        if (actionMode == null && countSelected() != 0)
        {

            actionMode = host.startSupportActionMode(actionModeCallback);
        } else if (actionMode != null && countSelected() == 0)
            ((ActionMode) actionMode).finish();
        if (actionMode != null)
            ((ActionMode) actionMode).setTitle("" + countSelected());
    }

    public int countSelected() {
        int count = 0;
        int len = selection.length;
        for (int i = 0; i < len; i++) {
            if (selection[i] == true) {
                count++;
            }
        }
        return count;
    }


    /**
     * Rebuilds results, class groups and averages from allResults. Each result takes its student
     * from studentMap when present, is counted into its class group, gets its allResults index as
     * id and is added to results. A result without a student, or whose student has no class key,
     * is left out of results. The class list then feeds the action bar navigation, and the saved
     * sort order is applied.
     */
    public void refreshList() {
        results = new ArrayList<>();
        classGroups = new ArrayList<>();
        classAverages = new HashMap<>();
        double fullTotPoints = 0;
        // Group 0 is the all-classes entry; onNavigationItemSelected treats position 0 as no
        // filter.
        classGroups.add(new SchoolClass("0", getString(R.string.all_classes), ""));//All classes

        for (Result i : allResults) {
            if (i.student == null) continue;
            Student m = studentMap.get(i.student.key);
            if (m != null) i.student = m;
            float point = i.getPoint();
            if (point != 0)
                fullTotPoints += point;
            boolean found = false;
            for (SchoolClass s : classGroups) {
                if (i.student != null && !TextUtils.isEmpty(i.student.classkey) && i.student.classkey.equals(s.key)) {
                    s.totPoint += i.getPoint();
                    s.stuCount++;
                    found = true;
                }

            }
            // A class seen for the first time starts a group with this result's point and a count
            // of 1.
            if (!found) {
                if (i.student == null || TextUtils.isEmpty(i.student.classkey))
                    continue;
                SchoolClass z = new SchoolClass(i.student.classkey, i.student.className, "");
                z.totPoint = i.getPoint();
                z.stuCount = 1;
                classGroups.add(z);
            }
            // Ids are set before sortResults reorders allResults, so later lookups go by id, not
            // by index.
            i.id = allResults.indexOf(i);
            results.add(i);
        }
        // The divisor counts every entry of allResults, including those left out above. Example:
        // points 80, 60 and 0 over three results give 140 / 3, about 46.67.
        averageScore = fullTotPoints / allResults.size();

        for (SchoolClass i : classGroups) {
            System.out.println(i);
            // Group 0 counts only students whose class key is "0", so it usually takes the overall
            // average.
            if (i.stuCount != 0) i.avg = i.totPoint / i.stuCount;
            else i.avg = averageScore;
            classAverages.put(i.key, i.avg);
            System.out.println("sube.key" + i + ": " + i.key);
        }

        Context themedContext = host.getSupportActionBar().getThemedContext();
        ArrayAdapter mSpinnerAdapter = new ArrayAdapter(themedContext, android.R.layout.simple_spinner_dropdown_item, classGroups);
        host.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        host.getSupportActionBar().setListNavigationCallbacks(mSpinnerAdapter, this);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null && exam != null) {
            ab.setTitle(exam.name);
            ab.setSubtitle(getString(R.string.results));
        }
        sortResults(prefs.getString("sonucsirala", "puan"));

        refreshAdapter();
    }

    /**
     * Builds a new adapter from results each time; exceptions thrown here are caught and ignored.
     */
    public void refreshAdapter() {
        try {
            if (viewMode == 0) {
                if (!keepSelection) {
                    selectionSize = results.size();
                    selection = new boolean[selectionSize];
                }
                stateView.setViewState(results.size() != 0 ? MultiStateView.VIEW_STATE_CONTENT : MultiStateView.VIEW_STATE_EMPTY);
            adapter = new ResultAdapter(getActivity(), this, results, school);
            recyclerView.setAdapter(adapter);
            keepSelection = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finds the result with the given id, sets its status and saves it. SendSmsTask passes 1 when
     * a message is sent, 2 when it is delivered, and 3 when sending fails or delivery is
     * cancelled.
     */
    public void updateSmsStatus(int position, int sendStatus) {
        System.out.println("position: " + position);
        System.out.println("durum: " + sendStatus);
        if (position < 0) return;
        int i = 0;
        for (Result x : allResults) {
            if (x.id == position) {
                allResults.get(i).smsStatus = sendStatus;
                database.setExamResultSmsStatus(allResults.get(i), sendStatus);
                refreshAdapter();
                break;
            }
            i++;
        }
    }

    /**
     * Reference number of the row last opened in showSmsEditDialog, read when its report button is
     * pressed.
     */
    int lastRefNo;

    /**
     * Shows the message built from the template for one row. A row with refNo above 0 gets a
     * report button. It sends a report request through sendSms with the stored account when both
     * name and password are stored; otherwise it asks for them first. Saving keeps the edited text
     * on the result and marks it changed, but only when the text has more than one non-space
     * character.
     */
    public void showSmsEditDialog(final int position) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle(results.get(position).student.mobile);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText edittext = new EditText(getActivity());
        String sablon = prefs.getString("sonucsmssablon", getString(R.string.sms_template));
        System.out.println("goster.get(position).classKey):" + results.get(position).classKey);
        String text = results.get(position).getMesajmetin(sablon, averageScore, classAverages.get(results.get(position).student.classkey), getString(R.string.missing));

        edittext.setText(text);

        layout.addView(edittext);
        builder.setView(layout);
        if (results.get(position).refNo > 0) {
            lastRefNo = results.get(position).refNo;
            builder.setNegativeButton(R.string.sms_report, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String sAccount = prefs.getString("smsAccount", "");
                    String sPass = prefs.getString("smsPass", "");
                    String sBaslik = prefs.getString("smsBaslik", "");
                    if (TextUtils.isEmpty(sAccount) || TextUtils.isEmpty(sPass))
                        showSmsCredentialsDialog(lastRefNo);
                    else
                        sendSms(sAccount, sPass, sBaslik, lastRefNo);
                }
            });
        } else {
            builder.setNegativeButton(getString(R.string.cancel), null);

        }
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (edittext.getText().toString().trim().length() > 1) {
                    String result = edittext.getText().toString();
                    results.get(position).smstext = result;
                    results.get(position).smsChanged = true;
                    refreshAdapter();
                }
            }
        });

        builder.show();
    }

    /**
     * Edits a student's mobile. The trimmed value goes to every result of that student in
     * allResults, then is saved for the student and for this result.
     */
    public void showMobileEditDialog(final int position) {
        String mobile = results.get(position).student.mobile;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle(results.get(position).student.name);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(getActivity());
        input.setText(mobile);
        input.setHint(getString(R.string.mobile));
        input.requestFocus(0);
        layout.addView(input);
        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            String cellphone = input.getText().toString().trim();
            dialog.cancel();
            results.get(position).student.mobile = cellphone;
            for(Result x:allResults)
            {
                if(x.student.key.equals(results.get(position).student.key))
                {
                    x.student.mobile = cellphone;
                }
            }
            database.saveStudentMobile(results.get(position).student);
            database.setExamMobile(results.get(position), cellphone);
            refreshAdapter();
        }
        });
        builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Handles results of this exam and of its first sub-exam. For this exam, allResults is
     * rebuilt; then the sub-exam's results are fetched when a question map exists for it, or else
     * the list is refreshed. For the sub-exam, each result's answers are reordered to this exam's
     * question order and the result is appended.
     */
    @Override
    public void onResult(String examKey, DataSnapshot dataSnapshot) {
        if (!isAdded())
            return;

        if (examKey.equals(exam.key)) {
            allResults = new ArrayList<>();
            for (DataSnapshot i : dataSnapshot.getChildren()) {
                Result item = i.getValue(Result.class);
                // A result without studentKey takes the key of its snapshot node, and its student
                // comes from studentMap.
                if (TextUtils.isEmpty(item.studentKey))
                    item.studentKey = i.getKey();
                if (item.student == null)
                    item.student = studentMap.get(item.studentKey);

                if (item.student == null || TextUtils.isEmpty(item.getKey())) // skip results without a student
                    continue;
                // Compact answers in a are expanded into QuestionAnswer entries numbered from 0 in
                // stored order.
                if (item.answers == null && item.a != null) {
                    item.answers = new ArrayList<>();
                    for (ScoredAnswer x : item.a)
                        item.answers.add(new QuestionAnswer("", item.answers.size(), x.getMarked(), x.getResult(), x.p));

                    List<ExamQuestion> goster;
                    goster = new ArrayList<>(questions);
                    if (!item.examKey.equals(exam.key) && exam.subExams != null && exam.subExams.size() > 0 && exam.subExams.get(0).equals(item.examKey) && exam.qMap != null && exam.qMap.get(item.examKey) != null) {
                        List<ExamQuestion> goster2 = new ArrayList<>();
                        HashMap<String, Integer> map = exam.qMap.get(item.examKey);
                        for (int j = 0; j < questions.size(); j++) {
                            for (int k = 0; k < questions.size(); k++) {
                                if (map.get("q" + (j + 1)) != null && k == map.get("q" + (j + 1)) - 1)
                                    goster2.add(questions.get(k));
                            }
                        }
                        // The answers follow the reordered questions, as in mExamsFragment.
                        List<QuestionAnswer> answers2 = new ArrayList<>();
                        for (ExamQuestion q : goster2)
                            answers2.add(item.answerByNo(q.no));
                        item.answers = answers2;
                    }
                }
                if (!allResults.contains(item))
                    allResults.add(item);
            }

            if (exam.subExams != null && exam.subExams.size() > 0 && exam.qMap.get(exam.subExams.get(0)) != null)
                database.fetchExamResults(this, exam.subExams.get(0));
            else {
                refreshList();
                stopRefresh();

            }
        } else {
            // Results of the merged exam: answers are reordered by the question map
            for (DataSnapshot i : dataSnapshot.getChildren()) {
                Result item = i.getValue(Result.class);
                if (TextUtils.isEmpty(item.studentKey))
                    item.studentKey = i.getKey();
                if (item.student == null)
                    item.student = studentMap.get(item.studentKey);
                if (item.student == null || TextUtils.isEmpty(item.getKey())) // skip results without a student
                    continue;
                if (item.answers == null && item.a != null) {
                    item.answers = new ArrayList<>();
                    for (ScoredAnswer x : item.a)
                        item.answers.add(new QuestionAnswer("", item.answers.size(), x.getMarked(), x.getResult(), x.p));

                    List<ExamQuestion> goster;
                    goster = new ArrayList<>(questions);
                    if (!item.examKey.equals(exam.key) && exam.subExams != null && exam.subExams.size() > 0 && exam.subExams.get(0).equals(item.examKey) && exam.qMap != null && exam.qMap.get(item.examKey) != null) {
                        List<ExamQuestion> goster2 = new ArrayList<>();
                        HashMap<String, Integer> map = exam.qMap.get(item.examKey);
                        for (int j = 0; j < questions.size(); j++) {
                            for (int k = 0; k < questions.size(); k++) {
                                if (map.get("q" + (j + 1)) != null && k == map.get("q" + (j + 1)) - 1)
                                    goster2.add(questions.get(k));
                            }
                        }
                    }
                }


                List<QuestionAnswer> sortedAnswers = new ArrayList<>();
                // Position j takes the merged exam's answer to question qMap["q"+(j+1)]. Example:
                // with q1=3 and q2=1, the answers become [answer 3, answer 1]. The first question
                // without a match ends the reordering with a toast, so the positions after it stay
                // empty.
                for (int j = 0; j < exam.qcount; j++) {
                    Integer subNo = exam.qMap.get(exam.subExams.get(0)).get("q"+(j + 1));
                    if (subNo == null){
                        Toast.makeText(host, getString(R.string.no_match) + " " + getString(R.string.q_no) + ": " + (j + 1), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    QuestionAnswer m = item.answerByNo(subNo);
                    if (j <= sortedAnswers.size()) {
                        sortedAnswers.add(j, m);
                    }
                }
                item.answers = sortedAnswers;

                // Stars are stripped first, so a name already marked by an earlier load keeps a
                // single star.
                if (item.student != null && !TextUtils.isEmpty(item.student.name))
                    item.student.name = "*" + item.student.name.replace("*", "");
                if (!allResults.contains(item))
                    allResults.add(item);
            }

            refreshList();
            stopRefresh();
        }
    }

    /**
     * Shows the student's photo in view state 4. The signature uses lastModified, so a newer photo
     * replaces the cached one.
     */
    @Override
    public boolean onResultClick(int pos) {
        stateView.setViewState(4);
        StorageReference storageRoot = FirebaseStorage.getInstance()
                .getReferenceFromUrl("gs://storage-bucket.example");
        ImageView img = (ImageView) stateView.getView(4).findViewById(R.id.img);
        View btnClose = stateView.getView(4).findViewById(R.id.btnClose);
        StorageReference photo = storageRoot.child("images/students-school").child(school.key)
                .child("" + results.get(pos).student.schoolid);
        GlideApi.with(getActivity()).load(photo).placeholder(R.drawable.v_vesika)
                .signature(new com.bumptech.glide.signature.ObjectKey("" + results.get(pos).student.lastModified)).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .error(R.drawable.v_vesikahata).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(img);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
            }
        });
        return true;
    }

    boolean isMerged;
    /**
     * Adds an empty placeholder result for each school student whose class appears in classGroups
     * but who has no result yet, then refreshes the list.
     */
    private void loadMissingStudents() {
        database.listenSchoolStudents(school.key, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<Student> goster = new ArrayList<>();
                for (DataSnapshot i : dataSnapshot.getChildren()) {
                    Student item = i.getValue(Student.class);

                    // Membership is decided by SchoolClass equality against an object built from
                    // the student's class key and name.
                    SchoolClass s = new SchoolClass(item.classkey, item.className, "");
                    boolean found = false;
                    if (classGroups.contains(s)) {
                        found = true;
                        for (Result r : allResults) {
                            if (r.student.key.equals(item.key))
                                found = false;
                        }
                    }
                    if (found && !goster.contains(item)) {
                        goster.add(item);
                        Result r = new Result("", exam.key, exam.name, item, new ArrayList<QuestionAnswer>(), -1, exam.lessonkey, exam.lessonName);
                        allResults.add(r);
                    }
                }
                refreshList();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * A missing or short mobile (fewer than 3 characters) asks for a number first; otherwise the
     * message editor opens.
     */
    @Override
    public boolean onItemSelect(int pos) {
        if (results.get(pos).student.mobile == null || results.get(pos).student.mobile.length() < 3) {
            showMobileEditDialog(pos);
        } else
            showSmsEditDialog(pos);
        return false;
    }

    /**
     * Filters results to the chosen class group, matching both its key and its name; position 0
     * takes every entry of allResults.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        navIndex = itemPosition;
        results.clear();
        for (Result i : allResults) {
            if (itemPosition == 0)
                results.add(i);
            else if (i.student.classkey.equals(classGroups.get(itemPosition).key) && i.student.className.equals(classGroups.get(itemPosition).name)) {
                results.add(i);
            }
        }
        refreshAdapter();
        return true;
    }

    int navIndex = 0;

    /**
     * Sorts both results and allResults and saves the order, which refreshList reapplies. "ad"
     * sorts by name with the locale's collator, "okulno" by school id ascending, "puan" by point
     * descending, and any other value by upper-cased class key.
     */
    public void sortResults(final String order) {
        {
            Bundle b=new Bundle();
            b.putString("sirala",order);
            MainActivity.analytics.logEvent("sort_result", b);
        }
        prefsEditor.putString("sonucsirala", order);
        prefsEditor.commit();
        try {
            Collections.sort(results, new Comparator<Result>() {
                @Override
                public int compare(Result sp1, Result sp2) {
                    if (order.equals("ad")) {
                        Collator collator = Collator.getInstance(Locale.getDefault());
                        return collator.compare(sp1.student.name, sp2.student.name);
                    } else if (order.equals("okulno"))
                        return Integer.compare(sp1.student.schoolid, sp2.student.schoolid);
                    else if (order.equals("puan"))
                        return Float.compare(sp2.getPoint(), sp1.getPoint());
                    else
                        return sp1.classKey.toUpperCase(Locale.getDefault()).compareTo(sp2.classKey.toUpperCase(Locale.getDefault()));
                }
            });

            Collections.sort(allResults, new Comparator<Result>() {
                @Override
                public int compare(Result sp1, Result sp2) {
                    if (order.equals("ad")) {
                        Collator collator = Collator.getInstance(Locale.getDefault());
                        return collator.compare(sp1.student.name, sp2.student.name);
                    } else if (order.equals("okulno"))
                        return Integer.compare(sp1.student.schoolid, sp2.student.schoolid);
                    else if (order.equals("puan"))
                        return Float.compare(sp2.getPoint(), sp1.getPoint());
                    else
                        return sp1.classKey.toUpperCase(Locale.getDefault()).compareTo(sp2.classKey.toUpperCase(Locale.getDefault()));
                }
            });
        } catch (Exception e) {
            // A failure shows a message, and the adapter is still refreshed below.
            Toast.makeText(getActivity(), "Sıralama Yapılamadı", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        refreshAdapter();
    }

    /**
     * Set by MergeOkClickListener and read by the confirm listeners when they apply the merge.
     */
    ExamForm selectedExam;
    HashMap<String, Integer> questionMap;
    /**
     * Links this exam and the chosen one both ways and saves each. This exam gets the chosen key
     * at the front of subExams, with aSubMap stored under it in qMap; the chosen exam gets this
     * key and the inverse map. Then this exam's results are fetched again, which runs onResult and
     * its sub-exam step.
     */
    final void applyMerge(ExamForm selectedMergedExam, HashMap<String, Integer> aSubMap) {
        if (exam.subExams == null)
            exam.subExams = new ArrayList<>();
        if (!exam.subExams.contains(selectedMergedExam.key)) {
            // The key goes to the front because loading and the merge dialog read only
            // subExams.get(0).
            exam.subExams.add(0, selectedMergedExam.key);
        }

        if (exam.qMap == null)
            exam.qMap = new HashMap<>();
        exam.qMap.put(selectedMergedExam.key, aSubMap);

        database.syncExamResults(teacher.user, exam);
        if(selectedMergedExam.subExams==null)
            selectedMergedExam.subExams = new ArrayList<>();
        if(!selectedMergedExam.subExams.contains(exam.key))
        {
            selectedMergedExam.subExams.add(0,exam.key);
        }

        if(selectedMergedExam.qMap==null)
            selectedMergedExam.qMap = new HashMap<>();

        // Inverse mapping for the merged exam
        HashMap<String, Integer> subExamMap = new HashMap<>();
        // Example: {q1=3, q2=1} inverts to {q3=1, q1=2}. Unmatched questions all map to 0 and
        // share the key q0, so only one of them survives.
        for (String x : aSubMap.keySet()) {
            subExamMap.put("q"+String.valueOf(aSubMap.get(x)), Integer.valueOf(x.replace("q","")));
        }
        selectedMergedExam.qMap.put(exam.key, subExamMap);

        database.syncExamResults(teacher.user, selectedMergedExam);
        Bundle b=new Bundle();
        b.putInt("exam_qcount",exam.qcount);
        b.putInt("subExam_qcount",selectedMergedExam.qcount);
        MainActivity.analytics.logEvent("merge_exams", b);
        database.fetchExamResults(this, exam.key);
    }

    /**
     * True when the active network reports connected; otherwise false, with a toast when showError
     * is set.
     */
    public boolean isNetworkAvailable(boolean showError) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) return true;
        if (showError)
            Toast.makeText(getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        return false;
    }
}
