/*
 * Shows a school's behaviour records in a list filtered by class and lesson plus either a date or
 * a single student, and sends SMS messages about ticked records. Choosing a class loads its
 * students into studentMap. The student spinner then asks recordRepository for the teacher's
 * records on selectedIsoDate (position 0) or for one student's records, and onResult stores the
 * answer in allRecords. refreshList turns allRecords into visibleRecords, which the adapter,
 * selectedFlags, sortRecords and every dialog index by position. Ticked rows open an action mode
 * that edits, deletes or sends them, either from the phone through the inner SmsSendTask and its
 * receivers or as a batch through an account kept in SharedPreferences.
 */
package app.behaviours;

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
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.kennyc.view.MultiStateView;
import com.sysalio.okuloskopsms.MainActivity;
import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.BehaviourMessage;
import com.sysalio.okuloskopsms.models.firebase.Lesson;
import com.sysalio.okuloskopsms.models.firebase.School;
import com.sysalio.okuloskopsms.models.firebase.SchoolClass;
import com.sysalio.okuloskopsms.models.firebase.SmsAccount;
import com.sysalio.okuloskopsms.models.firebase.Student;
import com.sysalio.okuloskopsms.models.firebase.Teacher;
import app.data.FirebaseHelper;
import adapters.RecordAdapter;
import app.sms.RecordBatch;
import clock.DateUtils;
import datetime.DateInfo;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import tasks.SmsReportTask;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the row listener for RecordAdapter, the date picker's callback, the multi-state view's
 * listener and the records callback of FirebaseHelper, so all of these call back into this one
 * fragment.
 */
public class RecordsFragment extends Fragment implements RecordAdapter.RecordViewHolder.RecordListener, CalendarDatePickerDialogFragment.OnDateSetListener, MultiStateView.StateListener, FirebaseHelper.ResultCallback {

    /**
     * Only the value 0 is ever tested, and the list-building branches in filterRecords and
     * refreshList run only while it is 0.
     */
    int viewMode = 0;
    /**
     * Requested together by sendSms under request code 1001, the same code its retry annotation
     * listens for.
     */
    private static String[] SMS_PERMISSIONS = {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE};
    private static String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    //region section members
    School school;
    Teacher user;
    /**
     * Set by the constructor and by the student spinner. When not null it picks the class and
     * student to preselect and the student that the add buttons open.
     */
    Student selectedStudent;

    Spinner classSpinner;
    Spinner lessonSpinner;
    Spinner studentSpinner;
    /**
     * Shows selectedDate in all-students mode and the average percentage from onResult in
     * single-student mode. Clicks open the date picker only in the first mode.
     */
    TextView dateView;
    /**
     * Today with a zero-based month, the form the date picker uses, so onDateSet can compare
     * against it and reject later dates.
     */
    MonthAdapter.CalendarDay today;
    /**
     * Reference number of the row whose SMS dialog was opened last, read later by that dialog's
     * report button listener.
     */
    int pendingRefNo;
    FloatingActionButton addButton;
    RecyclerView recyclerView;
    MultiStateView multiStateView;
    RecordAdapter recordAdapter;
    // The phone send's SMS_SENT and SMS_DELIVERED receivers, kept so that the next send and
    // onDestroy unregister them.
    BroadcastReceiver sentReceiver, deliveredReceiver;

    /**
     * One editor is shared by every write. putString calls stay buffered until a commit on it,
     * such as the one in sortRecords.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * The support ActionMode while rows are ticked, stored as Object and cast at each use; null
     * when no mode is open.
     */
    protected Object actionMode;
    public int selectedPosition = -1;


    /**
     * Positions in classes and lessons match the positions of classSpinner and lessonSpinner,
     * which matchesFilter and the spinner listeners rely on.
     */
    List<SchoolClass> classes = new ArrayList<>();
    List<Lesson> lessons = new ArrayList<>(); // ders listesi
    FirebaseHelper recordRepository;
    /**
     * Maps a student key to its Student for every class loaded so far. Entries are added but never
     * removed, and onResult and filterRecords attach these objects to records.
     */
    HashMap<String, Student> studentMap = new HashMap<>();

    /**
     * One flag per row of visibleRecords, at the same position. refreshList and filterRecords
     * allocate a new all-false array each time unless allSelected is set.
     */
    private boolean[] selectedFlags;
    private boolean allSelected = false;
    private int selectedListSize;

    /**
     * allRecords holds what the last query returned. visibleRecords is the filtered list the
     * adapter shows and every position-based method reads.
     */
    List<BehaviourMessage> allRecords = new ArrayList<>();
    List<BehaviourMessage> visibleRecords = new ArrayList<>();
    List<Student> students = new ArrayList<>();
    /**
     * The chosen day is kept twice: as day/month/year for display and the picker, and as
     * year-month-day for getTeacherRecords. Both forms pad day and month to two digits.
     */
    private String selectedDate;
    private String selectedIsoDate;
    boolean initialized;

    public RecordsFragment() {

    }

    /**
     * school may be null, in which case onActivityCreated sets up the date and stops before any
     * loading.
     */
    public RecordsFragment(School school, Teacher user, Student selectedStudent) {
        this.school = school;
        this.user = user;
        this.selectedStudent = selectedStudent;
    }

    /**
     * Keeps a record only when its class key and lesson key both equal the keys at the spinners'
     * current positions. If the teacher has no lessons for this school, lessons stays empty and
     * every record is rejected, so the all-students view stays empty.
     */
    public boolean matchesFilter(BehaviourMessage record) {
        if (lessons == null || lessons.isEmpty()) return false;
        if (classes == null) return false;
        if (TextUtils.isEmpty(record.getClassKey())) return false;
        if (TextUtils.isEmpty(record.getLessonKey())) return false;

        if (!record.getClassKey().equals(classes.get(classSpinner.getSelectedItemPosition()).key)) return false;
        if (!record.getLessonKey().equals(lessons.get(lessonSpinner.getSelectedItemPosition()).key)) return false;


        // Debug output comparing the matched record's keys with the selected ones.
        System.out.println(record.getStudentName() + "-" + record.getClassKey() + "=" + classes.get(classSpinner.getSelectedItemPosition()).key);
        System.out.println(record.getStudentName() + "-" + record.getLessonKey() + "=" + lessons.get(lessonSpinner.getSelectedItemPosition()).key);

        return true;
    }





    /**
     * Rebuilds allRecords without the records whose id is in recordIds, and renumbers the
     * survivors to their new positions. With ids 0 to 3 and recordIds [1], records 0, 2 and 3
     * remain and get ids 0, 1 and 2, so afterwards each id equals its record's position.
     */
    private void removeRecords(List<Integer> recordIds) {
        List<BehaviourMessage> newList = new ArrayList<>();
        for (BehaviourMessage record : allRecords) {
            boolean add = true;
            for (int id : recordIds) {
                if (record.getId() == id) {
                    add = false;
                }
            }
            if (add) {
                newList.add(newList.size(), record);
                newList.get(newList.size()-1).setId(newList.size()-1);
            }
        }

        allRecords = new ArrayList<>();
        for (BehaviourMessage m : newList) {
            allRecords.add(m);
        }
    }

