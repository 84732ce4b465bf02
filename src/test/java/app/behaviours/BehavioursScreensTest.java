/*
 * Drives MainActivity under Robolectric on the sample data file, which start extends with records
 * of one day, and checks the records list, the behaviour grid, SMS sending by phone and by
 * account, and the camera. Each test begins on the records screen that start opens as teacher
 * ogretmen1. The helpers work together: idle lays out the window and runs the main looper;
 * pickDay, select and action change the screen; rows and row read the laid-out list; at reads back
 * what the code wrote to the database. SMS tests first call phone or start the gateway.
 */
package app.behaviours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.telephony.ISms;
import com.google.firebase.database.FirebaseDatabase;
import com.sysalio.okuloskopsms.MainActivity;
import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.BehaviourEntry;
import com.sysalio.okuloskopsms.utils.CameraActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import adapters.BehaviourAdapter;
import gateway.SmsGateway;

/** Behaviour grid, records list, phone SMS sending and camera on the sample data, opened from the front screen. */
@RunWith(RobolectricTestRunner.class)
public class BehavioursScreensTest {
    /**
     * T is the records root of school okul1 in year 2022-2023 and ends in a slash, so child paths
     * can be appended; DAY is the day the added records fall on, in the date format the records
     * are keyed by.
     */
    static final String T = "temp/okul1/2022-2023/records/", DAY = "2024-05-10";
    /**
     * A fresh folder for each test; start points firebase.storage.dir at it, so uploaded photos
     * can be checked on disk.
     */
    @Rule public TemporaryFolder storage = new TemporaryFolder();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    RecordsFragment records;

    /**
     * Builds one record in which only the keys, student, class and lesson vary; every record has
     * behaviour dav1, score 5, type 1 and date DAY, so tests tell records apart by student name
     * and order.
     */
    static JSONObject rec(String key, String teacher, String student, String name, String cls, String lesson) throws Exception {
        return new JSONObject().put("key", key).put("teacherKey", teacher).put("studentKey", student).put("studentName", name)
                .put("classKey", cls).put("lessonKey", lesson).put("behaviourKey", "dav1").put("behaviourName", "Derse etkin katıldı")
                .put("puan", 5).put("tur", 1).put("date", DAY);
    }

