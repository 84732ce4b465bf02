/*
 * Starts MainActivity on sample data loaded from a JSON file, with a teacher uid saved in myPrefs,
 * and checks what the main screen shows and writes back. Remote config is fed through a temporary
 * properties file named by a system property; tearDown clears that property so later tests fetch
 * without it. The tests cover the front fragment and the teacher's online flags, recreation, the
 * forced-update dialog, the offline toast and choosing a school. They also cover the schools list
 * detaching its listener and the ringing broadcast toast.
 */
package com.sysalio.okuloskopsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.kennyc.view.MultiStateView;
import com.sysalio.okuloskopsms.models.firebase.Teacher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import app.behaviours.RecordsFragment;
import front.FrontFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        FirebaseDatabase.getInstance().loadJson(new FileInputStream("stubs/sample-data.json"));
        // commit writes synchronously, so the uid is in place when the activity starts; ogretmen1
        // matches the teacher nodes read back below.
        RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_PRIVATE)
                .edit().putString("uid", "ogretmen1").commit();
    }

    @After
    public void tearDown() {
        System.clearProperty("firebase.remoteconfig.file");
    }

    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling after setup lets the data callbacks posted during start run before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Object read(String path) {
        // The task is expected to be complete already, since Task.getResult throws
        // IllegalStateException if it is not.
        DataSnapshot s = FirebaseDatabase.getInstance().getReference().child(path).get().getResult();
        return s.getValue();
    }

    private static void remoteConfig(String text) throws Exception {
        // Each call writes a new temp file and repoints the property, so a second call within one
        // test replaces the config.
        File f = File.createTempFile("remote-config", ".properties");
        Files.write(f.toPath(), text.getBytes());
        System.setProperty("firebase.remoteconfig.file", f.getPath());
    }

    @Test
    public void startsOnFrontScreenWithTeacherAndPresence() {
        MainActivity activity = start();
        Fragment front = activity.getSupportFragmentManager().findFragmentById(R.id.My_Container_1_ID);
        assertTrue(front instanceof FrontFragment);
        String shown = ((TextView) activity.findViewById(R.id.txtTeacher)).getText().toString();
        assertTrue(shown, shown.contains("Ayşe Demir") && shown.contains("Atatürk Ortaokulu"));
        // Starting marks the teacher online under both the users and the teachers trees.
        assertEquals(true, read("users/ogretmen1/isOnline"));
        assertEquals(true, read("data/teachers/ogretmen1/isOnline"));
    }

    @Test
    public void recreatingKeepsOneFrontScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Fragments come back from saved state here, so the activity must not add a second
        // FrontFragment on top.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        int fronts = 0;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments())
            if (f instanceof FrontFragment) fronts++;
        assertEquals(1, fronts);
    }

    @Test
    public void updateDialogOnlyForAVersionMismatch() throws Exception {
        // The first config shows no dialog; the second, differing only in its versions and an
        // added api link, shows one.
        remoteConfig("force_update_required=true\nforce_update_current_version=2.3.2\nnext_version=2.4.0\n");
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog is null when no dialog was ever shown.
        assertTrue(dialog == null || !dialog.isShowing());

        remoteConfig("force_update_required=true\nforce_update_current_version=2.4.0\nnext_version=2.5.0\n"
                + "sms_api_link=http://127.0.0.1:1/api/\n");
        start();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // sms_api_link from the same fetch is copied into the static apiBaseUrl.
        assertEquals("http://127.0.0.1:1/api/", MainActivity.apiBaseUrl);
    }

    @Test
    public void failedFetchShowsOfflineToast() {
        // A missing file makes the fetch fail, which the activity reports with the offline toast.
        System.setProperty("firebase.remoteconfig.file", "no-such-file.properties");
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingASchoolSavesItAndOpensItsRecords() {
        // Removing lastschool leaves the teacher without a school before the activity starts.
        FirebaseDatabase.getInstance().getReference().child("data/teachers/ogretmen1/lastschool").removeValue();
        MainActivity activity = start();
        // Without a school every button opens the schools list.
        activity.findViewById(R.id.btnRecords).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.messages_list);
        // measure(0, 0) is unspecified in both directions; the layout then binds the first row so
        // its card can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The choice is written under both the teacher's node and the teachers-school node.
        assertEquals("okul1", read("data/teachers/ogretmen1/lastschool/key"));
        assertEquals("okul1", read("data/teachers-school/okul1/ogretmen1/lastschool/key"));
        // The activity restarts itself with FLAG_ACTIVITY_CLEAR_TOP after a school is chosen.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // A fresh start reads the saved school, so the records button now opens RecordsFragment.
        MainActivity again = start();
        again.findViewById(R.id.btnRecords).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = again.getSupportFragmentManager().findFragmentById(R.id.My_Container_1_ID);
        assertTrue(shown instanceof RecordsFragment);
    }

    @Test
    public void leftSchoolsListNoLongerFollowsTheSchools() {
        MainActivity activity = start();
        activity.findViewById(R.id.btnSchools).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MultiStateView states = activity.findViewById(R.id.multiStateView);
        assertEquals(MultiStateView.VIEW_STATE_CONTENT, states.getViewState());
        // The schools screen is popped first; deleting its data afterwards must leave the old
        // view's state unchanged, which shows no listener still updates it.
        activity.getSupportFragmentManager().popBackStackImmediate();
        FirebaseDatabase.getInstance().getReference().child("data/schools-user/ogretmen1").removeValue();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MultiStateView.VIEW_STATE_CONTENT, states.getViewState());
    }

    @Test
    public void ringingShowsTheCallerToast() {
        Intent intent = new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra("incoming_number", "05551112233");
        // A PHONE_STATE broadcast with the ringing state and an incoming number leads to a toast
        // naming that number.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ringing State Number is - 05551112233", ShadowToast.getTextOfLatestToast());
    }
}
