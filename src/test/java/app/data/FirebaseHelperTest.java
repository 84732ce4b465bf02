/*
 * Checks FirebaseHelper's writes and reads against the sample database under Robolectric, from
 * behaviour records and their many copies to exams, SMS reference numbers, result templates and
 * presence. load reloads the sample data before every test and builds the helper for school okul1
 * in year 2022-2023, so the helper's paths fall under T. Writes that finish through listeners are
 * settled by idle before at reads the stored values back.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.sysalio.okuloskopsms.MainActivity;
import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.BehaviourEntry;
import com.sysalio.okuloskopsms.models.firebase.BehaviourMessage;
import com.sysalio.okuloskopsms.models.firebase.ExamForm;
import com.sysalio.okuloskopsms.models.firebase.Lesson;
import com.sysalio.okuloskopsms.models.firebase.QuestionAnswer;
import com.sysalio.okuloskopsms.models.firebase.Result;
import com.sysalio.okuloskopsms.models.firebase.School;
import com.sysalio.okuloskopsms.models.firebase.Student;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.sms.RecordBatch;
import scoring.ScoredAnswer;

@RunWith(RobolectricTestRunner.class)
public class FirebaseHelperTest {
    /**
     * Root of the school-year data that the helper writes to: school okul1, year 2022-2023.
     */
    static final String T = "temp/okul1/2022-2023/";
    FirebaseHelper helper;

    @Before
    public void load() throws Exception {
        // Reloaded before every test, so each test starts from the sample data.
        FirebaseDatabase.getInstance().loadJson(new FileInputStream("stubs/sample-data.json"));
        School school = new School();
        school.key = "okul1";
        school.year = "2022-2023";
        helper = new FirebaseHelper(school);
    }

    /**
     * The raw value at path, or null when nothing is stored there.
     */
    static Object at(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path).get().getResult().getValue();
    }

    /**
     * The same read, mapped into the given model class.
     */
    static <V> V at(String path, Class<V> type) {
        return FirebaseDatabase.getInstance().getReference().child(path).get().getResult().getValue(type);
    }

    /**
     * Runs the main looper's pending tasks, so listeners fired by the helper's writes have
     * finished before values are read.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a record in which ogretmen1 gives the student behaviour dav2 in lesson ders1 on
     * 2026-12-15.
     */
    BehaviourMessage record(Student student) {
        Lesson lesson = at("data/lessons-teacher/ogretmen1/ders1", Lesson.class);
        BehaviourEntry entry = at("data/behaviours-teacher/ogretmen1/dav2", BehaviourEntry.class);
        return new BehaviourMessage("ogretmen1", student, entry, lesson, "2026-12-15");
    }

    @Test
    public void behaviourRecordLandsInEveryCopyOnceAndAgainOnlyWarns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Student student = at("data/students-class/sinif8a/ogr2", Student.class);
        BehaviourMessage first = record(student);
        helper.addBehaviourRecord(activity, student, first);
        idle();
        // The helper sets the key on the message it wrote, and every copy is stored under that
        // key.
        String key = first.getKey();
        assertNotNull(key);
        for (String copy : Arrays.asList("student-date/ogr2/2026-12-15/dav2", "student-behaviour/ogr2/dav2/" + key,
                "student/ogr2/" + key, "teacher-date/ogretmen1/2026-12-15/" + key))
            assertEquals("Ödevini yapmadı", at(T + "records/" + copy + "/behaviourName"));
        assertEquals("ogr2", at(T + "records/behaviour/dav2/" + key + "/studentKey"));
        // The duplicate marker's value joins student, date, behaviour, lesson and teacher: ogr2 +
        // 2026-12-15 + dav2 + ders1 + ogretmen1.
        assertEquals("ogr22026-12-15dav2ders1ogretmen1", at(T + "records/student-date-behaviour-lesson-teacher/ogr2/2026-12-15/dav2/ders1/ogretmen1"));
        // The listener's own marker write must not be taken for a duplicate.
        assertNull(ShadowToast.getLatestToast());

        // The same student, behaviour, lesson, teacher and day again: only the already-exists
        // toast appears, and ogr2 keeps one record.
        helper.addBehaviourRecord(activity, student, record(student));
        idle();
        assertEquals(activity.getString(R.string.alredy_exist, "Ödevini yapmadı", "Zeynep Kaya"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((Map<?, ?>) at(T + "records/student/ogr2")).size());
    }

    @Test
    public void deleteBehaviourRecordClearsAllSevenPlaces() {
        // The link to kayit1 is set first, so the test can see the delete clear it.
        FirebaseDatabase.getInstance().getReference().child("links/behaviours/kayit1").setValue(true);
        BehaviourMessage rec = at(T + "records/student/ogr1/kayit1", BehaviourMessage.class);
        helper.deleteBehaviourRecord(rec);
        for (String p : Arrays.asList("student-date-behaviour-lesson-teacher/ogr1/2026-12-14/dav1/ders1/ogretmen1",
                "student-date/ogr1/2026-12-14/dav1", "student-behaviour/ogr1/dav1/kayit1", "student/ogr1/kayit1",
                "teacher-date/ogretmen1/2026-12-14/kayit1", "behaviour/dav1/kayit1"))
            assertNull(p, at(T + "records/" + p));
        assertNull(at("links/behaviours/kayit1"));
        // Only records are deleted; the behaviour definition dav1 stays.
        assertNotNull(at("data/behaviours-teacher/ogretmen1/dav1"));
    }

    @Test
    public void studentPhotoIsStoredWithoutParentsToo() {
        // The student's class copy is found by class key sinif8a, and the school copy by school
        // number 102.
        helper.updateStudentPhoto(at("data/students-class/sinif8a/ogr2", Student.class), "file:/foto/102");
        idle();
        assertEquals("file:/foto/102", at("data/students-class/sinif8a/ogr2/photoUrl"));
        assertEquals("file:/foto/102", at("data/students-school/okul1/102/photoUrl"));
    }

    @Test
    public void renamedTeacherIsRenamedInTheUserNodeToo() {
        // The new name must reach the user node as well as both teacher copies.
        helper.updateTeacherUsername("ogretmen1", "Ayşe Yıldız");
        idle();
        for (String p : Arrays.asList("users/ogretmen1", "data/teachers/ogretmen1", "data/teachers-school/okul1/ogretmen1"))
            assertEquals(p, "Ayşe Yıldız", at(p + "/username"));
    }

    @Test
    public void saveExamMakesQcountNumberedQuestions() {
        // The 3 is the question count; the key starts out null and saveExam fills it in, since the
        // test reads exam.key afterwards.
        ExamForm exam = new ExamForm(null, "Matematik", "ders1", "2. Yazılı", 3, 0);
        helper.saveExam("ogretmen1", exam, 10);
        assertEquals("2. Yazılı", at(T + "exams-teacher/ogretmen1/" + exam.key + "/name"));
        List<?> questions = (List<?>) at(T + "questions-exam/" + exam.key);
        // Questions are stored under keys 1 to 3, which the database reads back as a list with an
        // empty slot at index 0, hence four entries.
        assertEquals(4, questions.size());
        // Each question holds its number, 10 points and A as the correct answer.
        for (int no = 1; no <= 3; no++)
            assertEquals(Arrays.asList((long) no, 10L, "A"), Arrays.asList(((Map<?, ?>) questions.get(no)).get("no"),
                    ((Map<?, ?>) questions.get(no)).get("point"), ((Map<?, ?>) questions.get(no)).get("correct")));
    }

    @Test
    public void saveStudentMobileKeepsLongNumbersInBothCopies() {
        MainActivity.analytics = FirebaseAnalytics.getInstance(null);
        Student student = at("data/students-school/okul1/102", Student.class);
        // Numbers are split on commas and trimmed, and the entry 12 is left out, which leaves two
        // numbers.
        student.mobile = "5551234, 12 ,5559876";
        helper.saveStudentMobile(student);
        Map<String, Boolean> expected = new HashMap<>();
        expected.put("5551234", true);
        expected.put("5559876", true);
        for (String p : Arrays.asList("data/students-class/sinif8a/ogr2", "data/students-school/okul1/102")) {
            assertEquals(expected, at(p + "/mobileList"));
            // Both copies also get the same password.
            assertEquals("C3D4", at(p + "/password"));
        }
        // A comma at position 0 is no separator: the whole string is one number.
        student.mobile = ",5551234";
        helper.saveStudentMobile(student);
        assertEquals(java.util.Collections.singletonMap(",5551234", true), at("data/students-school/okul1/102/mobileList"));
    }

    /**
     * Builds a map from alternating key and value arguments; an odd count fails on the last key.
     */
    static HashMap<String, String> message(String... pairs) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            m.put(pairs[i], pairs[i + 1]);
        return m;
    }

    @Test
    public void applyRecordBatchStampsRefNoOnBothCopies() {
        ArrayList<HashMap<String, String>> results = new ArrayList<>();
        // Type 1 batches carry exam results, found by examKey and studentKey.
        results.add(message("tel", "5551234567", "msg", "x", "examKey", "sinav1", "studentKey", "ogr1"));
        RecordBatch exams = new RecordBatch(1, "OKUL", "hesap", "sifre", results);
        // The helper must stamp this reference number on both result copies.
        exams.refNo = 77;
        helper.applyRecordBatch(exams, "ogretmen1", Robolectric.buildActivity(Activity.class).get());
        assertEquals(77L, at(T + "results-exam/sinav1/ogr1/refNo"));
        assertEquals(77L, at(T + "results-student/ogr1/sinav1/refNo"));

        ArrayList<HashMap<String, String>> records = new ArrayList<>();
        // Type 2 batches carry behaviour records, found by recordKey, date and studentKey in the
        // student copy and the teacher-date copy.
        records.add(message("tel", "5551234567", "msg", "x", "recordKey", "kayit1", "date", "2026-12-14", "studentKey", "ogr1"));
        RecordBatch behaviours = new RecordBatch(2, "OKUL", "hesap", "sifre", records);
        behaviours.refNo = 78;
        helper.applyRecordBatch(behaviours, "ogretmen1", Robolectric.buildActivity(Activity.class).get());
        assertEquals(78L, at(T + "records/student/ogr1/kayit1/refNo"));
        assertEquals(78L, at(T + "records/teacher-date/ogretmen1/2026-12-14/kayit1/refNo"));
    }

    @Test
    public void syncExamResultsCopiesToPartnersAndResults() {
        ExamForm exam = at(T + "exams-teacher/ogretmen1/sinav1", ExamForm.class);
        // A common exam is renamed with ogretmen2 as partner: the partner gets the exam, and each
        // result of sinav1, for ogr1 and ogr3, gets the new name in both copies.
        exam.name = "Ortak Yazılı";
        exam.isCommon = true;
        exam.partners = Arrays.asList("ogretmen2");
        helper.syncExamResults("ogretmen1", exam);
        idle();
        assertEquals("Ortak Yazılı", at(T + "exams-teacher/ogretmen2/sinav1/name"));
        assertEquals("Ortak Yazılı", at(T + "exams-teacher/ogretmen1/sinav1/name"));
        for (String s : Arrays.asList("ogr1", "ogr3")) {
            assertEquals("Ortak Yazılı", at(T + "results-exam/sinav1/" + s + "/examName"));
            assertEquals("Ortak Yazılı", at(T + "results-student/" + s + "/sinav1/examName"));
        }
    }

    @Test
    public void fetchedResultFillsTheSmsTemplate() {
        List<Result> got = new ArrayList<>();
        // The callback collects every result of sinav1, and the second one, Mehmet Çelik's, is the
        // one checked.
        helper.fetchExamResults((key, snapshot) -> {
            for (DataSnapshot d : snapshot.getChildren()) got.add(d.getValue(Result.class));
        }, "sinav1");
        idle();
        Result r = got.get(1);
        r.answers = new ArrayList<>();
        // The answers are rebuilt from the scored answers and numbered by position, as the
        // template needs them.
        for (ScoredAnswer x : r.a)
            r.answers.add(new QuestionAnswer("", r.answers.size(), x.getMarked(), x.getResult(), x.p));
        r.student = at("data/students-school/okul1/201", Student.class);
        Locale before = Locale.getDefault();
        // The Turkish locale makes the decimal separator a comma, so 65.4166 prints as 65,42 and
        // 69.5 as 69,50; the finally block restores the previous locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("Mehmet Çelik 8B 8. Sınıf / B Şubesi Matematik 1. Yazılı 60 65,42 69,50 AcC A E5F6",
                    r.getMesajmetin("#a #s1 #s2 #d #i #p #o1 #o2 #c #w", 65.4166, 69.5, "Girmedi"));
        } finally {
            Locale.setDefault(before);
        }
        // A student without answers (added as missing) gets the missing text as the point.
        assertEquals("Girmedi", new Result("", "sinav1", "1. Yazılı", r.student, new ArrayList<>(), -1, "ders1", "Matematik")
                .getMesajmetin("#p", 0, null, "Girmedi"));
        // A changed text replaces the template: once smsChanged is set, the template passed in is
        // ignored.
        r.smstext = "Düzeltilmiş metin";
        r.smsChanged = true;
        assertEquals("Düzeltilmiş metin", r.getMesajmetin("#a", 0, null, "Girmedi"));
    }

    @Test
    public void setupPresenceSetsOnlineFlagsAndDisconnectResetsThem() {
        // Sets both online flags to true and adds one connection entry for this device.
        helper.setupPresence("ogretmen1");
        idle();
        assertEquals(true, at("users/ogretmen1/isOnline"));
        assertEquals(true, at("data/teachers/ogretmen1/isOnline"));
        assertEquals(Arrays.asList(true), new ArrayList<>(((Map<?, ?>) at("users/ogretmen1/connections")).values()));
        assertTrue(FirebaseHelper.connected);

        // Going offline fires the disconnect writes: both flags become false, connections are
        // removed, lastSeen becomes a number and connected turns false.
        FirebaseDatabase.getInstance().goOffline();
        idle();
        assertEquals(false, at("users/ogretmen1/isOnline"));
        assertEquals(false, at("data/teachers/ogretmen1/isOnline"));
        assertNull(at("users/ogretmen1/connections"));
        assertTrue(at("users/ogretmen1/lastSeen") instanceof Long);
        assertEquals(false, FirebaseHelper.connected);
    }
}
