/*
 * Adds one behaviour record for a student, after checking a duplicate marker. It runs as a value
 * listener on the marker path that FirebaseHelper.addBehaviourRecord builds from the student,
 * date, behaviour, lesson and teacher keys, and it detaches on its first delivery. If the stored
 * marker equals the same key concatenation, it shows a toast and stops. Otherwise it writes the
 * record to several indexes under the session's school and year, together with a new marker, in
 * one multi-path update. It then gathers notification fields and resolves the student's photo URL,
 * either from the student or from Storage through PhotoUrlSuccessListener and
 * PhotoUrlFailureListener.
 */
package app.data;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.sysalio.okuloskopsms.R;
import com.sysalio.okuloskopsms.models.firebase.BehaviourMessage;
import com.sysalio.okuloskopsms.models.firebase.Student;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything onDataChange needs is kept here. The helper supplies rootRef and the session whose
 * key and year prefix every path. PhotoUrlSuccessListener reads helper and student back from this
 * object.
 */
class BehaviourRecordListener implements ValueEventListener {
    final FirebaseHelper helper;
    final BehaviourMessage message;
    final Activity activity;
    final Student student;

    BehaviourRecordListener(FirebaseHelper helper, BehaviourMessage message, Activity activity, Student student) {
        this.helper = helper;
        this.message = message;
        this.activity = activity;
        this.student = student;
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        // Only the first delivery decides; otherwise the marker written below, or its later
        // deletion, would fire this again.
        dataSnapshot.getRef().removeEventListener(this);
        // A missing marker means no record with this key combination has been added, so the write
        // below goes ahead.
        if (dataSnapshot.exists()) {
            String alreadyLoaded = dataSnapshot.getValue(String.class);
            // The marker is the plain concatenation of the five keys, the same string written at
            // the end of the update map. For example, student s1, date d7, behaviour b2, lesson l3
            // and teacher t4 give "s1d7b2l3t4".
            String currentData = message.getStudentKey() + message.getDate() + message.getBehaviourKey() + message.getLessonKey() + message.getTeacherKey();
            // A marker holding any other string does not block the add.
            if (alreadyLoaded.equals(currentData)) {
                Toast.makeText(activity, activity.getString(R.string.alredy_exist, message.getBehaviourName(), message.getStudentName()), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // push() only generates a unique key on the client and writes nothing at this path. The
        // key becomes the record's id in every index below.
        String recordKey = helper.rootRef.child("temp/" + helper.session.key + "/" + helper.session.year + "/records/student").push().getKey();
        // This has to come before the paths are built, because several of them read
        // message.getKey().
        message.setKey(recordKey);
        HashMap<String, Object> updates = new HashMap<>();
        Map<String, Object> recordMap = message.toMap();
        List<String> pathList = new ArrayList<>();
        // The student-date index is keyed by behaviour rather than by record key. A second record
        // of the same behaviour for this student on the same date therefore replaces the first one
        // there, while the other indexes keep both.
        pathList.add("temp/" + helper.session.key + "/" + helper.session.year + "/records/student-date/" + student.key + "/" + message.getDate() + "/" + message.getBehaviourKey());
        pathList.add("temp/" + helper.session.key + "/" + helper.session.year + "/records/student-behaviour/" + student.key + "/" + message.getBehaviourKey() + "/" + message.getKey());
        pathList.add("temp/" + helper.session.key + "/" + helper.session.year + "/records/student/" + student.key + "/" + message.getKey());
        pathList.add("temp/" + helper.session.key + "/" + helper.session.year + "/records/teacher-date/" + message.getTeacherKey() + "/" + message.getDate() + "/" + message.getKey());
        for (String path : pathList) {
            updates.put(path, recordMap);
        }
        // The behaviour index holds only the date, student and teacher of each record.
        // updateBehaviourDetails reads these three children to find every copy it has to rewrite.
        updates.put("temp/" + helper.session.key + "/" + helper.session.year + "/records/behaviour/" + message.getBehaviourKey() + "/" + message.getKey() + "/tarih", message.getDate());
        updates.put("temp/" + helper.session.key + "/" + helper.session.year + "/records/behaviour/" + message.getBehaviourKey() + "/" + message.getKey() + "/studentKey", student.key);
        updates.put("temp/" + helper.session.key + "/" + helper.session.year + "/records/behaviour/" + message.getBehaviourKey() + "/" + message.getKey() + "/teacherKey", message.getTeacherKey());
        // Writing the marker in the same update makes the next add with identical keys take the
        // duplicate branch above.
        updates.put("temp/" + helper.session.key + "/" + helper.session.year + "/records/student-date-behaviour-lesson-teacher/" + message.getStudentKey() + "/" + message.getDate() + "/" + message.getBehaviourKey() + "/" + message.getLessonKey() + "/" + message.getTeacherKey(),
                message.getStudentKey() + message.getDate() + message.getBehaviourKey() + message.getLessonKey() + message.getTeacherKey());
        // All paths go into one multi-location update, so the indexes change together.
        helper.rootRef.updateChildren(updates);

        // This map is shared with the photo listeners, which add photoUrl to it.
        final HashMap<String, Object> fields = new HashMap<>();
        fields.put("type", 1);
        fields.put("schoolKey", helper.session.key);
        fields.put("schoolYear", helper.session.year);
        fields.put("studentKey", student.key);
        fields.put("behaviourKey", message.getBehaviourKey());
        // When the student has no stored URL, it is fetched from Storage under
        // images/students-school/<school key>/<school id>. The result arrives asynchronously in
        // one of the two listeners.
        if (TextUtils.isEmpty(student.photoUrl)) { //Storage kontrol
            FirebaseStorage storage = FirebaseStorage.getInstance();
            storage.getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com").child("images/students-school").child(helper.session.key).child(student.schoolid + "").getDownloadUrl().addOnSuccessListener(new PhotoUrlSuccessListener(this, fields, pathList)).addOnFailureListener(new PhotoUrlFailureListener(this, fields, pathList));
        } else {
            // A URL already on the student is used as it is, with no Storage lookup.
            fields.put("photoUrl", student.photoUrl);
            List<String> pathList2 = new ArrayList<>();
            for (String path : pathList) {
                pathList2.add(path + "/link");
            }
        }
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {

    }
}
