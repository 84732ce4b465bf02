/*
 * Drives MainActivity's exams list and results screens under Robolectric against the sample data
 * plus the extra entries added in start(). Each test clicks views, dialog buttons and menu items,
 * then checks both the rows drawn on screen and the database paths the screens write. After almost
 * every click the main looper has to be idled, or posted work and database callbacks have not run
 * yet when the assertions read. The rows and texts helpers turn a RecyclerView into strings. The
 * open helper goes from the exams list into one exam's results, and the at helper reads a database
 * value back.
 */
package com.sysalio.okuloskopsms.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.kennyc.view.MultiStateView;
import com.sysalio.okuloskopsms.MainActivity;
import com.sysalio.okuloskopsms.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.data.MultiSelectSpinner;

/** The exams and results screens on the sample data, opened from the front screen. */
@RunWith(RobolectricTestRunner.class)
public class ExamsScreensTest {
    /**
     * Prefix of the okul1 2022-2023 subtree; every exam, question and result path the tests read
     * or write is built on it.
     */
    static final String T = "temp/okul1/2022-2023/";
    /**
     * Set by start() before each test and read by every helper that looks up views, dialogs or
     * fragments.
     */
    MainActivity activity;

    /**
     * The JSON is edited and then loaded in one piece, and the uid is stored, before the activity
     * is built, so the first screen already sees the extra entries and the teacher.
     */
    @Before
    public void start() throws Exception {
        // Besides the sample exam: sinav2 (taken by ogr2 and ogr4) and sinav3, hidden by dontshow.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/sample-data.json")), StandardCharsets.UTF_8));
        // A live reference into data: the puts below change data itself, which is serialized only
        // at the load further down.
        JSONObject year = data.getJSONObject("temp").getJSONObject("okul1").getJSONObject("2022-2023");
        // put returns the same JSONObject, so both entries land under ogretmen1; org.json accepts
        // the unquoted keys and single-quoted strings in these literals.
        year.getJSONObject("exams-teacher").getJSONObject("ogretmen1")
                .put("sinav2", new JSONObject("{key:sinav2,name:'2. Yazılı',lessonkey:ders1,lessonName:Matematik,qcount:5}"))
                .put("sinav3", new JSONObject("{key:sinav3,name:'Gizli',lessonkey:ders1,lessonName:Matematik,qcount:5}"));
        // sinav2 gets the very object that holds sinav1's questions; the tree is serialized after
        // this, so the database ends up with two separate copies.
        year.getJSONObject("questions-exam").put("sinav2", year.getJSONObject("questions-exam").getJSONObject("sinav1"));
        // The p values of ogr2's five answers add up to its point: 20 + 20 + 0 + 0 + 0 = 40. ogr4
        // has a point but no answer list.
        year.getJSONObject("results-exam").put("sinav2", new JSONObject("{ogr2:{key:ogr2,studentKey:ogr2,examKey:sinav2,point:40,"
                + "a:[{marked:A,result:D,p:20},{marked:B,result:D,p:20},{marked:C,result:Y,p:0},{marked:D,result:Y,p:0},{marked:' ',result:B,p:0}]},"
                + "ogr4:{key:ogr4,studentKey:ogr4,examKey:sinav2,point:100}}"));
        // dontshow sits under data/teachers and not under the year; sinav3 is stored but expected
        // to stay off the list.
        data.getJSONObject("data").getJSONObject("teachers").getJSONObject("ogretmen1").put("dontshow", new JSONObject("{sinav3:true}"));
        // The tree is serialized once here, so edits made to data after this line never reach the
        // database.
        FirebaseDatabase.getInstance().loadJson(new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)));
        // commit() writes synchronously, so the uid is already stored when the activity is built
        // on the next line.
        RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit().putString("uid", "ogretmen1").commit();
        // setup() takes the activity through create, start, resume and making it visible.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The exams list opens from the front screen's button; the idle that follows lets it fill
        // before any test starts.
        activity.findViewById(R.id.btnExams).performClick();
        idle();
    }

    static void idle() {
        // Runs every task already queued on the paused main looper, including ones those tasks
        // post in turn.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object at(String path) {
        // getResult() is read at once, so this depends on get() returning a task that is already
        // complete; an incomplete task would throw. Callers go through Number for numeric values
        // and through Map for nodes with children.
        return FirebaseDatabase.getInstance().getReference().child(path).get().getResult().getValue();
    }

    <F> F shown(Class<F> type) {
        // Returns the fragment now in the main container; Class.cast gives null when the container
        // is empty and throws when the fragment has another type.
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.My_Container_1_ID));
    }

    /** Texts of the visible rows of a list, each row's TextViews joined by "|". */
    static List<String> rows(RecyclerView list) {
        // The RecyclerView creates child rows only after a measure and layout pass. A measure spec
        // of 0 is UNSPECIFIED, and the 1000 by 5000 layout leaves room for all the rows these
        // tests expect.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).getVisibility() == View.VISIBLE) out.add(texts(list.getChildAt(i)));
        return out;
    }

    static String texts(View v) {
        // A depth-first walk over the view tree. CompoundButtons are TextViews too and are
        // skipped, so check boxes add nothing. An empty TextView still adds its "|", which is why
        // a result with no marks reads "102 - Zeynep Kaya||0|".
        if (v instanceof TextView && !(v instanceof android.widget.CompoundButton)) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup adds the empty string.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    ResultsFragment open(int row) {
        RecyclerView list = activity.findViewById(R.id.messages_list);
        // Called only for its layout pass, so that child number row exists before the click.
        rows(list);
        list.getChildAt(row).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The click must show a ProgressDialog synchronously; one idle has to finish the load and
        // hide it again before the results fragment is returned.
        assertTrue(progress instanceof android.app.ProgressDialog && progress.isShowing());
        idle();
        assertFalse(progress.isShowing());
        return shown(ResultsFragment.class);
    }

    RecyclerView resultList() {
        return activity.findViewById(R.id.recyclerview);
    }

    View row(int i) {
        // Lays the list out again on every call, because filters, deletes and merges rebind rows
        // between lookups.
        rows(resultList());
        return resultList().getChildAt(i);
    }

    /** The view an AlertDialog was given. */
    static ViewGroup form(AlertDialog d) {
        // Appcompat's AlertDialog puts the view given to it inside its R.id.custom frame, and
        // child 0 is that view. The framework dialogs further down use android.R.id.custom
        // instead.
        return (ViewGroup) ((ViewGroup) d.findViewById(R.id.custom)).getChildAt(0);
    }

    /**
     * Performs the action-mode menu item with this id as a tap would, with no extra flags. Every
     * caller ticks a row's check box first.
     */
    static void action(ResultsFragment f, int item) {
        ((ActionMode) f.actionMode).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void examsListHidesDontshowAndAddExamChecksInOrder() {
        // sinav3 is left out; each row reads name, then lesson and question count, here 5.
        assertEquals(List.of("1. Yazılı|Matematik - 5|", "2. Yazılı|Matematik - 5|"), rows(activity.findViewById(R.id.messages_list)));
        MultiStateView state = activity.findViewById(R.id.multiStateView);
        // The add button is reached through the empty-state view even though the list is not
        // empty; getView returns that view whatever state is showing.
        state.getView(MultiStateView.VIEW_STATE_EMPTY).findViewById(R.id.add).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup form = form(dialog);
        MultiSelectSpinner lesson = (MultiSelectSpinner) form.getChildAt(0);
        // The dialog's form holds, in this order, the lesson picker, the name, the question count
        // and the point per question.
        EditText name = (EditText) form.getChildAt(1), count = (EditText) form.getChildAt(2), point = (EditText) form.getChildAt(3);
        View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Each OK click stops at the first failing check. Every step below fixes one field and
        // then asserts that the next field has no error yet, which proves the order lesson, name,
        // count, point.
        count.setText("");
        ok.performClick();
        // A missing lesson is reported by a toast and not by a field error.
        assertEquals(activity.getString(R.string.no_lesson_selected), ShadowToast.getTextOfLatestToast());
        assertNull(name.getError());
        // Ticks the first lesson the way a multi-choice click would.
        lesson.onClick(null, 0, true);
        ok.performClick();
        assertEquals(activity.getString(R.string.name_is_too_short), name.getError());
        assertNull(count.getError());
        name.setText("Deneme");
        point.setText("");
        ok.performClick();
        assertEquals(activity.getString(R.string.qcount_is_too_short), count.getError());
        assertNull(point.getError());
        count.setText("3");
        ok.performClick();
        assertEquals(activity.getString(R.string.qpoint_is_too_short), point.getError());
        // A failed check leaves the dialog open.
        assertTrue(dialog.isShowing());
        point.setText("10");
        ok.performClick();
        idle();
        assertFalse(dialog.isShowing());
        java.util.Map<?, ?> exams = (java.util.Map<?, ?>) at(T + "exams-teacher/ogretmen1");
        // sinav1, sinav2 and the hidden sinav3, plus the new exam: 4 entries.
        assertEquals(4, exams.size());
        String key = null;
        // The new exam is the one key that does not start with sinav.
        for (Object k : exams.keySet()) if (!k.toString().startsWith("sinav")) key = k.toString();
        assertEquals("Deneme", at(T + "exams-teacher/ogretmen1/" + key + "/name"));
        String lessonKey = (String) at(T + "exams-teacher/ogretmen1/" + key + "/lessonkey");
        // The stored lessonkey resolves to the name of the lesson that was ticked.
        assertEquals(lesson.getSelectedAdlar()[0], at("data/lessons-teacher/ogretmen1/" + lessonKey + "/name"));
        // With count 3 and point 10, question 3 is stored with point 10 and there is no question
        // 4.
        assertEquals(10L, ((Number) at(T + "questions-exam/" + key + "/3/point")).longValue());
        assertNull(at(T + "questions-exam/" + key + "/4"));
        // The list grows from 2 rows to 3 without being reopened.
        assertEquals(3, rows(activity.findViewById(R.id.messages_list)).size());
    }

    @Test
    public void resultsShowAveragesFilterPhotoMissingMobileAndDelete() {
        // Row 0 is sinav1, whose two results come from the sample data.
        ResultsFragment f = open(0);
        assertEquals(List.of("101 - Ali Yılmaz|ABCDb|80|", "201 - Mehmet Çelik|AcC A|60|"), rows(resultList()));
        // class averages reach the message: overall 70, 8A 80
        activity.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit().putString("sonucsmssablon", "#a #o1 #o2").commit();
        // The template set just before this asks for the name and two averages: 70 = (80 + 60) / 2
        // overall, and 80 for 8A, where only the student with 80 is.
        row(0).findViewById(R.id.imgmesaj).performClick();
        AlertDialog sms = (AlertDialog) ShadowDialog.getLatestDialog();
        // Formatted with the default locale, as the message is, so the decimal separator matches
        // whatever the locale gives.
        java.text.DecimalFormat d = new java.text.DecimalFormat("0.00");
        assertEquals("Ali Yılmaz " + d.format(70) + " " + d.format(80), ((EditText) form(sms).getChildAt(0)).getText().toString());
        // Closed so that the next dialog lookup cannot return this one.
        sms.dismiss();
        // the class list in the action bar: all classes, 8A, 8B
        assertEquals(3, activity.getSupportActionBar().getNavigationItemCount());
        // The 8B entry is found with a SchoolClass built from "sinif8b" and two empty strings, so
        // this depends on its equals matching on what that leaves set.
        activity.getSupportActionBar().setSelectedNavigationItem(f.classGroups.indexOf(new com.sysalio.okuloskopsms.models.firebase.SchoolClass("sinif8b", "", "")));
        idle();
        assertEquals(List.of("201 - Mehmet Çelik|AcC A|60|"), rows(resultList()));
        // Back to all classes, so the later steps see every row.
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        idle();
        // the photo view opens from the student's picture and closes again
        MultiStateView state = activity.findViewById(R.id.multiStateView);
        row(0).findViewById(R.id.imgOgrenci).performClick();
        // The student's picture switches the MultiStateView to state 4, and the close button in
        // that state's view goes back to state 0.
        assertEquals(4, state.getViewState());
        state.getView(4).findViewById(R.id.btnClose).performClick();
        assertEquals(0, state.getViewState());
        // missing students get empty results
        shadowOf(activity).clickMenuItem(R.id.missingStudents);
        idle();
        List<String> all = rows(resultList());
        // The 2 results plus 2 students with none: 4 rows.
        assertEquals(4, all.size());
        assertTrue(all.contains("102 - Zeynep Kaya||0|"));
        // a new mobile goes to the student and the result
        row(0).performLongClick();
        AlertDialog mobile = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form(mobile).getChildAt(0)).setText("5550001122");
        mobile.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // One OK writes the number in three places: the student record under its number, and the
        // result under both results-exam and results-student.
        assertEquals("5550001122", at("data/students-school/okul1/101/mobile"));
        assertEquals("5550001122", at(T + "results-exam/sinav1/ogr1/mobile"));
        assertEquals("5550001122", at(T + "results-student/ogr1/sinav1/mobile"));
        // deleting the selected row removes the result
        row(1).findViewById(R.id.check).performClick();
        action(f, R.id.sil);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(at(T + "results-exam/sinav1/ogr3"));
        // 4 rows minus the deleted one.
        assertEquals(3, rows(resultList()).size());
    }

    @Test
    public void sortingByPointKeepsEqualPointsInPlace() {
        // Gives ogr3 the same point as ogr1 before the exam is opened, so both results have 80.
        FirebaseDatabase.getInstance().getReference().child(T + "results-exam/sinav1/ogr3/point").setValue(80);
        ResultsFragment f = open(0);
        List<String> shown = rows(resultList());
        f.onOptionsItemSelected(new RoboMenuItem(R.id.sirala_puan));
        // The sort by point leaves the two equal rows in the order they were shown in.
        assertEquals(shown, rows(resultList()));
    }

    void mergeDialog(ResultsFragment f) {
        // Opens the merge dialog from the options menu; the idle lets it load its lists.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.merge_exams));
        idle();
    }

    @Test
    public void mergingLoadsBothExamsAndUndoingRemovesThem() {
        ResultsFragment f = open(0);
        mergeDialog(f);
        // A framework AlertDialog, so its content sits under android.R.id.custom.
        android.app.AlertDialog merge = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The first child of the dialog's pane is the spinner of exams to merge with.
        Spinner exams = (Spinner) ((ViewGroup) ((ViewGroup) merge.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        exams.setSelection(1);
        idle();
        // Position 1 holds sinav2.
        assertEquals("sinav2", ((com.sysalio.okuloskopsms.models.firebase.ExamForm) exams.getSelectedItem()).key);
        merge.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // sinav2's questions are a copy of sinav1's, so the merge stores a matching in both
        // directions: here q1 to 1 in sinav1's map and q5 to 5 in sinav2's.
        assertEquals(1L, ((Number) at(T + "exams-teacher/ogretmen1/sinav1/qMap/sinav2/q1")).longValue());
        assertEquals(5L, ((Number) at(T + "exams-teacher/ogretmen1/sinav2/qMap/sinav1/q5")).longValue());
        assertEquals(List.of("sinav2"), at(T + "exams-teacher/ogretmen1/sinav1/subExams"));
        List<String> all = rows(resultList());
        assertEquals(4, all.size());
        // sinav2's two results are added to sinav1's two. Zeynep's row has the * prefix, and its
        // marks come from sinav2's data: upper case for the two answers with result D, lower case
        // for the two with Y, and a blank for the unmarked one.
        assertTrue(all.contains("102 - *Zeynep Kaya|ABcd |40|"));
        mergeDialog(f);
        merge = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button undoes the merge: both maps and the sub-exam list are removed, and
        // the list goes back to sinav1's 2 results.
        merge.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertNull(at(T + "exams-teacher/ogretmen1/sinav1/qMap"));
        assertNull(at(T + "exams-teacher/ogretmen1/sinav2/subExams"));
        assertEquals(2, rows(resultList()).size());
    }

    @Test
    public void subExamResultFollowsTheMatchesAndAnUnmatchedQuestionCanBeMatched() {
        // sinav1 is merged with sinav2, questions 1 and 2 swapped and 5 unmatched; ogr3's result there is sinav2's
        FirebaseDatabase.getInstance().getReference().child(T + "exams-teacher/ogretmen1/sinav1/subExams").setValue(List.of("sinav2"));
        // q1 and q2 are swapped, q3 and q4 keep their numbers, and q5 has no entry.
        FirebaseDatabase.getInstance().getReference().child(T + "exams-teacher/ogretmen1/sinav1/qMap/sinav2").setValue(java.util.Map.of("q1", 2, "q2", 1, "q3", 3, "q4", 4));
        // ogr3's result is now read as a sinav2 result through the map above.
        FirebaseDatabase.getInstance().getReference().child(T + "results-exam/sinav1/ogr3/examKey").setValue("sinav2");
        idle();
        ResultsFragment f = open(0);
        // Mehmet's marks in sinav1 read "AcC A". Through the map, question 1 takes the second mark
        // c and question 2 the first mark A; 3 and 4 are unchanged, and the unmatched fifth mark
        // is dropped, which gives "cAC ". The point stays 60.
        assertTrue(rows(resultList()).contains("201 - Mehmet Çelik|cAC |60|"));
        // The same row must come out of a reload.
        f.reloadData();
        idle();
        assertTrue(rows(resultList()).contains("201 - Mehmet Çelik|cAC |60|"));
        mergeDialog(f);
        ViewGroup pane = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        // The pane's second child holds the matching row; its third child holds the matchings
        // spinner at index 0 and the target question spinner at index 1.
        Spinner matches = (Spinner) ((ViewGroup) ((ViewGroup) pane.getChildAt(1)).getChildAt(2)).getChildAt(0);
        // Each entry reads "question -> match"; the unmatched question 5 shows 0.
        assertEquals("5 -> 0", matches.getItemAtPosition(4));
        // matching question 5 to 5, which no other question holds, changes its entry only
        matches.setSelection(4);
        idle();
        ((Spinner) ((ViewGroup) ((ViewGroup) pane.getChildAt(1)).getChildAt(2)).getChildAt(1)).setSelection(4);
        idle();
        // Entry 1 still reads 1 -> 2: only entry 5 changed.
        assertEquals(List.of("1 -> 2", "5 -> 5"), List.of(matches.getItemAtPosition(0), matches.getItemAtPosition(4)));
    }

    @Test
    public void accountSendsTheTickedResultsAndTheirReportMarksDeliveredAndFailed() throws Exception {
        // The gateway is started from its properties file, and the base URL it returns becomes the
        // app's API address.
        MainActivity.apiBaseUrl = gateway.SmsGateway.start("stubs/gateway/gateway.properties");
        // AsyncTasks then run inline on the thread that calls execute, so each request has
        // finished before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Student 201 is given a mobile, so both ticked results can be sent.
        FirebaseDatabase.getInstance().getReference().child("data/students-school/okul1/201/mobile").setValue("3121112233");
        ResultsFragment f = open(0);
        row(0).findViewById(R.id.check).performClick();
        row(1).findViewById(R.id.check).performClick();
        // Ticking rows puts the fragment into action mode; the item used here asks for the account
        // form.
        action(f, R.id.hesap_gonder);
        android.app.AlertDialog account = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup form = (ViewGroup) ((ViewGroup) account.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("ogretmen");
        ((EditText) form.getChildAt(1)).setText("sifre123");
        account.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Object refNo = at(T + "results-exam/sinav1/ogr1/refNo");
        // The send returns one positive reference number. It is stored in all four copies of the
        // two results, which shows that the two results went out as one batch.
        assertTrue(((Number) refNo).intValue() > 0);
        for (String copy : List.of("results-student/ogr1/sinav1", "results-exam/sinav1/ogr3", "results-student/ogr3/sinav1"))
            assertEquals(refNo, at(T + copy + "/refNo"));
        // The send also stores 98 as kalanSMS.
        assertEquals(98, activity.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getInt("kalanSMS", 0));
        // the results are read when the exam is opened, so its reference number shows on opening it again
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // Opening the exam again reads the results with their reference numbers.
        open(0);
        row(0).findViewById(R.id.imgmesaj).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The report gives the two results different statuses, 2 and 3, written to both copies.
        assertEquals(2L, ((Number) at(T + "results-exam/sinav1/ogr1/smsStatus")).longValue());
        assertEquals(3L, ((Number) at(T + "results-student/ogr3/sinav1/smsStatus")).longValue());
    }

    @Test
    public void deviceSendMarksResultsSent() {
        ResultsFragment f = open(0);
        // Without these permissions the device send path is not taken.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
        // Robolectric serves no "isms" service on sdk 35; divideMessage needs one for the subscription id.
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", com.android.internal.telephony.ISms.class, new com.android.internal.telephony.ISms.Default() {
            @Override
            public android.os.IBinder asBinder() {
                return new android.os.Binder();
            }
        });
        // Runs the send task inline, so the message is handed to SmsManager before the next lines.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        row(0).findViewById(R.id.check).performClick();
        action(f, R.id.gonder);
        idle();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The message goes to row 0's student.
        assertEquals("5551234567", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The id that the sent and delivered broadcasts carry as mesajid, so the receivers can
        // find this result.
        int id = f.results.get(0).id;
        // one sent report per part; the status changes once every part is out
        for (int part = sms.getLastSentMultipartTextMessageParams().getParts().size(); part > 0; part--) {
            assertNull(at(T + "results-exam/sinav1/ogr1/smsStatus"));
            // Sent with result code RESULT_OK, as the radio would report a part that went out.
            activity.sendOrderedBroadcast(new Intent("SMS_SENT").putExtra("mesajid", id), null, null, null, Activity.RESULT_OK, null, null);
            idle();
        }
        // Status 1 is written only after the last part's broadcast.
        assertEquals(1L, ((Number) at(T + "results-exam/sinav1/ogr1/smsStatus")).longValue());
        activity.sendOrderedBroadcast(new Intent("SMS_DELIVERED").putExtra("mesajid", id), null, null, null, Activity.RESULT_OK, null, null);
        idle();
        // The delivered broadcast writes 2, as shown in the results-student copy.
        assertEquals(2L, ((Number) at(T + "results-student/ogr1/sinav1/smsStatus")).longValue());
        // a second send lets the first one's receivers go, and leaving the screen lets its own go
        row(0).findViewById(R.id.check).performClick();
        action(f, R.id.gonder);
        idle();
        // Exactly one receiver per action is left after the second send.
        assertEquals(List.of(1, 1), List.of(receivers("SMS_SENT"), receivers("SMS_DELIVERED")));
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // Going back from the screen unregisters the remaining receivers.
        assertEquals(List.of(0, 0), List.of(receivers("SMS_SENT"), receivers("SMS_DELIVERED")));
    }

    static int receivers(String action) {
        // Counts the receivers registered across the application for this action.
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).size();
    }
}