    /**
     * Only ticked rows whose teacher key equals the signed-in user's are deleted, both in the
     * repository and locally by id. Ticked rows of other teachers stay. refreshList then rebuilds
     * the list and the selection.
     */
    private void deleteSelected() {
        List<Integer> idsToRemove = new ArrayList<>();
        for (int i = 0; i < visibleRecords.size(); i++)
            if (visibleRecords.get(i).getTeacherKey().equals(user.user) && this.selectedFlags[i]) {
                recordRepository.deleteBehaviourRecord(visibleRecords.get(i));
                idsToRemove.add(visibleRecords.get(i).getId());
            }

        removeRecords(idsToRemove);
        refreshList();
    }

    /**
     * Asks for account name, password and header, prefilled from preferences, and shows the stored
     * kalanSMS count below them. OK saves all three and calls sendBulkSms with mesajId: 0 sends
     * the ticked rows, a positive value sends the rows with that reference number.
     */
    private void showSmsCredentialsDialog(int mesajId) {
        String username = prefs.getString("smsAccount", "");
        String password = prefs.getString("smsPass", "");
        String baslik = prefs.getString("smsBaslik", "");
        int smsLimit = prefs.getInt("kalanSMS", 0);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText etxtUsername;
        final EditText etxtPassword;
        final EditText etxtBaslik;

        final TextView txtLimit;

        etxtUsername = new EditText(getActivity());
        etxtPassword = new EditText(getActivity());
        // Masks the typed password.
        etxtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etxtBaslik = new EditText(getActivity());
        txtLimit = new TextView(getActivity());

        txtLimit.setText("" + smsLimit);

        etxtUsername.setHint(R.string.username);
        etxtPassword.setHint(getString(R.string.password));
        etxtBaslik.setHint(getString(R.string.title));

        etxtUsername.setText(username);
        etxtPassword.setText(password);
        etxtBaslik.setText(baslik);

        layout.addView(etxtUsername);
        layout.addView(etxtPassword);
        layout.addView(etxtBaslik);
        layout.addView(txtLimit);

        alert.setView(layout);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {



            public void onClick(DialogInterface dialog, int whichButton) {
                String aktifUser = etxtUsername.getText().toString();
                String aktifPass = etxtPassword.getText().toString();
                String aktifOrj = etxtBaslik.getText().toString();

                prefsEditor.putString("smsAccount", aktifUser);
                prefsEditor.putString("smsPass", aktifPass);
                prefsEditor.putString("smsBaslik", aktifOrj);

                // commit writes synchronously, so the values are stored before sending starts.
                prefsEditor.commit();

                SmsAccount aktifAccount = new SmsAccount();
                aktifAccount.name = aktifUser;
                aktifAccount.pass = aktifPass;
                aktifAccount.originator = aktifOrj;

                sendBulkSms(aktifUser, aktifPass, aktifOrj, mesajId);

                dialog.dismiss();
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                return;
            }
        });
        alert.create().show();
    }

    /**
     * Builds one map per valid phone number for the chosen records, each holding tel, msg,
     * recordKey, date and studentKey. If the network is up, it hands them as a RecordBatch to a
     * background task. Each message text comes from the record's getMesajmetin, using the template
     * stored under kayitsmssablon or the default string resource.
     */
    private void sendBulkSms(String username, String password, String baslik, int mesajId) {
        ArrayList<HashMap<String, String>> sendThis = new ArrayList<>();
        String defaultemplate = getString(R.string.beh_sms_template);
        String template = prefs.getString("kayitsmssablon", defaultemplate);

        // The stored credentials are used only when all three values are empty. A partly filled
        // set is passed on as given.
        if (TextUtils.isEmpty(username) && TextUtils.isEmpty(password) && TextUtils.isEmpty(baslik)) {
            username = prefs.getString("smsAccount", "");
            password = prefs.getString("smsPass", "");
            baslik = prefs.getString("smsBaslik", "");
        }

        // with a reference number the records carrying it are taken, otherwise the selected ones
        for (int i = 0; mesajId > 0 && i < visibleRecords.size() || i < selectedFlags.length; i++)
            if (mesajId > 0 ? visibleRecords.get(i).refNo == mesajId : selectedFlags[i])
                try {


                    String adres = visibleRecords.get(i).ogrenci.mobile;
                    // Clears the record's selected state before its message is built.
                    visibleRecords.get(i).setSelected(false);
                    String mesajMetni = visibleRecords.get(i).getMesajmetin(template);
                    // Numbers and texts shorter than three characters are skipped without notice.
                    // A comma at position 0 counts as no comma, so such a string is tested whole
                    // against Patterns.PHONE.
                    if (adres != null && adres.length() >= 3) if (mesajMetni != null && mesajMetni.length() >= 3)
                        if (adres.indexOf(",") <= 0) {
                            if (Patterns.PHONE.matcher(adres).matches()) {
                                HashMap<String, String> mapItem = new HashMap<String, String>();
                                mapItem.put("tel", adres);
                                mapItem.put("msg", mesajMetni);
                                mapItem.put("recordKey", visibleRecords.get(i).getKey());
                                mapItem.put("date", visibleRecords.get(i).getDate());
                                mapItem.put("studentKey", visibleRecords.get(i).ogrenci.key);
                                sendThis.add(mapItem);
                            }
                        } else {
                            // Each comma-separated part becomes its own entry with the same text
                            // and record key, so a record holding two numbers yields two entries.
                            // Parts that fail Patterns.PHONE are dropped.
                            for (String oneaddress : adres.split(","))
                                if (Patterns.PHONE.matcher(oneaddress).matches()) {
                                    HashMap<String, String> mapItem = new HashMap<String, String>();
                                    mapItem.put("tel", oneaddress);
                                    mapItem.put("msg", mesajMetni);
                                    mapItem.put("recordKey", visibleRecords.get(i).getKey());
                                    mapItem.put("date", visibleRecords.get(i).getDate());
                                    mapItem.put("studentKey", visibleRecords.get(i).ogrenci.key);
                                    sendThis.add(mapItem);
                                }

                        }
                } catch (Exception e) {
                    // A failure on one record, such as a missing student, skips only that record,
                    // and the loop goes on.
                    e.printStackTrace();
                }


        RecordBatch batch = new RecordBatch(2, baslik, username, password, sendThis);
        // When offline, nothing is sent and a toast says so. The list is still refreshed below.
        if (isNetworkAvailable(true)) {
            // A positive mesajId means one reference number and goes through SmsReportTask with
            // refNo set. Otherwise the whole batch goes to tasks.SmsSendTask.
            if (mesajId > 0) {
                batch.refNo = mesajId;
                new SmsReportTask(this.getActivity(), recordRepository, batch, user.user).execute();
            } else
                new tasks.SmsSendTask(this.getActivity(), recordRepository, batch, user.user).execute();
        }

        // Runs as soon as the task has been started, so it ends the action mode and rebuilds the
        // flags.
        refreshList();

    }

    /**
     * Returns true only when an active network exists and reports itself connected. Otherwise it
     * returns false and, if showMsg is set, shows a short toast.
     */
    public boolean isNetworkAvailable(boolean showMsg) {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null)
            if (info.isConnected()) return true;

        if (showMsg) Toast.makeText(getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Edits the SMS template stored under kayitsmssablon, with a live preview that replaces each
     * placeholder with a sample value. Only the preview is computed here; the saved template is
     * applied later through getMesajmetin.
     */
    private void showSmsTemplateDialog() {

        String defaultemplate = getString(R.string.beh_sms_template);
        String template = prefs.getString("kayitsmssablon", defaultemplate);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText etxtTemplate;
        etxtTemplate = new EditText(getActivity());
        final TextView hintText = new TextView(getActivity());
        final TextView previewText = new TextView(getActivity());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(260, 70);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        etxtTemplate.setHint(getString(R.string.beh_sms_template));

        etxtTemplate.setText(template);

        hintText.setText(R.string.beh_sms_template);

        // #s1 and #t1 are replaced before #s2 and #t2. Each replace works on literal text, not on
        // a pattern.
        previewText.setText(template
                .replace("#a", getString(R.string.sample_student_name))
                .replace("#s1", "8A")
                .replace("#s2", getString(R.string.sample_class_name))
                .replace("#d", getString(R.string.sample_lesson_name))
                .replace("#b", getString(R.string.description))
                .replace("#i", getString(R.string.sample_behaviour))
                .replace("#p", "1")
                .replace("#t1", new BehaviourMessage().HumanFriendlyDate(true))
                .replace("#t2", new BehaviourMessage().HumanFriendlyDate(false))
                .replace("#w", "PASSWD"));

        // Rebuilds the preview from the whole text on every change, with the same substitutions as
        // the first preview.
        etxtTemplate.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String newTemplate = s.toString();

                newTemplate = newTemplate
                        .replace("#a", getString(R.string.sample_student_name))
                        .replace("#s1", "8A")
                        .replace("#s2", getString(R.string.sample_class_name))
                        .replace("#d", getString(R.string.sample_lesson_name))
                        .replace("#b", getString(R.string.description))
                        .replace("#i", getString(R.string.sample_behaviour))
                        .replace("#p", "1")
                        .replace("#t1", new BehaviourMessage().HumanFriendlyDate(true))
                        .replace("#t2", new BehaviourMessage().HumanFriendlyDate(false))
                        .replace("#w", "PASSWD");
                previewText.setText(newTemplate);

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        layout.addView(hintText);
        layout.addView(etxtTemplate);
        layout.addView(previewText);

        alert.setView(layout);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String newTemplate = etxtTemplate.getText().toString();

                // Saved exactly as typed, even when empty. Cancel leaves the stored template
                // unchanged.
                prefsEditor.putString("kayitsmssablon", newTemplate);

                prefsEditor.commit();
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                return;
            }
        });
        alert.create().show();
    }

    /**
     * Maps percent between minPoints and maxPoints onto a hue from 0 (red) to 120 (green), at full
     * saturation and value 0.7. The steps reduce to 120 × (percent − minPoints) / range. With 60,
     * 100 and 20: covered is 40, range 80, notCover 40, p 60, and the hue is 60.
     */
    private int colorForPercent(float percent, float maxPoints, float minPoints) {
        float[] hsv = new float[3];
        float covered = percent - minPoints;
        float range = maxPoints - minPoints;
        float notCover = range - covered;
        float p = notCover * 120f / range;
        float colorHueValue = 120f - p;
        hsv[0] = colorHueValue;
        hsv[1] = 1f;
        hsv[2] = .7f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Divides the sum of getPuan over records with getTur 1 by the sum of absolute getPuan over
     * all records, times 100. Records with 6 (getTur 1) and −2 give 6 / 8 × 100 = 75. An empty
     * list returns 0.
     */
    private float averagePercent(List<BehaviourMessage> recordList) {
        float totalAllPoints = 0, totalPositivePoints = 0;
        for (BehaviourMessage r : recordList) {
            totalAllPoints += Math.abs(r.getPuan());
            if (r.getTur() == 1) totalPositivePoints += r.getPuan();
        }
        if (recordList.size() > 0) {
            return (totalPositivePoints / totalAllPoints) * 100;
        }
        return 0;
    }

    /**
     * Starts the inner SmsSendTask, which sends the ticked rows from the phone.
     */
    private void startSmsSending() {
        new SmsSendTask(this.getActivity()).execute();
    }

    /**
     * Sends one message at a time. All parts of a message go out in one call, and the next message
     * starts only after the sent receiver has seen every part succeed or one part fail. Progress
     * appears in a dialog that is swapped for a delivery dialog once the queue is used up.
     */
    class SmsSendTask extends AsyncTask<String, String, String> {


        private ProgressDialog pDialog;
        /**
         * Broadcast actions used as the receivers' filters. They must equal the literal actions
         * sendSms puts in its PendingIntents.
         */
        String smsSent = "SMS_SENT";
        String smsDelivered = "SMS_DELIVERED";
        /**
         * Queue of maps holding id, adres and mesaj. id is the record's id, which the receivers
         * pass to updateSmsStatus.
         */
        ArrayList<HashMap<String, String>> mesajlar;
        /**
         * sentIndex is the queue position being sent. partCount and sentCount are the parts of
         * that message and how many of them have reported success. deliveredCount counts delivery
         * reports across all messages.
         */
        private int sentIndex;
        private int deliveredCount;
        private int sentCount;
        private int partCount;
        /**
         * Set by the dialog's cancel button and checked in sendNext, so the message in flight
         * still finishes but no later one starts.
         */
        boolean cancelled = false;
        private Context context;

        public SmsSendTask(Context activityContext) {
            this.context = activityContext;
        }

        /**
         * Registers the sent and delivered receivers on the activity and stores them in the
         * fragment's fields, where onDestroy unregisters them.
         */
        private void registerReceivers() {
            // An earlier send's receivers go first, so they do not react to this send's reports.
            if (sentReceiver != null) {
                RecordsFragment.this.getActivity().unregisterReceiver(sentReceiver);
                RecordsFragment.this.getActivity().unregisterReceiver(deliveredReceiver);
            }
            RecordsFragment.this.getActivity().registerReceiver(sentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The record id that sendSms put into the intent. It is -1 when missing, and
                    // updateSmsStatus ignores that value.
                    int mesajId = intent.getIntExtra("mesajid", -1);

                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            // the next message goes out once every part of this one is sent
                            sentCount++;
                            // With a three-part message, the third successful report moves
                            // sentIndex on and marks the record with status 1.
                            if (sentCount == partCount) {
                                sentIndex++;
                                updateSmsStatus(mesajId, 1);
                                refreshList();
                                sendNext();
                            }
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:

                            // One failed part ends this message at once: the record gets status 3
                            // and the queue moves on.
                            sentIndex++;
                            updateSmsStatus(mesajId, 3);
                            refreshList();
                            sendNext();
                            break;
                        default:
                            break;
                    }
                }
            }, new IntentFilter(smsSent));

            RecordsFragment.this.getActivity().registerReceiver(deliveredReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    int mesajId = intent.getIntExtra("mesajid", -1);


                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            deliveredCount++;
                            // The bar switches to delivery counts only after every message has
                            // been sent, when the second dialog is showing.
                            if (!hasMoreMessages())
                                publishProgress("Mesaj İletiliyor", String.valueOf(deliveredCount + 1), String.valueOf(mesajlar.size()));
                            // The dialog closes once deliveredCount reaches size: with 4
                            // messages, the fourth report closes it.
                            if (deliveredCount >= mesajlar.size())
                                pDialog.dismiss();
                            // Status 2 marks a delivered record.
                            updateSmsStatus(mesajId, 2);
                            refreshList();
                            break;
                        // A cancelled delivery report counts toward closing the dialog like a
                        // success, but marks the record with status 3.
                        case Activity.RESULT_CANCELED:
                            deliveredCount++;
                            if (!hasMoreMessages())
                                publishProgress("Mesaj İletiliyor", String.valueOf(deliveredCount + 1), String.valueOf(mesajlar.size()));
                            if (deliveredCount >= mesajlar.size())
                                pDialog.dismiss();
                            updateSmsStatus(mesajId, 3);
                            refreshList();
                            break;
                        default:
                            break;
                    }
                }
            }, new IntentFilter(smsDelivered));
        }

        /**
         * Sends the message at sentIndex. When the queue is used up, it replaces the sending
         * dialog with a delivery dialog whose only button hides it.
         */
        private void sendNext() {
            if (hasMoreMessages()) {
                // A cancelled task stops here; its cancel button has already dismissed the sending
                // dialog.
                if (cancelled) return;

                String id = mesajlar.get(sentIndex).get("id");
                String adres = mesajlar.get(sentIndex).get("adres");
                String mesaj = mesajlar.get(sentIndex).get("mesaj");
                publishProgress("Mesaj Gönderiliyor", String.valueOf(sentIndex + 1), String.valueOf(mesajlar.size()));
                sendSms(id, adres, mesaj);
            } else {
                refreshList();
                pDialog.dismiss();
                pDialog = null;
                pDialog = new ProgressDialog(this.context);
                pDialog.setMessage("Mesaj İletiyor");
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setIndeterminate(false);
                // The dialog cannot be cancelled and ignores touches outside it. Its button hides
                // the dialog, and delivery reports keep updating the records.
                pDialog.setCancelable(false);
                pDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Gizle",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                pDialog.dismiss();
                            }
                        });
                pDialog.setCanceledOnTouchOutside(false);


                pDialog.show();

            }
        }

        /**
         * Splits the text into SMS parts and sends them in one multipart call. Every part shares
         * one sent and one delivered PendingIntent, whose extra carries the record id.
         */
        private void sendSms(String id, String adres, String mesaj) {

            SmsManager manager = SmsManager.getDefault();
            ArrayList<String> parts = manager.divideMessage(mesaj);

            partCount = parts.size();

            ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();

            // The record id doubles as the request code, so messages for different records get
            // distinct PendingIntents, while entries from the same record share one. The id must
            // parse as an integer.
            PendingIntent sentPI = PendingIntent.getBroadcast(context, Integer.valueOf(id), new Intent("SMS_SENT").putExtra("mesajid", Integer.valueOf(id)), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(context, Integer.valueOf(id), new Intent("SMS_DELIVERED").putExtra("mesajid", Integer.valueOf(id)), 0);


            for (int j = 0; j < partCount; j++) {
                sentIntents.add(sentPI);
                deliveryIntents.add(deliveredPI);
            }

            // Reset for each message so the sent receiver counts only this message's parts against
            // partCount.
            sentCount = 0;

            manager.sendMultipartTextMessage(adres, null, parts, sentIntents, deliveryIntents);
        }

        /**
         * True while sentIndex still points into the queue.
         */
        private boolean hasMoreMessages() {
            if (sentIndex < mesajlar.size()) return true;
            else return false;
        }

        @Override
        protected String doInBackground(String... args) {
            // Builds the queue from the rows ticked in selectedFlags, using the same address
            // checks as sendBulkSms. It then registers the receivers and sends the first message;
            // the rest follow from the sent receiver, after this method has already returned.
            mesajlar = new ArrayList<>();
            String defaultemplate = getString(R.string.beh_sms_template);
            String template = prefs.getString("kayitsmssablon", defaultemplate);

            for (int i = 0; i < selectedFlags.length; i++) {
                if (selectedFlags[i])
                    try {


                        String id = "" + visibleRecords.get(i).getId();
                        String adres = visibleRecords.get(i).ogrenci.mobile;
                        visibleRecords.get(i).setSelected(false);
                        String mesajMetni = visibleRecords.get(i).getMesajmetin(template);
                        if (adres != null && adres.length() >= 3) if (mesajMetni != null && mesajMetni.length() >= 3) {
                            if (adres.indexOf(",") <= 0) {
                                if (Patterns.PHONE.matcher(adres).matches()) {
                                    HashMap<String, String> mapItem = new HashMap<String, String>();
                                    mapItem.put("id", id);
                                    mapItem.put("adres", adres);
                                    mapItem.put("mesaj", mesajMetni);
                                    mesajlar.add(mapItem);
                                }
                            } else {
                                for (String oneaddress : adres.split(","))
                                    if (Patterns.PHONE.matcher(oneaddress).matches()) {
                                        HashMap<String, String> mapItem = new HashMap<String, String>();
                                        mapItem.put("id", id);
                                        mapItem.put("adres", oneaddress);
                                        mapItem.put("mesaj", mesajMetni);
                                        mesajlar.add(mapItem);
                                    }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }

            // With nothing to send, no receivers are registered and onPostExecute closes the
            // dialog.
            if (mesajlar.size() > 0) {
                registerReceivers();
                sentIndex = 0;
                deliveredCount = 0;
                String id = mesajlar.get(0).get("id");
                String adres = mesajlar.get(sentIndex).get("adres");
                String mesaj = mesajlar.get(sentIndex).get("mesaj");
                publishProgress("Mesaj Gönderiliyor", String.valueOf(sentIndex + 1), String.valueOf(mesajlar.size()));
                sendSms(id, adres, mesaj);

                Bundle logdata = new Bundle();
                // Logs one analytics event with an empty bundle for each run that sends anything.
                MainActivity.analytics.logEvent("record_sms_sent", logdata);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // When messages were queued the dialog stays open, and the receivers and sendNext
            // close it.
            if (mesajlar.size() == 0) {
                pDialog.dismiss();
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            recordAdapter.notifyDataSetChanged();

            // progress holds the text, the one-based position and the total. Position 2 of 4 gives
            // 2 / 4 × 100 = 50 on the bar and 2/4 as the label.
            float percent = (float) Integer.valueOf(progress[1]) / (float) Integer.valueOf(progress[2]) * 100;
            pDialog.setMessage(progress[0]);
            pDialog.setProgress((int) percent);
            pDialog.setProgressNumberFormat(progress[1] + "/" + progress[2]);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a sending dialog that cannot be cancelled; its only button sets cancelled.
            pDialog = new ProgressDialog(this.context);
            pDialog.setMessage("Mesaj Gönderiliyor");
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "İptal",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cancelled = true;
                            pDialog.dismiss();
                        }
                    });
            pDialog.setCanceledOnTouchOutside(false);


            pDialog.show();

        }

    }

    //endregion section members

    //region section Overrides
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Needs the views from onCreateView. Builds the repository, wires the buttons and date
        // view, sets today as the chosen date, then listens for classes. Choosing a class loads
        // its students, and the student spinner's selection triggers the record query.
        super.onActivityCreated(savedInstanceState);
        // Created before the school check, so it exists even when school is null.
        recordRepository = new FirebaseHelper(school);
        initialized = true;

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Fragment f;
                // students[0] is the all-students placeholder, so index 1 is the first real
                // student, and a size above 1 means at least one exists.
                if (selectedStudent!=null)
                    f = new BehaviourFragment(school, user, selectedStudent);
                else if (students.size()>1)
                    f = new BehaviourFragment(school, user, students.get(1));
                else {
                    Toast.makeText(RecordsFragment.this.getActivity(),getString(R.string.no_student_selected),Toast.LENGTH_SHORT).show();
                    return;
                }
                FragmentTransaction ft = RecordsFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.My_Container_1_ID, f);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In single-student mode the date view shows a percentage, so clicks do nothing.
                if (studentSpinner.getSelectedItemPosition() != 0) {
                } else {
                    getFragmentManager();
                    DateInfo today = DateUtils.now();
                    // selectedDate is day/month/year. Any part that fails to parse falls back to
                    // today's value for that part.
                    String[] parts = selectedDate.split("/");
                    int sYear, sMonth, sDay;
                    try {
                        sDay = Integer.parseInt(parts[0]);
                    } catch (NumberFormatException e) {
                        sDay = today.getDay();
                        e.printStackTrace();
                    }
                    try {
                        // The picker counts months from 0, hence −1 here and +1 in onDateSet.
                        sMonth = Integer.parseInt(parts[1]) - 1;
                    } catch (NumberFormatException e) {
                        sMonth = today.getMonth() - 1;
                        e.printStackTrace();
                    }
                    try {
                        sYear = Integer.parseInt(parts[2]);
                    } catch (NumberFormatException e) {
                        sYear = today.getYear();
                        e.printStackTrace();
                    }


                    CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment()
                            .setOnDateSetListener(RecordsFragment.this)
                            .setFirstDayOfWeek(Calendar.MONDAY)
                            .setPreselectedDate(sYear, sMonth, sDay);
                    cdp.setDoneText(getString(R.string.ok));
                    cdp.setCancelText(getString(R.string.cancel));
                    cdp.show(getActivity().getSupportFragmentManager(), "TARİH SEÇİMİ");
                }
            }
        });

        DateInfo today = DateUtils.now();

        String sDay = "" + today.getDay();
        String sMonth = "" + today.getMonth();
        // Pads day and month to two digits: day 5 of month 3 becomes 05 and 03 in both strings.
        if (today.getDay() < 10) sDay = "0" + today.getDay();
        if (today.getMonth() < 10) sMonth = "0" + today.getMonth();
        // DateUtils months start at 1 and the picker's at 0.
        this.today = new MonthAdapter.CalendarDay(today.getYear(), today.getMonth() - 1, today.getDay());
        selectedDate = sDay + "/" + sMonth + "/" + today.getYear();
        selectedIsoDate = today.getYear() + "-" + sMonth + "-" + sDay;

        dateView.setText(selectedDate);

        // Without a school nothing is loaded, but the date is already set up.
        if (this.school == null) return;

        recordRepository.listenClassesBySchool(school.key, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Ignores updates that arrive after the fragment has left its activity.
                        if (!isAdded()) return;
                        classes = new ArrayList<SchoolClass>();
                        for (DataSnapshot classSnapshot : dataSnapshot.getChildren()) {
                            SchoolClass q = classSnapshot.getValue(SchoolClass.class);
                            classes.add(q);
                        }

                        // Sorts by name using the default locale's collation, and this order fixes
                        // the spinner positions.
                        Collections.sort(classes, new Comparator<SchoolClass >() {
                            @Override
                            public int compare(SchoolClass  schoolClass, SchoolClass  t1) {
                                Collator c = Collator.getInstance(Locale.getDefault());
                                return c.compare(schoolClass.name, t1.name);
                            }
                        });

                        ArrayAdapter<SchoolClass> classAdapter = new ArrayAdapter<SchoolClass>(getActivity(), R.layout.support_simple_spinner_dropdown_item, classes);
                        classAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                        classSpinner.setAdapter(classAdapter);



                        // Preselects the class of the given student, or else the class stored
                        // under lastrecordclass. A changed selection fires the class listener
                        // below, which loads the students.
                        if (selectedStudent!=null && !TextUtils.isEmpty(selectedStudent.classkey)) {
                            for (SchoolClass qq: classes) if (qq.key.equals(selectedStudent.classkey)) classSpinner.setSelection(classes.indexOf(qq));
                        } else {
                            String lastClass = prefs.getString("lastrecordclass","");
                            for (SchoolClass qq: classes) if (qq.key.equals(lastClass)) classSpinner.setSelection(classes.indexOf(qq));
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                }
        );
        // lessons is filled only when the user has lessons for this school. Otherwise it stays
        // empty and matchesFilter rejects every record.
        if (user.schoolLessons != null && user.schoolLessons.get(school.key)!= null) {
            // The spinner order follows the order of the map's values.
            lessons = new ArrayList<>(user.schoolLessons.get(school.key).values());

            ArrayAdapter<Lesson> adapter = new ArrayAdapter<Lesson>(getActivity(), R.layout.support_simple_spinner_dropdown_item, lessons);
            lessonSpinner.setAdapter(adapter);
        }

        classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Only buffered here; it is stored when a later commit runs on prefsEditor.
                prefsEditor.putString("lastrecordclass", classes.get(classSpinner.getSelectedItemPosition()).key);
                recordRepository.listenClassStudents(classes.get(classSpinner.getSelectedItemPosition()).key, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!isAdded()) return;
                        students = new ArrayList<>();
                        // The placeholder at index 0 stands for all students; spinner position 0
                        // selects the date-based teacher query.
                        students.add(new Student("", "", "0", "Tüm Öğrenciler", 0,""));
                        for (DataSnapshot classSnapshot : dataSnapshot.getChildren()) {
                            Student q = classSnapshot.getValue(Student.class);
                            students.add(q);
                            // studentMap gains this class's students without dropping earlier
                            // ones.
                            studentMap.put(q.key, q);
                        }
                        ArrayAdapter<Student> adapter = new ArrayAdapter<Student>(getActivity(), R.layout.support_simple_spinner_dropdown_item, students);
                        studentSpinner.setAdapter(adapter);
                        if (selectedStudent!=null) {
                            for (Student s: students)
                                if (s.key.equals(selectedStudent.key)) studentSpinner.setSelection(students.indexOf(s));
                        }
                        // Refreshes from the current allRecords with the new student objects. New
                        // records arrive through onResult.
                        refreshList();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        lessonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                refreshList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        studentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 asks for the teacher's records on selectedIsoDate and any other
                // position for the chosen student's records. Both answer in onResult.
                if (studentSpinner.getSelectedItemPosition()!=0) {
                    selectedStudent = students.get(studentSpinner.getSelectedItemPosition());
                    recordRepository.fetchStudentRecords(RecordsFragment.this, selectedStudent);

                } else {
                    selectedStudent = null;
                    recordRepository.getTeacherRecords(user.user,selectedIsoDate,RecordsFragment.this);
                    dateView.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * If permissions are missing, EasyPermissions asks for them and, because of the annotation,
     * calls this method again once they are granted. Otherwise sending starts.
     */
    @AfterPermissionGranted(1001)
    public void sendSms() {
        if (!EasyPermissions.hasPermissions(getActivity(), SMS_PERMISSIONS)) EasyPermissions.requestPermissions(this, getString(R.string.sms_permission), 1001, SMS_PERMISSIONS);
        else startSmsSending();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers exist only after a phone send has registered them.
        if (sentReceiver != null) {
            getActivity().unregisterReceiver(sentReceiver);
            getActivity().unregisterReceiver(deliveredReceiver);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recordsmenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recordsfragment, container, false);
        // Private preferences file that holds every setting this fragment reads and writes.
        prefs = this.getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        multiStateView = rootView.findViewById(R.id.multiStateView);
        multiStateView.setStateListener(this);


        // The empty state's own add button works like addButton, so records can be added while the
        // list is empty.
        View v = multiStateView.getView(MultiStateView.VIEW_STATE_EMPTY);
        View emptyAddButton = v.findViewById(R.id.add);
        emptyAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment f;
                FragmentTransaction ft = RecordsFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                if (selectedStudent!=null)
                    f = new BehaviourFragment(school, user, selectedStudent);
                else if (students.size()>1)
                    f = new BehaviourFragment(school, user, students.get(1));
                else {
                    Toast.makeText(RecordsFragment.this.getActivity(),getString(R.string.no_student_selected),Toast.LENGTH_SHORT).show();
                    return;
                }

                ft.add(R.id.My_Container_1_ID, f);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        RecyclerView recyclerView = (RecyclerView) multiStateView.findViewById(R.id.recyclerview);
        this.recyclerView = recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));


        classSpinner = (Spinner) rootView.findViewById(R.id.spinsube);
        lessonSpinner = (Spinner) rootView.findViewById(R.id.spinders);
        studentSpinner = (Spinner) rootView.findViewById(R.id.spinogrenci);

        this.addButton = (FloatingActionButton) rootView.findViewById(R.id.btnAdd);
        this.dateView = (TextView) rootView.findViewById(R.id.txtTarih);

        // Stays in the loading state until the first refreshList sets content or empty.
        multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort choice is saved by sortRecords and applied again on every refresh. Unknown
        // items are also reported as handled.
        switch (item.getItemId()) {

            case R.id.sirala_puan:
                sortRecords("puan");
                return true;

            case R.id.sirala_ad:
                sortRecords("ad");
                return true;

            case R.id.sirala_okulno:
                sortRecords("okulno");
                return true;

            case R.id.davranis_sms_sablon:
                showSmsTemplateDialog();
                return true;

            default:
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(int pos) {
        // Rows whose student has no number, or one shorter than three characters, ask for a number
        // first. Other rows open the message editor.
        if (visibleRecords.get(pos).ogrenci.mobile==null || visibleRecords.get(pos).ogrenci.mobile.length()<3) showMobileDialog(pos);
        else showSmsDialog(pos);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so EasyPermissions can run sendSms again after a grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    @Override
    public boolean onItemLongClick(int pos) {
        // A long press edits the record's description.
        showDescriptionDialog(pos);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        androidx.appcompat.app.ActionBar actionbar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionbar != null) {

            actionbar.setTitle(getString(R.string.behaviours));
            actionbar.setSubtitle(null);
            actionbar.setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_STANDARD);
        }

        // With no adapter, no list has been built yet and the spinner listeners will load it.
        // Otherwise records are fetched again for the current mode.
        if (recordAdapter == null) return;
        if (studentSpinner.getSelectedItemPosition()>0) {
            selectedStudent = students.get(studentSpinner.getSelectedItemPosition());
            recordRepository.fetchStudentRecords(RecordsFragment.this, selectedStudent);

        } else {
            recordRepository.getTeacherRecords(user.user,selectedIsoDate,RecordsFragment.this);
            dateView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSelectionChanged(View v, int pos) {
        CheckBox cb = (CheckBox) v;

        // Toggles the flag and the checkbox for this row. The first tick opens the action mode and
        // the last untick closes it.
        if (selectedFlags[pos]) {
            cb.setChecked(false);
            selectedFlags[pos] = false;
        } else {
            cb.setChecked(true);
            selectedFlags[pos] = true;
        }

        if (this.actionMode == null && countSelected() != 0)
            this.actionMode = ((androidx.appcompat.app.AppCompatActivity) getActivity()).startSupportActionMode(this.actionModeCallback);
        else if (this.actionMode != null && countSelected() == 0)
            ((androidx.appcompat.view.ActionMode) this.actionMode).finish();

        // The title shows how many rows are ticked.
        if (this.actionMode != null) ((androidx.appcompat.view.ActionMode) this.actionMode).setTitle("" + this.countSelected());
    }

    @Override
    public void onStateChanged(int viewState) {

    }

    /**
     * Action menu for ticked rows: edit, send from the phone, send through the account, select all
     * and delete.
     */
    private androidx.appcompat.view.ActionMode.Callback actionModeCallback = new androidx.appcompat.view.ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater();
            mode.getMenuInflater().inflate(R.menu.smsmenu, menu);
            return true;
        }
        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(final androidx.appcompat.view.ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.duzenle:
                    // refreshList ends the mode and rebuilds the list and flags before the dialog
                    // opens for row i.
                    for (int i = 0; i < RecordsFragment.this.selectedFlags.length; i++)
                        if (RecordsFragment.this.selectedFlags[i]) {
                            refreshList();
                            RecordsFragment.this.showSmsDialog(i);
                            mode.finish();

                        }
                    return true;


                case R.id.gonder:
                    // Sends the ticked rows from the phone; the task reads selectedFlags in its
                    // background step.
                    sendSms();
                    return true;

                // The mode stays open until sendBulkSms has taken the ticked rows, since ending it
                // clears selectedFlags.
                case R.id.hesap_gonder:
                    showSmsCredentialsDialog(0);
                    return true;


                case R.id.hepsi:
                    int itemCount;
                    if (viewMode == 0)
                        itemCount = visibleRecords.size();
                    else
                        itemCount = visibleRecords.size();
                    // Ticks every visible row unless all are ticked already; in that case it
                    // unticks them and closes the mode.
                    if (countSelected() < itemCount) {
                        for (int x = 0; x < itemCount; x++) {
                            recordAdapter.select(x);
                            selectedFlags[x] = true;
                        }
                        // allSelected stops the next refresh from replacing the flags array.
                        allSelected = true;
                        mode.setTitle("" + countSelected());
                    } else {
                        for (int x = 0; x < itemCount; x++) {
                            recordAdapter.deselect(x);
                            selectedFlags[x] = false;
                        }
                        allSelected = false;
                        mode.finish();
                    }
                    recordAdapter.notifyDataSetChanged();
                    return true;

                case R.id.sil:
                    androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(RecordsFragment.this.getActivity());
                    dialog.setMessage(getString(R.string.are_you_sure));
                    dialog.setCancelable(true);
                    dialog.setTitle(getString(R.string.delete));
                    dialog.setIcon(R.drawable.v_sil);
                    dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs only after confirmation. Closing the mode afterwards clears the
                            // flags.
                            RecordsFragment.this.deleteSelected();
                            mode.finish();
                        }
                    });
                    dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    androidx.appcompat.app.AlertDialog alert = dialog.create();
                    alert.show();
                    return true;
                default:
                    // Any other item sends from the phone, closes the mode and refreshes.
                    sendSms();
                    mode.finish();
                    refreshList();
                    break;
            }
            return false;
        }


        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            // Clears the mode reference and every flag, so the next tick starts a new mode.
            RecordsFragment.this.actionMode = null;
            RecordsFragment.this.selectedPosition = -1;
            for (int i = 0; i < RecordsFragment.this.visibleRecords.size(); i++) {
                RecordsFragment.this.recordAdapter.deselect(i);
                RecordsFragment.this.selectedFlags[i] = false;
            }
            RecordsFragment.this.allSelected = false;
            RecordsFragment.this.recordAdapter.notifyDataSetChanged();

        }
    };

    /**
     * Used in all-students mode. It keeps records that match class and lesson and have a student,
     * and swaps each student for the studentMap entry with the same key. It then builds a new
     * adapter and sorts by the stored order.
     */
    public void filterRecords() {
        visibleRecords = new ArrayList<>();
        for (BehaviourMessage r : allRecords) {
            if (!matchesFilter(r)) continue;
            if (r.ogrenci != null) r.ogrenci = studentMap.get(r.ogrenci.key);
            else continue;

            visibleRecords.add(r);
        }

        try {
            if (viewMode == 0) {

                // The flags are reallocated, all false, to the new list size unless allSelected is
                // set.
                if (!allSelected)
                    this.selectedFlags = new boolean[this.selectedListSize = this.visibleRecords.size()];

                // Shows the empty state, with its add button, when no record passes.
                multiStateView.setViewState(visibleRecords.size()>0?MultiStateView.VIEW_STATE_CONTENT:MultiStateView.VIEW_STATE_EMPTY);
                this.recordAdapter = new RecordAdapter(school, this.getActivity(), this, this.visibleRecords);
                recyclerView.setAdapter(recordAdapter);

                this.allSelected = false;
                // The default order is okulno.
                String sort = prefs.getString("kayitsirala","okulno");
                sortRecords(sort);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds visibleRecords, the adapter and the flags. In all-students mode it filters by class
     * and lesson; in single-student mode it shows every record returned for that student. Closing
     * the action mode first clears the ticked rows.
     */
    public void refreshList() {
        if (actionMode != null) ((androidx.appcompat.view.ActionMode) this.actionMode).finish();
        if (studentSpinner.getSelectedItemPosition()==0) {
            filterRecords();
        } else {

            try {
                visibleRecords = new ArrayList<>();
                for (BehaviourMessage r : allRecords) visibleRecords.add(r);

                if (viewMode == 0) {

                    if (!allSelected)
                        this.selectedFlags = new boolean[this.selectedListSize = this.visibleRecords.size()];


                    this.recordAdapter = new RecordAdapter(school, this.getActivity(), this, this.visibleRecords);
                    recyclerView.setAdapter(recordAdapter);

                    this.allSelected = false;
                    multiStateView.setViewState(visibleRecords.size()>0?MultiStateView.VIEW_STATE_CONTENT:MultiStateView.VIEW_STATE_EMPTY);
                    String sort = prefs.getString("kayitsirala","okulno");
                    sortRecords(sort);
                }
            } catch (Exception e) {
            }
        }
    }

    public int countSelected() {
        int count = 0;
        for (boolean s : this.selectedFlags) if (s) count++;
        return count;
    }
    //endregion section Overrides


    public void sortRecords(final String order) {
        // The order is stored under kayitsirala before sorting, so the next refresh sorts the same
        // way.
        prefsEditor.putString("kayitsirala",order);
        prefsEditor.commit();
        try {
            Collections.sort(visibleRecords, new Comparator<BehaviourMessage>() {
                @Override
                public int compare(BehaviourMessage record1, BehaviourMessage record2) {
                    // "tarih" sorts newest first by date text, "okulno" by school number ascending
                    // and "puan" by points, highest first. Any other value sorts by class key. A
                    // record without a student makes "ad" and "okulno" throw, which is caught below.
                    Collator c = Collator.getInstance(Locale.getDefault());
                    if (order.equals("ad"))
                        return c.compare(record1.ogrenci.name, record2.ogrenci.name);
                    else if (order.equals("tarih")) return c.compare(record2.getDate(), record1.getDate());
                    else if (order.equals("sube")) return c.compare(record1.getClassKey(), record2.getClassKey());
                    else if (order.equals("okulno")) return record1.ogrenci.schoolid < record2.ogrenci.schoolid ? -1 : (record1.ogrenci.schoolid > record2.ogrenci.schoolid ? 1 : 0);
                    else if (order.equals("puan")) return record1.getPuan() > record2.getPuan() ? -1 : (record1.getPuan() < record2.getPuan() ? 1 : 0);
                    else return c.compare(record1.getClassKey(), record2.getClassKey());
                }
            });
            recordAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            // A failed comparison, such as a record without a student, shows a toast instead of
            // throwing.
            Toast.makeText(getActivity(), "Sıralama Yapılamadı", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }


    /**
     * Finds the visible record whose id equals mesajid, sets its smsStatus to durum, saves it
     * through the repository and refreshes. Negative ids, and ids not in visibleRecords, change
     * nothing.
     */
    public void updateSmsStatus(int mesajid, int durum) {
        System.out.println("position: "+mesajid);
        System.out.println("durum: "+durum);
        if (mesajid<0) return;
        int idx = 0;
        for (BehaviourMessage r : visibleRecords) {
            if (r.getId() == mesajid) {
                visibleRecords.get(idx).smsStatus = durum;
                recordRepository.setBehaviourSmsStatus(user.user, visibleRecords.get(idx),durum);
                refreshList();
                break;
            }
            idx++;
        }
    }

    /**
     * Shows the record's message, built from the stored template, for editing. Saving sets the
     * text on that record and marks it as changed. Records with a reference number get a report
     * button in place of cancel.
     */
    public void showSmsDialog(int position) {
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        alert.setTitle(visibleRecords.get(position).ogrenci.mobile);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText input;

        input = new EditText(getActivity());

        String defaultemplate = getString(R.string.beh_sms_template);
        String template = prefs.getString("kayitsmssablon", defaultemplate);

        input.setText(visibleRecords.get(position).getMesajmetin(template));
        layout.addView(input);

        alert.setView(layout);

        // The field carries the number to the button's listener, which runs later.
        if (visibleRecords.get(position).refNo > 0) {
            pendingRefNo = visibleRecords.get(position).refNo;
            alert.setNegativeButton(R.string.sms_report, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String username = prefs.getString("smsAccount", "");
                    String password = prefs.getString("smsPass", "");
                    String baslik = prefs.getString("smsBaslik", "");
                    // Without a stored name or password, the credentials dialog asks first and
                    // then sends.
                    if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                        showSmsCredentialsDialog(pendingRefNo);
                    } else {
                        sendBulkSms(username, password, baslik, pendingRefNo);
                    }
                }


            });
        } else {
            alert.setNegativeButton(getString(R.string.cancel), null);
        }

        alert.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                String value = input.getText().toString();
                // Text of one character or less after trimming is not saved.
                if (value.trim().length() <= 1) {
                } else {

                    value = input.getText().toString();
                    visibleRecords.get(position).mesajmetin = value;
                    visibleRecords.get(position).mesajdegisti = true;


                    if (recordAdapter != null)
                        for (int i = 0; i < recordAdapter.getItemCount(); i++) {
                            recordAdapter.deselect(i);
                            selectedFlags[i] = false;
                        }
                    allSelected = false;

                    refreshList();

                }
            }
        });

        alert.show();
    }

    /**
     * Edits the student's number, copies it to every visible record with the same student key,
     * saves the student and refreshes.
     */
    public void showMobileDialog(int position) {
        String mobile = visibleRecords.get(position).ogrenci.mobile;
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        alert.setTitle(visibleRecords.get(position).ogrenci.name);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText input = new EditText(getActivity());
        input.setText(mobile);
        input.setHint(getString(R.string.mobile));
        input.requestFocus(0);
        layout.addView(input);

        alert.setView(layout);


        alert.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString().trim();
                dialog.cancel();

                visibleRecords.get(position).ogrenci.mobile = value;
                for (BehaviourMessage m : visibleRecords) {
                    if (m.ogrenci.key.equals(visibleRecords.get(position).ogrenci.key))
                        m.ogrenci.mobile = value;
                }

                recordRepository.saveStudentMobile(visibleRecords.get(position).ogrenci);
                refreshList();
            }
        });

        alert.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.cancel();
                return;
            }
        });

        androidx.appcompat.app.AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    //region section: firebase sytle getRecords request
    @Override
    public void onResult(String path, DataSnapshot dataSnapshot) {

        // Replaces allRecords with the returned records. Each record is linked to its student from
        // studentMap and given an id equal to its arrival order.
        if (!isAdded()) return;

        allRecords = new ArrayList<>();
        for (DataSnapshot behaviourSnapshot : dataSnapshot.getChildren()) {
            BehaviourMessage r = behaviourSnapshot.getValue(BehaviourMessage.class);
            // Null when the student is not in studentMap, and filterRecords then skips the record.
            r.ogrenci = studentMap.get(r.getStudentKey());
            r.setId(allRecords.size());
            allRecords.add(allRecords.size(), r);
        }

        Log.i("RecordsFragment", "records: " + allRecords.size());

        // All-students mode shows the chosen date in black. Single-student mode shows the average
        // percent with no decimals, coloured by colorForPercent on a 20 to 100 scale: 75 shows as
        // 75% with hue 82.5.
        dateView.setText(studentSpinner.getSelectedItemPosition()==0?selectedDate:String.format("%.0f%%",averagePercent(allRecords)));
        dateView.setTextColor(studentSpinner.getSelectedItemPosition()==0?Color.BLACK:colorForPercent(averagePercent(allRecords),100,20));
        // After sorting by student name, the ids set above no longer follow positions, which is
        // why updateSmsStatus searches by id.
        Collections.sort(allRecords, new Comparator<BehaviourMessage>() {
            @Override
            public int compare(BehaviourMessage r1, BehaviourMessage r2) {
                Collator c = Collator.getInstance(Locale.getDefault());
                return c.compare(r1.getStudentName(), r2.getStudentName());
            }
        });


        refreshList();
    }
    //endregion

    //region section: date picker
    @Override
    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {

        // monthOfYear counts from 0, so 1 is added before padding.
        String sDay = "" + dayOfMonth;
        String sMonth = "" + (monthOfYear + 1);
        if (dayOfMonth < 10) sDay = "0" + dayOfMonth;
        if ((monthOfYear + 1) < 10) sMonth = "0" + (monthOfYear + 1);

        MonthAdapter.CalendarDay checkDate = new MonthAdapter.CalendarDay(year, monthOfYear, dayOfMonth);
        // A date later than today is refused with a toast and the previous date is kept. The query
        // below runs either way.
        if (this.today.compareTo(checkDate) < 0) {
            Toast.makeText(getActivity(), "İleriye dönük tarih seçemezsiniz", Toast.LENGTH_SHORT).show();
        } else {
            selectedDate = sDay + "/" + sMonth + "/" + year;
            selectedIsoDate = year + "-" + sMonth + "-" + sDay;
            dateView.setText(selectedDate);
        }

        if (studentSpinner.getSelectedItemPosition()!=0) {
            recordRepository.fetchStudentRecords(RecordsFragment.this, selectedStudent);

        } else {
           recordRepository.getTeacherRecords(user.user, selectedIsoDate, RecordsFragment.this);

        }
    }
    //endregion


    public void showDescriptionDialog(int position) {
        // Edits the description. Saving copies it to every visible record of the same student but
        // stores only the tapped record. In all-students mode with more than one row, it then
        // offers to apply the text to records with the same behaviour.
        String value = visibleRecords.get(position).desc;

        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this.getActivity(), R.style.MaterialAlertDialog_Rounded);
        alert.setTitle(visibleRecords.get(position).ogrenci.name);
        alert.setMessage(visibleRecords.get(position).getBehaviourName());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText input;


            input = new EditText(getActivity());
            input.setText(value);
            input.setHint(getString(R.string.description));
            input.requestFocus(0);
            layout.addView(input);

            alert.setView(layout);

            // Set up the buttons
            alert.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    String value = input.getText().toString().trim();
                    dialog.cancel();

                    visibleRecords.get(position).desc = value;
                    // Changes only the local copies; the other records are not written here.
                    for (BehaviourMessage m : visibleRecords)
                        if (m.ogrenci.key.equals(visibleRecords.get(position).ogrenci.key))
                            m.desc = value;

                    // Writes only the tapped record.
                    recordRepository.updateBehaviourRecords(visibleRecords.get(position));

                    // Asked only when the list covers several students on one date and has other
                    // rows.
                    if (studentSpinner.getSelectedItemPosition()==0 && visibleRecords.size()>1)
                        askApplyToAll(visibleRecords.get(position));

                    refreshList();
                }
            });
            alert.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    return;
                }
            });

        alert.create().show();
    }

    /**
     * On yes, every visible record with the same behaviour key gets rec's description and is saved
     * one by one. Cancel changes nothing further.
     */
    public void askApplyToAll(BehaviourMessage rec) {

        MaterialAlertDialogBuilder q = new MaterialAlertDialogBuilder(this.getActivity(), R.style.MaterialAlertDialog_Rounded);
        q.setTitle(rec.getBehaviourName());
        q.setMessage("Listedeki diğer davranışlar da değiştirilsin mi?");
        q.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();

                for (BehaviourMessage m : visibleRecords) {
                    if (m.getBehaviourKey().equals(rec.getBehaviourKey())) {
                        m.desc = rec.desc;
                        recordRepository.updateBehaviourRecords(m);
                    }
                }

                refreshList();
            }
        });
        q.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();

            }
        });

        q.create().show();

    }


}
