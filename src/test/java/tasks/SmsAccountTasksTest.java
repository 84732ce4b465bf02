package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;
import com.sysalio.okuloskopsms.MainActivity;
import com.sysalio.okuloskopsms.models.firebase.School;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.data.FirebaseHelper;
import app.sms.RecordBatch;
import gateway.SmsGateway;

@RunWith(RobolectricTestRunner.class)
public class SmsAccountTasksTest {
    static final String T = "temp/okul1/2022-2023/";
    Activity activity;
    FirebaseHelper db;

    @Before
    public void setUp() throws Exception {
        MainActivity.apiBaseUrl = SmsGateway.start("stubs/gateway/gateway.properties");
        FirebaseDatabase.getInstance().loadJson(new FileInputStream("stubs/sample-data.json"));
        School school = new School();
        school.key = "okul1";
        school.year = "2022-2023";
        db = new FirebaseHelper(school);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static HashMap<String, String> message(String tel, String... keys) {
        HashMap<String, String> m = new HashMap<>();
        m.put("tel", tel);
        m.put("msg", "Sayın veli, bilgilendirme mesajı");
        for (int i = 0; i < keys.length; i += 2)
            m.put(keys[i], keys[i + 1]);
        return m;
    }

    /** The first message goes to a mobile, the second to a number no handset has. */
    static ArrayList<HashMap<String, String>> records() {
        return new ArrayList<>(Arrays.asList(
                message("5551234567", "recordKey", "kayit1", "date", "2026-12-14", "studentKey", "ogr1"),
                message("1234567", "recordKey", "kayit2", "date", "2026-12-15", "studentKey", "ogr2")));
    }

    /** Both copies of a message's record: its two exam result copies or its two behaviour record copies. */
    static String[] copies(HashMap<String, String> m) {
        return m.containsKey("examKey")
                ? new String[]{T + "results-exam/" + m.get("examKey") + "/" + m.get("studentKey") + "/", T + "results-student/" + m.get("studentKey") + "/" + m.get("examKey") + "/"}
                : new String[]{T + "records/student/" + m.get("studentKey") + "/" + m.get("recordKey") + "/", T + "records/teacher-date/ogretmen1/" + m.get("date") + "/" + m.get("recordKey") + "/"};
    }

    static Object at(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path).get().getResult().getValue();
    }

    static void run(AsyncTask<Void, Void, ?> task) throws Exception {
        task.execute().get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    int kalanSMS() {
        return activity.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getInt("kalanSMS", -1);
    }

    void sendThenReport(int type, ArrayList<HashMap<String, String>> messages) throws Exception {
        run(new SmsSendTask(activity, db, new RecordBatch(type, "OKUL", "ogretmen", "sifre123", messages), "ogretmen1"));
        int refNo = ((Number) at(copies(messages.get(0))[0] + "refNo")).intValue();
        assertTrue(refNo > 0);
        for (HashMap<String, String> m : messages)
            for (String copy : copies(m))
                assertEquals(refNo, ((Number) at(copy + "refNo")).intValue());
        assertEquals(98, kalanSMS());

        RecordBatch report = new RecordBatch(type, "OKUL", "ogretmen", "sifre123", messages);
        report.refNo = refNo;
        run(new SmsReportTask(activity, db, report, "ogretmen1"));
        for (int i = 0; i < messages.size(); i++)
            for (String copy : copies(messages.get(i)))
                assertEquals(copy, i == 0 ? 2 : 3, ((Number) at(copy + "smsStatus")).intValue());
    }

    @Test
    public void recordBatchIsStampedAndItsReportMarksDeliveredAndFailed() throws Exception {
        sendThenReport(2, records());
    }

    @Test
    public void resultBatchIsStampedAndItsReportMarksDeliveredAndFailed() throws Exception {
        sendThenReport(1, new ArrayList<>(Arrays.asList(
                message("5551234567", "examKey", "sinav1", "studentKey", "ogr1"),
                message("1234567", "examKey", "sinav1", "studentKey", "ogr3"))));
    }

    @Test
    public void wrongPasswordStampsNothingAndTellsTheUser() throws Exception {
        run(new SmsSendTask(activity, db, new RecordBatch(2, "OKUL", "ogretmen", "yanlis", records()), "ogretmen1"));
        for (HashMap<String, String> m : records())
            for (String copy : copies(m))
                assertNull(at(copy + "refNo"));
        assertEquals(-1, kalanSMS());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("şifre hatalı"));
    }
}
