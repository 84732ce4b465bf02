/*
 * Drives the SMS screens end to end inside a host activity: the outbox list, the recipient grid
 * and the compose screen, plus the local Mesajlar table they share. Each test loads a small
 * student tree into the database and opens one fragment in the host's container. It then clicks,
 * presses dialog buttons or sends broadcasts, idling the main looper after each step so posted
 * work runs. Results are read back from the fragments' public fields, the action bar subtitle,
 * saved preferences and direct SQL. Sending tests grant SMS permissions, give SmsManager a
 * subscription id and run async tasks inline, then feed SMS_SENT and SMS_DELIVERED results back by
 * ordered broadcast.
 */
package app.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.data.MessageDatabaseHelper;

import com.google.firebase.database.FirebaseDatabase;
import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.School;
import com.sysalio.okuloskopsms.models.firebase.Teacher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SmsScreensTest {
    // Class 5-A: Ali with a number, Ayse without; class 6-B: Can with two numbers.
    private static final String DATA = "{\"data\":{\"students-school\":{\"okul1\":{"
            + "\"101\":{\"key\":\"s1\",\"name\":\"Ali\",\"classkey\":\"c5a\",\"className\":\"5-A\",\"schoolid\":101,\"mobile\":\"5551112233\",\"password\":\"p1\"},"
            + "\"102\":{\"key\":\"s2\",\"name\":\"Ayse\",\"classkey\":\"c5a\",\"className\":\"5-A\",\"schoolid\":102,\"password\":\"p2\"},"
            + "\"201\":{\"key\":\"s3\",\"name\":\"Can\",\"classkey\":\"c6b\",\"className\":\"6-B\",\"schoolid\":201,\"mobile\":\"5552223344,5553334455\",\"password\":\"p3\"}}}}}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so recreate can rebuild the same activity, as a configuration change does; activity is
     * reassigned after every rebuild.
     */
    private ActivityController<Host> host;
    private AppCompatActivity activity;
    private School school;

    // The container is made in onCreate, so a recreated activity has it before its fragments return.
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompat needs its theme in place before super.onCreate builds the decor; the
            // action bar read by subtitle comes from it.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.mainactivity);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Loaded before every test so each one sees the three students in DATA.
        FirebaseDatabase.getInstance().loadJson(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)));
        school = new School();
        school.key = "okul1";
        school.name = "Deneme Okulu";
        host = Robolectric.buildActivity(Host.class);
        // setup runs create, start, resume and makes the activity visible, so the container exists
        // before show is called.
        activity = host.setup().get();
    }

    private void recreate() {
        // The old activity is destroyed here, so every helper reads through this field rather than
        // a saved reference.
        activity = host.recreate().get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment show(Fragment f) {
        // commitNow attaches the fragment synchronously; the idle then runs anything it posted to
        // the main looper while starting.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.My_Container_1_ID, f).commitNow();
        idle();
        return f;
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.My_Container_1_ID);
    }

    private void clickGrid(int pos, boolean longClick) {
        GridView grid = current().getView().findViewById(R.id.gridayar);
        // Long clicks call the listener directly with a null row view, so it gets only the
        // position, passed as both position and id.
        if (longClick) grid.getOnItemLongClickListener().onItemLongClick(grid, null, pos, pos);
        else grid.performItemClick(null, pos, pos);
        idle();
    }

    private int gridRows() {
        return ((GridView) current().getView().findViewById(R.id.gridayar)).getAdapter().getCount();
    }

    private String subtitle() {
        return String.valueOf(activity.getSupportActionBar().getSubtitle());
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree has none; it
     * is used on a dialog's decor view to reach its text field without an id.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /**
     * The cast expects the screens to show the AppCompat AlertDialog.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    private Cursor rows(String where) {
        // A fresh helper is opened on each call; columns come back at indexes 0 to 5 in the order
        // listed, and rows come in MesajId order, which is insertion order.
        return new MessageDatabaseHelper(app).getReadableDatabase().rawQuery(
                "SELECT MesajAlici, MesajAdres, MesajMetin, MesajDurum, MesajSil, MesajAciklama FROM Mesajlar WHERE " + where + " ORDER BY MesajId", null);
    }

    private View row(int pos) {
        RecyclerView rv = current().getView().findViewById(R.id.recyclerview);
        // Measuring and laying out at 480x1600 makes the RecyclerView bind holders for its first
        // rows, so findViewHolderForAdapterPosition finds them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private String queue(String name, String address, String text) {
        MessageDatabaseHelper db = new MessageDatabaseHelper(app);
        db.copyDatabaseIfMissing();
        // Returns the new row's id as a string; the last argument ties the row to the school,
        // which the outbox filters by.
        return db.insertMessage("sms", name, address, text, "0", text, school.key);
    }

    // Outbox -> recipients -> compose -> outbox, as the teacher goes through them.
    @Test
    public void selectComposeAndQueue() {
        show(new SmsListFragment(new Teacher(), school));
        // No message is queued yet, but the adapter still reports one row.
        assertEquals(1, ((RecyclerView) current().getView().findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        current().getView().findViewById(R.id.btnTamam).performClick();
        idle();
        assertTrue(current() instanceof SmsSelectionFragment);
        // Visible rows: school, 5-A, 6-B. Long press on 5-A selects it and Ali, not Ayse (no number).
        clickGrid(1, true);
        // The subtitle is the selected string followed directly by the count, with no separator.
        assertEquals(app.getString(R.string.selected) + 1, subtitle());
        // Long press on the school selects every student with a number.
        clickGrid(0, true);
        // The count is 2, not 3: the 5-A student picked earlier is not counted twice.
        assertEquals(app.getString(R.string.selected) + 2, subtitle());
        current().getView().findViewById(R.id.btnTamam).performClick();
        idle();
        SmsComposeFragment compose = (SmsComposeFragment) current();
        // The send button text ends with an arrow and the number of chosen students.
        assertTrue(String.valueOf(compose.sendButton.getText()).endsWith("->2"));
        compose.messageText.setText("Veli #n no #i sifre #p");
        // #n, #i and #p are replaced for each recipient with name, schoolid and password, as the
        // expected rows below show.
        compose.sendButton.performClick();
        idle();
        Cursor c = rows("okulid='okul1'");
        // Two students give three rows because the 6-B student's mobile holds two comma-separated
        // numbers, and each number is queued as its own message.
        assertEquals(3, c.getCount());
        c.moveToFirst();
        // First row: name, first number, filled-in text, MesajDurum 0 and MesajSil 0.
        assertEquals("Ali|5551112233|Veli Ali no 101 sifre p1|0|0", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
        c.moveToNext();
        assertEquals("Can|5552223344|Veli Can no 201 sifre p3", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        c.moveToNext();
        assertEquals("5553334455", c.getString(1));
        // The new text is kept as the second template and remembered.
        assertEquals(2, SmsComposeFragment.loadTemplates(app, "sablonlar").size());
        // The remembered index is 1, the position of the newly saved text in that list.
        assertEquals(1, app.getSharedPreferences("myPrefs", 0).getInt("sonsablon", -1));
        // After queueing, the screen returns to the outbox, which now lists the three new rows.
        assertTrue(current() instanceof SmsListFragment);
        assertEquals(3, ((SmsListFragment) current()).messages.size());
    }

    @Test
    public void studentWithoutNumberOpensEditor() {
        show(new SmsSelectionFragment(new Teacher(), school, null));
        clickGrid(1, false); // expand 5-A: school, 5-A, Ali, Ayse, 6-B
        // Position 3 is the 5-A student without a mobile; a plain click does not select them but
        // opens an editor dialog.
        clickGrid(3, false);
        assertEquals(app.getString(R.string.selected) + 0, subtitle());
        assertTrue(dialog().isShowing());
        // The editor's field starts at "0" for a student with no number.
        assertEquals("0", findEdit(dialog().getWindow().getDecorView()).getText().toString());
    }

    @Test
    public void studentsWithoutClassNameShareOneHeader() {
        // Two extra students with an empty className and the same classkey are written straight to
        // the database before the screen opens.
        for (String no : new String[]{"100", "300"}) {
            Map<String, Object> s = new HashMap<>();
            s.put("key", "s" + no);
            s.put("name", "Ogrenci " + no);
            s.put("classkey", "cx");
            s.put("className", "");
            s.put("schoolid", Integer.valueOf(no));
            FirebaseDatabase.getInstance().getReference().child("data/students-school/okul1/" + no).setValue(s);
        }
        show(new SmsSelectionFragment(new Teacher(), school, null));
        // school, 5-A, 6-B and one header for both students without a class name
        assertEquals(4, gridRows());
    }

    @Test
    public void refreshKeepsOneStudentsListener() {
        SmsSelectionFragment f = (SmsSelectionFragment) show(new SmsSelectionFragment(new Teacher(), school, null));
        // Refreshing twice must replace, not add to, the students listener registered when the
        // screen opened.
        f.refreshStudents();
        f.refreshStudents();
        idle();
        // registrations is read by reflection from the database instance and holds its live
        // listeners.
        List<?> listeners = ReflectionHelpers.getField(FirebaseDatabase.getInstance(), "registrations");
        assertEquals(1, listeners.size());
        // Replacing the screen with a blank fragment must remove the last listener; the same list
        // object is checked again, so its size shows the removal.
        show(new Fragment());
        assertEquals(0, listeners.size());
    }

    // Each screen is rebuilt with what it was given, as on a rotation.
    @Test
    public void screensSurviveRecreation() {
        String id = queue("Ali", "5551112233", "ilk");
        show(new SmsListFragment(new Teacher(), school));
        // The outbox rebuilt from saved state still lists the queued row first.
        recreate();
        assertEquals(id, ((SmsListFragment) current()).messages.get(0).getId());
        show(new SmsSelectionFragment(new Teacher(), school, null));
        clickGrid(1, true); // 5-A and Ali
        recreate();
        // The selection survives, and the grid is back to three rows with no class expanded.
        assertEquals(app.getString(R.string.selected) + 1, subtitle());
        assertEquals(3, gridRows());
        current().getView().findViewById(R.id.btnTamam).performClick();
        idle();
        // The compose screen rebuilt after recreation still counts one recipient.
        recreate();
        assertTrue(String.valueOf(((SmsComposeFragment) current()).sendButton.getText()).endsWith("->1"));
    }

    @Test
    public void firstTemplateIsNeverDeleted() {
        // Templates live as a JSON array string under sablonlar in the default preferences; commit
        // writes synchronously, so the fragment sees them on open.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sablonlar", "[\"A\",\"B\"]").commit();
        // The empty list means no recipients; only the template controls are used here.
        SmsComposeFragment compose = (SmsComposeFragment) show(new SmsComposeFragment(new Teacher(), school, new java.util.ArrayList<>(), null));
        Spinner spinner = compose.getView().findViewById(R.id.sablonlar);
        View del = compose.getView().findViewById(R.id.btnsablonsil);
        // With the first template selected, delete changes nothing and both templates remain.
        del.performClick();
        assertEquals(2, SmsComposeFragment.loadTemplates(app, "sablonlar").size());
        spinner.setSelection(1);
        // With index 1 selected, B is removed, leaving [A].
        del.performClick();
        assertEquals("[A]", SmsComposeFragment.loadTemplates(app, "sablonlar").toString());
        // Once only A is left, a further delete still keeps it.
        del.performClick();
        assertEquals("[A]", SmsComposeFragment.loadTemplates(app, "sablonlar").toString());
    }

    @Test
    public void outboxFiltersEditsAndDeletesSoftly() {
        String pending = queue("Ali", "5551112233", "ilk");
        String sent = queue("Can", "5552223344", "ikinci");
        queue("Baska", "5550000000", "baska okul");
        new MessageDatabaseHelper(app).markSent(sent);
        // Moving the third row to okul2 by SQL checks that the outbox shows only rows of the
        // opened school.
        new MessageDatabaseHelper(app).getWritableDatabase().execSQL("UPDATE Mesajlar SET okulid='okul2' WHERE MesajAlici='Baska'");
        SmsListFragment list = (SmsListFragment) show(new SmsListFragment(new Teacher(), school));
        // Only okul1's pending row shows on the first tab; the row marked sent is left out.
        assertEquals(1, list.messages.size());
        assertEquals(pending, list.messages.get(0).getId());
        // Item 1 switches the list to sent messages, and item 0 below switches back to pending.
        list.onNavigationItemSelected(1, 1);
        assertEquals(sent, list.messages.get(0).getId());
        list.onNavigationItemSelected(0, 0);
        row(0).performClick();
        // Clicking a row opens an editor titled with the recipient's number.
        assertEquals("5551112233", String.valueOf(((TextView) dialog().findViewById(R.id.alertTitle)).getText()));
        findEdit(dialog().getWindow().getDecorView()).setText("yeni metin");
        // Positive saves the edited text in the list and, as checked at the end, in MesajMetin.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("yeni metin", list.messages.get(0).getText());
        row(0).performClick();
        // Neutral starts the delete, and positive on the dialog it then shows confirms it.
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        // With the only pending row gone, the list holds one entry whose id is blank.
        assertEquals("", list.messages.get(0).getId());
        Cursor c = rows("MesajId=" + pending);
        c.moveToFirst();
        // The row stays in the table with its edited text and only MesajSil set to 1, so the
        // delete is soft.
        assertEquals("yeni metin|1", c.getString(2) + "|" + c.getString(4));
    }

    private void report(String action, String id, int code) {
        // The broadcast is ordered with code as its initial result code, so a receiver reading
        // getResultCode sees it as the send outcome; the extra carries the numeric message id.
        app.sendOrderedBroadcast(new Intent(action).putExtra("mesajid", Integer.parseInt(id)), null, null, null, code, null, null);
        idle();
    }

    private void phone() {
        // Both SMS permissions are granted so the send path is not stopped by a permission check.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1); // a phone with one SIM
        // AsyncTasks run inline on the calling thread, so a send is issued before idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private long receivers(String action) {
        // Counts registered receivers whose filter has the action, to check that each is
        // registered once and removed on leaving.
        return shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction(action)).count();
    }

    private String status(String id) {
        Cursor c = rows("MesajId=" + id);
        c.moveToFirst();
        return c.getString(3);
    }

    @Test
    public void sendsFromPhoneAndMarksStatuses() {
        String a = queue("Ali", "5551112233", "mesaj a");
        String b = queue("Can", "5552223344", "mesaj b");
        SmsListFragment list = (SmsListFragment) show(new SmsListFragment(new Teacher(), school));
        phone();
        // Ticking each row's checkbox selects it.
        row(0).findViewById(R.id.check).performClick();
        row(1).findViewById(R.id.check).performClick();
        assertEquals(2, list.countSelected());
        // One message is sent at a time: the next is sent only after the SMS_SENT result for the
        // current one, as the check after the first report shows.
        list.sendSelected();
        idle();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The test does not fix the send order, so the first destination decides which id went
        // first.
        String first = sms.getLastSentMultipartTextMessageParams().getDestinationAddress().equals("5551112233") ? a : b;
        String second = first.equals(a) ? b : a;
        report("SMS_SENT", first, Activity.RESULT_OK);
        assertEquals("1", status(first));
        assertEquals(second.equals(a) ? "5551112233" : "5552223344", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // Status trace: the first message goes from 0 to 1 on sent OK and then to 2 on delivered
        // OK; the second goes to 3 on a generic send failure.
        report("SMS_SENT", second, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        report("SMS_DELIVERED", first, Activity.RESULT_OK);
        assertEquals("2", status(first));
        assertEquals("3", status(second));
    }

    @Test
    public void sendingAgainAndLeavingReleaseReceivers() {
        queue("Ali", "5551112233", "mesaj a");
        SmsListFragment list = (SmsListFragment) show(new SmsListFragment(new Teacher(), school));
        phone();
        row(0).findViewById(R.id.check).performClick();
        list.sendSelected();
        // A second sendSelected while the first is still running must not register the receivers
        // again.
        list.sendSelected();
        idle();
        assertEquals(1, receivers("SMS_SENT"));
        assertEquals(1, receivers("SMS_DELIVERED"));
        // Replacing the list fragment unregisters both receivers.
        show(new Fragment());
        assertEquals(0, receivers("SMS_SENT") + receivers("SMS_DELIVERED"));
    }

    // A two-part message whose parts both fail moves the send on by one recipient, not two.
    @Test
    public void failedPartsMoveOnOnce() {
        for (String no : new String[]{"5551112233", "5552223344", "5553334455"})
            queue("Veli", no, "uzun mesaj ".repeat(20));
        SmsListFragment list = (SmsListFragment) show(new SmsListFragment(new Teacher(), school));
        phone();
        for (int i = 0; i < 3; i++)
            row(i).findViewById(R.id.check).performClick();
        // second holds the next row's recipient, the destination expected once the first message
        // gives up.
        String first = list.messages.get(0).getId(), second = list.messages.get(1).getRecipients();
        list.sendSelected();
        idle();
        // Two failure reports for the same id stand for its two parts; afterwards the send has
        // moved on only to the second row, and the first is marked 3.
        report("SMS_SENT", first, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        report("SMS_SENT", first, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(second, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("3", status(first));
    }
}