    @Before
    public void start() throws Exception {
        // Besides the sample: the teacher's records of DAY in both classes and lessons, a landline for ogr2,
        // and a record of another teacher for ogr1.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/sample-data.json")), StandardCharsets.UTF_8));
        // ogr2 gets the landline 3122223344 as its mobile; the phone send test expects ogr2's
        // message to go to this number.
        data.getJSONObject("data").getJSONObject("students-class").getJSONObject("sinif8a").getJSONObject("ogr2").put("mobile", "3122223344");
        JSONObject r = data.getJSONObject("temp").getJSONObject("okul1").getJSONObject("2022-2023").getJSONObject("records");
        JSONObject day = new JSONObject().put("r1", rec("r1", "ogretmen1", "ogr1", "Ali Yılmaz", "sinif8a", "ders1"))
                .put("r2", rec("r2", "ogretmen1", "ogr2", "Zeynep Kaya", "sinif8a", "ders1"))
                .put("r3", rec("r3", "ogretmen1", "ogr3", "Mehmet Çelik", "sinif8b", "ders1"))
                .put("r4", rec("r4", "ogretmen1", "ogr4", "Elif Şahin", "sinif8b", "ders1"))
                .put("r5", rec("r5", "ogretmen1", "ogr4", "Elif Şahin", "sinif8b", "ders2"));
        // r3 scores 7 and r4 keeps 5, so sorting 8B by score puts Mehmet Çelik before Elif Şahin.
        day.getJSONObject("r3").put("puan", 7);
        // The day's records go under teacher-date/ogretmen1/DAY, which is where picking a day on
        // the records screen finds them.
        r.getJSONObject("teacher-date").getJSONObject("ogretmen1").put(DAY, day);
        // ogr1's student copies gain r1 and r6 of ogretmen2 next to the sample's kayit1, so
        // filtering on Ali Yılmaz lists three rows and the delete test can show that r6 survives.
        r.getJSONObject("student").getJSONObject("ogr1").put("r1", day.get("r1")).put("r6", rec("r6", "ogretmen2", "ogr1", "Ali Yılmaz", "sinif8a", "ders1"));
        FirebaseDatabase.getInstance().loadJson(new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)));
        // Set before the activity is built, so the screens open as teacher ogretmen1, who owns r1
        // to r5.
        RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit().putString("uid", "ogretmen1").commit();
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // The records screen opens from the front screen's button; shown then takes it from the
        // fragment container.
        activity.findViewById(R.id.btnRecords).performClick();
        idle();
        records = (RecordsFragment) shown();
    }

    @After
    public void tearDown() {
        // Cleared so that this test's folder path, deleted along with the rule's folder, does not
        // carry into later tests in the same JVM.
        System.clearProperty("firebase.storage.dir");
    }

    /**
     * Runs four rounds of measuring and laying out the window at 1080 by 5000 pixels and advancing
     * the main looper by 50 ms. The layout makes the lists create their row views, the tall window
     * lets every row be laid out so getChildCount counts them all, and the repeated rounds let
     * work posted in one round run in the next.
     */
    void idle() {
        for (int i = 0; i < 4; i++) {
            activity.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            activity.getWindow().getDecorView().layout(0, 0, 1080, 5000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * The fragment now in the main container, which each test casts to the screen it expects.
     */
    Object shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.My_Container_1_ID);
    }

    /**
     * Reads the raw value at path through a get task and takes its result at once; returns null
     * when nothing is stored, a map for a node and a Long, Boolean or String for a leaf, as the
     * tests cast them.
     */
    static Object at(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path).get().getResult().getValue();
    }

    /** Student names of the shown record rows. */
    List<String> rows() {
        // Idles first, so the list shows the latest data before its child views are read in
        // display order.
        idle();
        RecyclerView list = records.recyclerView;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.txtOgrenci)).getText().toString());
        return out;
    }

    /** Picks a day through a screen's date picker; month is one-based. */
    void pickDay(View dateView, int y, int m, int d) {
        dateView.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so May, passed as 5, becomes 4.
        picker.updateDate(y, m - 1, d);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void select(Spinner spinner, String item) {
        // Items are compared by toString, and every match is selected in turn, so the last match
        // wins; with no match the selection stays and only idle runs.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(item)) spinner.setSelection(i);
        idle();
    }

    /** The records of DAY in Matematik. */
    void showDay() {
        // Picks DAY through the picker and then lesson Matematik, which keeps r1 to r4 and leaves
        // out r5.
        pickDay(records.dateView, 2024, 5, 10);
        select(records.lessonSpinner, "Matematik");
    }

    @Test
    public void recordsListFiltersByClassAndLessonAndSorts() {
        showDay();
        // The picked day shows as day/month/year, and the class spinner starts on 8A, which lists
        // Ali Yılmaz and Zeynep Kaya.
        assertEquals("10/05/2024", records.dateView.getText().toString());
        assertEquals(List.of("Ali Yılmaz", "Zeynep Kaya"), rows());
        select(records.classSpinner, "8B");
        // 8B on lesson Matematik: r5 is Fen Bilimleri; sorted by school number first, then by name.
        assertEquals(List.of("Mehmet Çelik", "Elif Şahin"), rows());
        // Sorting by name orders 8B alphabetically, so Elif comes before Mehmet.
        shadowOf(activity).clickMenuItem(R.id.sirala_ad);
        assertEquals(List.of("Elif Şahin", "Mehmet Çelik"), rows());
        // Sorting by score puts the higher score first: Mehmet with 7 before Elif with 5.
        shadowOf(activity).clickMenuItem(R.id.sirala_puan);
        assertEquals(List.of("Mehmet Çelik", "Elif Şahin"), rows());
    }

    @Test
    public void teacherWithoutLessonsInTheSchoolGetsAnEmptyDayInsteadOfACrash() {
        // Removes the teacher's schoolLessons, then goes back and reopens the records screen so it
        // loads without any lesson; picking DAY must then list nothing.
        FirebaseDatabase.getInstance().getReference().child("data/teachers/ogretmen1/schoolLessons").removeValue();
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle();
        activity.findViewById(R.id.btnRecords).performClick();
        idle();
        records = (RecordsFragment) shown();
        pickDay(records.dateView, 2024, 5, 10);
        assertEquals(List.of(), rows());
    }

    @Test
    public void smsTemplatePreviewFillsEveryTagOfTheTypedTemplate() {
        // The template dialog's view holds the template field at child 1 and its live preview at
        // child 2.
        shadowOf(activity).clickMenuItem(R.id.davranis_sms_sablon);
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.view.ViewGroup form = form(d);
        ((EditText) form.getChildAt(1)).setText("#a: #i (#d) #b");
        // The preview fills the tags from the shown data: #a gives Ali Yılmaz, #i Ödevini yaptı,
        // #d Matematik and #b Açıklama.
        assertEquals("Ali Yılmaz: Ödevini yaptı (Matematik) Açıklama", ((TextView) form.getChildAt(2)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming stores the typed template, tags unfilled, under kayitsmssablon.
        assertEquals("#a: #i (#d) #b", activity.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("kayitsmssablon", null));
    }

    View row(int i) {
        // rows() idles and lays the list out first, so child i exists when it is read.
        rows();
        return records.recyclerView.getChildAt(i);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first EditText of a dialog's own view. */
    static EditText field(AlertDialog d) {
        // Goes from the dialog's custom frame to the view it was given, then to that view's first
        // child.
        return (EditText) ((android.view.ViewGroup) ((android.view.ViewGroup) d.findViewById(R.id.custom)).getChildAt(0)).getChildAt(0);
    }

    /** The view a platform AlertDialog was given. */
    static android.view.ViewGroup form(android.app.AlertDialog d) {
        return (android.view.ViewGroup) ((android.view.ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
    }

    /**
     * Runs an item of the records screen's action mode, which only exists once a row has been
     * ticked.
     */
    void action(int item) {
        ((ActionMode) records.actionMode).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void deletingSelectedRecordsRemovesOnlyTheTeachersOwn() {
        // Ali Yılmaz has three records: the sample's kayit1, r1, and ogretmen2's r6.
        select(records.studentSpinner, "Ali Yılmaz");
        assertEquals(3, rows().size());
        // Ticking one row starts the action mode; hepsi then ticks all three rows before sil asks
        // for confirmation.
        row(0).findViewById(R.id.check).performClick();
        action(R.id.hepsi);
        action(R.id.sil);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only ogretmen2's r6 remains in the student copy, and the deleted r1 is gone from the
        // teacher-date copy too.
        assertEquals(List.of("r6"), new ArrayList<>(((Map<?, ?>) at(T + "student/ogr1")).keySet()));
        assertEquals(List.of("Ali Yılmaz"), rows());
        assertEquals(null, at(T + "teacher-date/ogretmen1/" + DAY + "/r1"));
    }

    /**
     * Reads the smsStatus of a record's teacher-date copy; the tests expect 1 once the sent report
     * is OK, 2 once the message is delivered and 3 on failure.
     */
    static long status(String key) {
        return ((Number) at(T + "teacher-date/ogretmen1/" + DAY + "/" + key + "/smsStatus")).longValue();
    }

    /** SMS permissions granted, the phone's SMS service, and tasks run at once. */
    static void phone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
        // The phone's SMS service, which Robolectric leaves out (SmsManager.divideMessage asks it).
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        // AsyncTasks run on the calling thread, so a send finishes inside the click that starts
        // it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void phoneSendsEditedTextAndMarksSentDeliveredAndFailed() throws Exception {
        showDay();
        // Clicking Ali's row opens the message editor, and the edited text, not the template's,
        // must be what gets sent.
        row(0).performClick();
        field(dialog()).setText("Ali bugün derse katıldı");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        phone();
        row(0).findViewById(R.id.check).performClick();
        row(1).findViewById(R.id.check).performClick();
        // Sends the two ticked records one at a time: the second message leaves only after the
        // first one's sent report arrives.
        action(R.id.gonder);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextMultipartParams first = sms.getLastSentMultipartTextMessageParams();
        // Ali's number comes from the sample data, and the edited text fits in one part.
        assertEquals("5551234567", first.getDestinationAddress());
        assertEquals(List.of("Ali bugün derse katıldı"), first.getParts());
        // Firing the first part's sent intent with RESULT_OK reports the message as sent, which
        // gives r1 status 1.
        first.getSentIntents().get(0).send(activity, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, status("r1"));
        ShadowSmsManager.TextMultipartParams second = sms.getLastSentMultipartTextMessageParams();
        assertEquals("3122223344", second.getDestinationAddress());
        // A generic failure on the second message gives r2 status 3; the first message's delivery
        // report then raises r1 from 1 to 2.
        second.getSentIntents().get(0).send(activity, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        first.getDeliveryIntents().get(0).send(activity, Activity.RESULT_OK, null);
        idle();
        assertEquals(2, status("r1"));
        assertEquals(3, status("r2"));
    }

    /**
     * Counts the receivers registered on the application whose filter listens for SMS_SENT or
     * SMS_DELIVERED.
     */
    static long smsReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("SMS_SENT") || w.intentFilter.hasAction("SMS_DELIVERED")).count();
    }

    @Test
    public void aSecondPhoneSendDropsTheFirstOnesReceiversAndLeavingDropsTheRest() {
        showDay();
        phone();
        row(0).findViewById(R.id.check).performClick();
        // Sending twice must leave only the second send's receivers registered, and leaving the
        // screen must unregister those too.
        action(R.id.gonder);
        action(R.id.gonder);
        // The count is two, not four, because the second send unregistered the first send's pair.
        assertEquals(2, smsReceivers());
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(0, smsReceivers());
    }

    /** Ticks the first two rows and sends them through the account with this password. */
    void accountSend(String password) {
        row(0).findViewById(R.id.check).performClick();
        row(1).findViewById(R.id.check).performClick();
        // Opens the account form, whose first three fields take the account name, the password and
        // the sender title OKUL.
        action(R.id.hesap_gonder);
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.view.ViewGroup form = form(d);
        ((EditText) form.getChildAt(0)).setText("ogretmen");
        ((EditText) form.getChildAt(1)).setText(password);
        ((EditText) form.getChildAt(2)).setText("OKUL");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void accountSendsTheTickedRecordsAndTheirReportMarksDeliveredAndFailed() throws Exception {
        // Starts the local SMS gateway from its properties file and points the app at its base
        // URL; gateway calls then run on the calling thread.
        MainActivity.apiBaseUrl = SmsGateway.start("stubs/gateway/gateway.properties");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        showDay();
        // A wrong password is refused with a toast and stamps no reference number.
        accountSend("yanlis");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("şifre hatalı"));
        assertNull(at(T + "teacher-date/ogretmen1/" + DAY + "/r1/refNo"));
        accountSend("sifre123");
        // The gateway's reference number is stamped on both ticked records, in their teacher-date
        // copies and in their student copies.
        Object refNo = at(T + "teacher-date/ogretmen1/" + DAY + "/r1/refNo");
        assertTrue(((Number) refNo).intValue() > 0);
        for (String copy : List.of("teacher-date/ogretmen1/" + DAY + "/r2", "student/ogr1/r1", "student/ogr2/r2"))
            assertEquals(refNo, at(T + copy + "/refNo"));
        // the template's message takes two parts, one credit each
        assertEquals(96, activity.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getInt("kalanSMS", 0));
        // the day's records are read when it is picked, so the reference number shows on picking it again
        showDay();
        // Clicking the row and pressing the negative button asks for the report, which marks r1 as
        // delivered and r2 as failed.
        row(0).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, status("r1"));
        assertEquals(3, status("r2"));
    }

    @Test
    public void reportOfAReferenceNumberLeavesTheOtherTickedRecordsAlone() throws Exception {
        MainActivity.apiBaseUrl = SmsGateway.start("stubs/gateway/gateway.properties");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Filtering on Ali Yılmaz lists kayit1, r1 and r6, and accountSend sends the first two
        // rows.
        select(records.studentSpinner, "Ali Yılmaz");
        accountSend("sifre123");
        // picked again to read the reference number of kayit1 and r1; r6, same number, was not sent
        select(records.studentSpinner, "Tüm Öğrenciler");
        select(records.studentSpinner, "Ali Yılmaz");
        // r6 is ticked as well, so asking for row 0's report must update only the records stamped
        // with the reported number: r1 gets 2 and r6 gets no status.
        assertEquals("r6", records.visibleRecords.get(2).getKey());
        row(2).findViewById(R.id.check).performClick();
        row(0).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2L, at(T + "student/ogr1/r1/smsStatus"));
        assertNull(at(T + "student/ogr1/r6/smsStatus"));
    }

    @Test
    public void deletingARecordAfterItsBehaviourIsEditedLeavesNothingBehind() {
        // The behaviour's name is edited through the repository before the day holding kayit1 is
        // opened; kayit1 must still be removed from both copies.
        BehaviourEntry dav1 = FirebaseDatabase.getInstance().getReference().child("data/behaviours-teacher/ogretmen1/dav1").get().getResult().getValue(BehaviourEntry.class);
        dav1.setDavranisadi("Derse katıldı");
        records.recordRepository.updateBehaviourDetails(dav1);
        // 2026-12-14 holds the sample's kayit1 for Ali Yılmaz in Matematik.
        pickDay(records.dateView, 2026, 12, 14);
        select(records.lessonSpinner, "Matematik");
        assertEquals(List.of("Ali Yılmaz"), rows());
        row(0).findViewById(R.id.check).performClick();
        action(R.id.sil);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(at(T + "teacher-date/ogretmen1/2026-12-14/kayit1"));
        assertNull(at(T + "student/ogr1/kayit1"));
        // Picking the day again reloads it from the database, which now holds nothing for it.
        pickDay(records.dateView, 2026, 12, 14);
        assertEquals(List.of(), rows());
    }

    BehaviourFragment grid() {
        // The records screen's add button opens the behaviour grid in the container, and lesson
        // Matematik is then picked.
        records.addButton.performClick();
        idle();
        BehaviourFragment grid = (BehaviourFragment) shown();
        select(grid.lessonSpinner, "Matematik");
        return grid;
    }

    @Test
    public void recordingABehaviourWritesTheRecordAndASecondTapOnlyWarns() {
        BehaviourFragment grid = grid();
        // Tapping the first cell records the first behaviour for the selected student, and the
        // dialog asks for a description, which is stored as desc.
        grid.recyclerView.getChildAt(0).performClick();
        field(dialog()).setText("Sözlüde");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The new record sits under the grid's formatted date, today by default, and is the only
        // record that day.
        Map<?, ?> day = (Map<?, ?>) at(T + "teacher-date/ogretmen1/" + grid.formattedDate);
        assertEquals(1, day.size());
        Map<?, ?> record = (Map<?, ?>) day.values().iterator().next();
        assertEquals("ogr1", record.get("studentKey"));
        assertEquals("dav1", record.get("behaviourKey"));
        assertEquals("Sözlüde", record.get("desc"));
        // Tapping the same cell again only shows the already-exists toast, and the day still holds
        // one record.
        grid.recyclerView.getChildAt(0).performClick();
        idle();
        assertEquals(activity.getString(R.string.alredy_exist, "Derse etkin katıldı", "Ali Yılmaz"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((Map<?, ?>) at(T + "teacher-date/ogretmen1/" + grid.formattedDate)).size());
    }

    @Test
    public void newBehaviourKeepsTypeAndSignedScoreAndNeedsAName() {
        BehaviourFragment grid = grid();
        grid.addButton.performClick();
        idle();
        // Score 4 with radio1 and no name: confirming keeps the dialog open and sets the invalid
        // error on the name field.
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.txtAge)).setText("4");
        d.findViewById(R.id.radio1).performClick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(d.isShowing());
        assertEquals(activity.getString(R.string.invalid), ((EditText) d.findViewById(R.id.txtDavranisAdi)).getError());
        ((EditText) d.findViewById(R.id.txtDavranisAdi)).setText("Arkadaşına yardım etti");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        Map<?, ?> saved = null;
        for (Object b : ((Map<?, ?>) at("data/behaviours-teacher/ogretmen1")).values())
            if ("Arkadaşına yardım etti".equals(((Map<?, ?>) b).get("davranisadi"))) saved = (Map<?, ?>) b;
        // radio1 makes the type -1, and the score takes that sign, so 4 is stored as -4.
        assertEquals(-1L, ((Number) saved.get("tur")).longValue());
        assertEquals(-4L, ((Number) saved.get("puan")).longValue());
        // The grid had two behaviours, so the new one makes three.
        assertEquals(3, grid.adapter.getItemCount());
    }

    static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.txtad)).getText().toString());
        return out;
    }

    @Test
    public void removingPositionsTellsTheGridOfEachRemovalOnce() {
        BehaviourFragment grid = grid();
        List<BehaviourEntry> entries = new ArrayList<>();
        // Seven entries, B1 to B7 with scores 1 to 7, in a fresh adapter set on the grid's list.
        for (int i = 1; i <= 7; i++) entries.add(new BehaviourEntry("b" + i, "B" + i, 1, i));
        BehaviourAdapter adapter = new BehaviourAdapter(activity, grid, entries);
        grid.recyclerView.setAdapter(adapter);
        idle();
        // one run, then two lone positions, the last of them alone in the list
        adapter.removePositions(new ArrayList<>(List.of(0, 1)));
        idle();
        assertEquals(List.of("B3", "B4", "B5", "B6", "B7"), titles(grid.recyclerView));
        // Positions count within the current list, so 0 and 2 of B3 to B7 are B3 and B5.
        adapter.removePositions(new ArrayList<>(List.of(0, 2)));
        idle();
        assertEquals(List.of("B4", "B6", "B7"), titles(grid.recyclerView));
    }

    @Test
    public void behaviourEntriesWithOneKeyAreOneInAHashSet() {
        // Entries with equal keys are equal whatever their name, type or score.
        assertEquals(1, new HashSet<>(List.of(new BehaviourEntry("dav1", "A", 1, 5), new BehaviourEntry("dav1", "B", -1, -2))).size());
    }

    @Test
    public void behaviourGridKeepsItsStudentWhenTheActivityIsRecreated() {
        grid();
        // Recreating rebuilds the activity and its fragments, so the grid is looked up again among
        // the restored fragments.
        controller.recreate();
        activity = controller.get();
        idle();
        BehaviourFragment grid = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof BehaviourFragment) grid = (BehaviourFragment) f;
        // The student spinner shows name and school number; the restored grid keeps Ali Yılmaz,
        // 101, and the lesson's two behaviours.
        assertEquals("Ali Yılmaz-101", grid.studentSpinner.getSelectedItem());
        assertEquals(2, grid.adapter.getItemCount());
    }

    @Test
    public void futureDateIsRefused() {
        BehaviourFragment grid = grid();
        String today = grid.dateText.getText().toString();
        // A day in 2100 is refused with a toast, and the shown date stays today's.
        pickDay(grid.dateText, 2100, 1, 1);
        assertEquals(activity.getString(R.string.future_date_not_allowed), ShadowToast.getTextOfLatestToast());
        assertEquals(today, grid.dateText.getText().toString());
    }

    @Test
    public void longPressOnPhotoTakesAndUploadsTheStudentsPhoto() {
        BehaviourFragment grid = grid();
        // A long press on the photo starts the camera for a result, and the test builds that
        // camera activity from the started intent.
        grid.photoView.performLongClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
        camera.findViewById(R.id.btnCapture).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The upload is named by school and school number, so Ali's photo lands at okul1/101 under
        // the storage folder.
        File photo = new File(storage.getRoot(), "images/students-school/okul1/101");
        assertTrue(photo.length() > 0);
        assertEquals(android.net.Uri.fromFile(photo).toString(), shadowOf(camera).getResultIntent().getStringExtra("photoUrl"));
        // Handing the camera's result back to the activity stores the photo's file URI on ogr1's
        // class copy.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        idle();
        assertEquals(android.net.Uri.fromFile(photo).toString(), at("data/students-class/sinif8a/ogr1/photoUrl"));
    }

    @Test
    public void cameraComesBackAfterAPauseAndAFailedUploadCanBeRetaken() throws Exception {
        BehaviourFragment grid = grid();
        grid.photoView.performLongClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Pausing and resuming before the capture checks that the camera comes back usable.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started).setup().pause().resume().get();
        // A file where the storage folder should be: the upload fails.
        System.setProperty("firebase.storage.dir", storage.newFile().getPath());
        camera.findViewById(R.id.btnCapture).performClick();
        idle();
        assertEquals(activity.getString(R.string.error_occured), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        // After the failed upload the preview runs again, so the photo can be retaken.
        assertTrue(shadowOf((android.hardware.Camera) org.robolectric.util.ReflectionHelpers.getField(camera, "camera")).isPreviewing());
        // With the storage folder restored, the second capture succeeds.
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
        camera.findViewById(R.id.btnCapture).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }
}
