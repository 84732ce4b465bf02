/*
 * Wraps the Realtime Database root reference for one school session. Most paths are prefixed with
 * temp/<school key>/<school year>. Most writes go through updateChildren with a map of full paths,
 * so that copies of the same data kept in several indexes change together. Records, exam results,
 * teachers and student data are stored denormalized. Several updates therefore first read an index
 * (records of a behaviour, results of an exam, parents of a student, schools of a user) with a
 * listener that detaches after one delivery, and then write every copy. Offline persistence is
 * switched on once per process by whichever constructor runs first, and static fields expose the
 * last server time and the connection state.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.sysalio.okuloskopsms.MainActivity;
import com.sysalio.okuloskopsms.models.firebase.BehaviourEntry;
import com.sysalio.okuloskopsms.models.firebase.BehaviourMessage;
import com.sysalio.okuloskopsms.models.firebase.ExamForm;
import com.sysalio.okuloskopsms.models.firebase.ExamQuestion;
import com.sysalio.okuloskopsms.models.firebase.Result;
import com.sysalio.okuloskopsms.models.firebase.ResultNode;
import com.sysalio.okuloskopsms.models.firebase.ResultRecord;
import com.sysalio.okuloskopsms.models.firebase.School;
import com.sysalio.okuloskopsms.models.firebase.Student;
import com.sysalio.okuloskopsms.models.firebase.Teacher;
import com.sysalio.okuloskopsms.models.firebase.UserAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("ConstantConditions")

public class FirebaseHelper {
    /**
     * This is static because setPersistenceEnabled may only be called once, before the database
     * instance is first used. Every later helper skips the call.
     */
    private static boolean persistenceEnabled;
    /**
     * Package-visible so that BehaviourRecordListener writes through the same root.
     */
    DatabaseReference rootRef;
    /**
     * The last value read from the time node, in server milliseconds. It stays zero until
     * syncServerTime's listener first fires.
     */
    static public long serverTime;
    /**
     * Mirrors .info/connected as seen by setupPresence's listener. It stays false until that
     * listener has run.
     */
    static public boolean connected;
    /**
     * Supplies key and year for the temp/ paths. The no-argument constructor leaves it null, so
     * any method that builds a temp/ path needs the other constructor.
     */
    School session;

    public FirebaseHelper(School session) {
        this.session = session;
        if (!persistenceEnabled) {
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
            persistenceEnabled = true;
        }
        rootRef = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Suitable for calls that touch only data/ or users/ paths, such as listenUser, saveTeacher or
     * saveBehaviour.
     */
    public FirebaseHelper() {
        if (!persistenceEnabled) {
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
            persistenceEnabled = true;
        }
        rootRef = FirebaseDatabase.getInstance().getReference();
    }

    public void listenTeacherBehaviours(String teacherKey, ValueEventListener listener) {
        rootRef.child("data/behaviours-teacher").child(teacherKey).addValueEventListener(listener);
    }

    public void listenTeacherLessons(String teacherKey, ValueEventListener listener) {
        rootRef.child("data/lessons-teacher").child(teacherKey).addValueEventListener(listener);
    }

    /**
     * The callback receives the key the read was made for along with the snapshot, so one callback
     * can tell several reads apart.
     */
    public interface ResultCallback {
        void onResult(String key, DataSnapshot dataSnapshot);
    }

    /**
     * Reads once with get() instead of a listener. On failure only a debug log is written and the
     * callback is never called.
     */
    public void getTeacherRecords(String teacherKey, String dateKey, final ResultCallback callback) {
        DatabaseReference ref = rootRef.child("temp/" + session.key + "/" + session.year).child("records/teacher-date").child(teacherKey).child(dateKey);
        Log.i("FireBaseHelper", "getTeacherRecords: " + ref.toString());
        ref.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DataSnapshot> task) {
                if (task.isSuccessful()) {
                    callback.onResult(teacherKey, task.getResult());
                } else
                    Log.d("FireBaseHelper", task.getException().getMessage());
            }
        });
    }

    /**
     * The listener is attached before the server timestamp placeholder is written, so it sees the
     * value the server resolves. It stays attached, so every later write to time, including the
     * one in setupPresence, refreshes serverTime as well.
     */
    public void syncServerTime() {
        rootRef.child("time").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                serverTime = (long) dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
        rootRef.child("time").setValue(ServerValue.TIMESTAMP);
    }

    public void listenUser(String userKey, ValueEventListener userListener) {
        rootRef.child("users").child(userKey).addValueEventListener(userListener);
    }

    /**
     * Besides updating time, this keeps the user's online flags, last-seen time and per-connection
     * entries in step with the client's connection.
     */
    public void setupPresence(String userKey) {
        rootRef.child("time").setValue(ServerValue.TIMESTAMP);
        final DatabaseReference connectionsRef = rootRef.child("users/" + userKey + "/connections");
        final DatabaseReference lastOnlineRef = rootRef.child("/users/" + userKey + "/lastSeen");
        final DatabaseReference isOnlineRef = rootRef.child("/users/" + userKey + "/isOnline");
        final DatabaseReference teacherIsOnline = rootRef.child("/data/teachers/" + userKey + "/isOnline");

        // .info/connected is a client-side flag whose listener fires on every connect and
        // disconnect of this client.
        final DatabaseReference connectedRef = rootRef.child(".info/connected");
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    // Each connection gets its own pushed child, so each connect of the same user
                    // adds a separate entry.
                    DatabaseReference con = connectionsRef.push();
                    FirebaseHelper.connected = true;
                    // The onDisconnect handlers are registered before the online flags are set, so
                    // the server already knows how to mark the user offline if the link drops
                    // right after.
                    con.onDisconnect().removeValue();
                    connectionsRef.onDisconnect().removeValue();
                    lastOnlineRef.onDisconnect().setValue(ServerValue.TIMESTAMP);
                    isOnlineRef.onDisconnect().setValue(false);
                    teacherIsOnline.onDisconnect().setValue(false);
                    con.setValue(true);
                    isOnlineRef.setValue(true);
                    teacherIsOnline.setValue(true);
                    lastOnlineRef.setValue(ServerValue.TIMESTAMP);
                } else {
                    isOnlineRef.setValue(false);
                    teacherIsOnline.setValue(false);
                    FirebaseHelper.connected = false;
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled at .info/connected");
            }
        });
    }

    public void removeListener(DatabaseReference ref, ValueEventListener l) {
        ref.removeEventListener(l);
    }

    /**
     * Builds one map with the photo URL and a server lastModified in both student indexes, then
     * adds the copies held for each parent before a single write.
     */
    public void updateStudentPhoto(Student student, String photoUrl) {
        student.toMapWithPass();
        HashMap<String, Object> photo = new HashMap<>();
        photo.put("/data/students-class/" + student.classkey + "/" + student.key + "/lastModified", ServerValue.TIMESTAMP);
        photo.put("/data/students-class/" + student.classkey + "/" + student.key + "/photoUrl", photoUrl);
        photo.put("/data/students-school/" + session.key + "/" + student.schoolid + "/lastModified", ServerValue.TIMESTAMP);
        photo.put("/data/students-school/" + session.key + "/" + student.schoolid + "/photoUrl", photoUrl);

        // A value listener is used and removed at the end of its first delivery, so the write
        // happens once.
        rootRef.child("temp/" + session.key + "/" + session.year + "/parents-student/" + student.key).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each parent's copies join the map, which is written once, with or without parents.
                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    UserAccount parent = d.getValue(UserAccount.class);
                    // Each parent holds three copies of the student: under parents-student, under
                    // the temp parents node and under the top-level parents node. Each copy gets
                    // lastModified and photoUrl.
                    photo.put("/temp/" + session.key + "/" + session.year + "/parents-student/" + student.key + "/" + parent.uid + "/students/" + student.key + "/lastModified", ServerValue.TIMESTAMP);
                    photo.put("/temp/" + session.key + "/" + session.year + "/parents-student/" + student.key + "/" + parent.uid + "/students/" + student.key + "/photoUrl", photoUrl);
                    photo.put("/temp/" + session.key + "/" + session.year + "/parents/" + parent.uid + "/students/" + student.key + "/lastModified", ServerValue.TIMESTAMP);
                    photo.put("/temp/" + session.key + "/" + session.year + "/parents/" + parent.uid + "/students/" + student.key + "/photoUrl", photoUrl);
                    photo.put("/parents/" + parent.uid + "/students/" + student.key + "/lastModified", ServerValue.TIMESTAMP);
                    photo.put("/parents/" + parent.uid + "/students/" + student.key + "/photoUrl", photoUrl);
                }
                rootRef.updateChildren(photo);
                rootRef.child("temp/" + session.key + "/" + session.year + "/parents-student/" + student.key).removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * The whole Teacher is stored twice, under data/teachers and under the given school's teacher
     * list, both keyed by t.user.
     */
    public void saveTeacher(Teacher t, School school) {
        HashMap<String, Object> saved = new HashMap<>();
        saved.put("/data/teachers/" + t.user, t);
        saved.put("/data/teachers-school/" + school.key + "/" + t.user, t);
        rootRef.updateChildren(saved);
    }

    /**
     * A username copy exists under every school the user belongs to. The school list is read
     * first, then every copy plus the users entry is written in one update.
     */
    public void updateTeacherUsername(String uid, String username) {
        final HashMap<String, Object> saveUsername = new HashMap<>();
        rootRef.child("data/schools-user/" + uid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot s : dataSnapshot.getChildren()) {
                    School school = s.getValue(School.class);
                    saveUsername.put("data/teachers-school/" + school.key + "/" + uid + "/username", username);
                }
                saveUsername.put("data/teachers/" + uid + "/username", username);
                saveUsername.put("users/" + uid + "/username", username);
                rootRef.updateChildren(saveUsername);
                rootRef.child("data/schools-user/" + uid).removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    public void saveBehaviour(String teacherKey, BehaviourEntry behaviour) {
        // The key is pushed at data/behaviours-teacher without the teacher level. It serves only
        // as a unique id and is stored in the entry as well as in its path.
        String key = rootRef.child("data/behaviours-teacher").push().getKey();
        behaviour.setKey(key);
        HashMap<String, Object> saved = new HashMap<>();
        saved.put("/data/behaviours-teacher/" + teacherKey + "/" + key, behaviour);
        rootRef.updateChildren(saved);
    }

    /**
     * Saves the exam, then qcount placeholder questions built as ExamQuestion("", n, "A", score,
     * "") for n from 1 to qcount. For example, qcount 3 saves questions 1, 2 and 3.
     */
    public void saveExam(String teacherKey, ExamForm examForm, int score) {
        // The key is set before the loop because saveQuestion uses examForm.key as the parent of
        // each question.
        examForm.key = rootRef.child("temp/" + session.key + "/" + session.year + "/exams-teacher").push().getKey();
        HashMap<String, Object> saved = new HashMap<>();
        saved.put("temp/" + session.key + "/" + session.year + "/exams-teacher/" + teacherKey + "/" + examForm.key, examForm);
        rootRef.updateChildren(saved);
        for (int i = 0; i < examForm.qcount; i++) {
            ExamQuestion q = new ExamQuestion("", i + 1, "A", score, "");
            saveQuestion(examForm, q);
        }

    }

    /**
     * Questions are stored under the exam by their number q.no, so saving two with the same number
     * overwrites the first. The pushed q.key names the question in the per-item index instead.
     */
    public void saveQuestion(ExamForm exam, ExamQuestion q) {
        q.key = rootRef.child("temp/" + session.key + "/" + session.year + "/questions-exam").push().getKey();
        HashMap<String, Object> saved = new HashMap<>();
        saved.put("temp/" + session.key + "/" + session.year + "/questions-exam/" + exam.key + "/" + q.no, q);
        rootRef.updateChildren(saved);
        // A null item list skips the per-item index. Each item is written with its own update
        // call.
        if (q.items != null) {
            for (ResultNode item : q.items) {
                HashMap<String, Object> saveItems = new HashMap<>();
                saveItems.put("temp/" + session.key + "/" + session.year + "/questions-item/" + item.key + "/" + q.key, q);
                rootRef.updateChildren(saveItems);
            }
        }
    }

    /**
     * result.type selects what gets marked. Type 1 stamps refNo on both copies of each exam
     * result, type 2 on both copies of each behaviour record, and type 3 marks each message as
     * sent in the local database. Any other type changes nothing, and the final update still runs
     * with whatever the batch holds.
     */
    public void applyRecordBatch(app.sms.RecordBatch result, String teacherKey, Context c) {
        HashMap<String, Object> batch = new HashMap<>();
        MessageDatabaseHelper db = null;

        // A failure to open the local database is only logged, so types 1 and 2 still proceed.
        try {
            db = new MessageDatabaseHelper(c);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        for (ResultRecord r : result.records) {

            if (result.type == 1) {
                batch.put("temp/" + session.key + "/" + session.year + "/results-exam/" + r.examKey + "/" + r.studentKey + "/refNo", result.refNo);
                batch.put("temp/" + session.key + "/" + session.year + "/results-student/" + r.studentKey + "/" + r.examKey + "/refNo", result.refNo);
            } else if (result.type == 2) {
                batch.put("temp/" + session.key + "/" + session.year + "/records/student/" + r.studentKey + "/" + r.recordKey + "/refNo", result.refNo);
                // teacherKey and r.date must match the teacher-date path the record was first
                // written under, or a new partial node is created instead.
                batch.put("temp/" + session.key + "/" + session.year + "/records/teacher-date/" + teacherKey + "/" + r.date + "/" + r.recordKey + "/refNo", result.refNo);
            } else if (result.type == 3) {
                db.markSent(r.mesajid);
            }
        }

        rootRef.updateChildren(batch);
    }

    /**
     * Nothing is written here. The listener on the duplicate marker for these five keys makes the
     * decision and does the write when it first fires.
     */
    public void addBehaviourRecord(Activity activity, Student student, BehaviourMessage result) {
        rootRef.child("temp/" + session.key + "/" + session.year + "/records/student-date-behaviour-lesson-teacher/" + result.getStudentKey() + "/" + result.getDate() + "/" + result.getBehaviourKey() + "/" + result.getLessonKey() + "/" + result.getTeacherKey()).addValueEventListener(new BehaviourRecordListener(this, result, activity, student));
    }

    /**
     * The student's answers, the exam result and each question's answer are deleted by separate
     * removeValue calls rather than one update.
     */
    public void removeExamResults(ExamForm exam, Result res, List<ExamQuestion> questions) {
        rootRef.child("temp/" + session.key + "/" + session.year + "/answers-student-exam").child(res.studentKey).child(exam.key).removeValue();
        rootRef.child("temp/" + session.key + "/" + session.year + "/results-exam").child(exam.key).child(res.studentKey).removeValue();
        for (int i = 0; i < questions.size(); i++) {
            rootRef.child("temp").child(session.key).child(session.year).child("answers-question-student").child(questions.get(i).key).child(res.studentKey).removeValue();
        }
    }

    /**
     * Removes the paths BehaviourRecordListener writes for a record, including the duplicate
     * marker, so the same keys can be added again, plus links/behaviours/<key>. Each path is a
     * separate removeValue. The student-date path is keyed by behaviour and date, so it clears
     * whatever record sits there.
     */
    public void deleteBehaviourRecord(BehaviourMessage result) {
        List<String> pathList = new ArrayList<>();
        pathList.add("temp/" + session.key + "/" + session.year + "/records/student-date-behaviour-lesson-teacher/" + result.getStudentKey() + "/" + result.getDate() + "/" + result.getBehaviourKey() + "/" + result.getLessonKey() + "/" + result.getTeacherKey());
        pathList.add("temp/" + session.key + "/" + session.year + "/records/student-date/" + result.getStudentKey() + "/" + result.getDate() + "/" + result.getBehaviourKey());
        pathList.add("temp/" + session.key + "/" + session.year + "/records/student-behaviour/" + result.getStudentKey() + "/" + result.getBehaviourKey() + "/" + result.getKey());
        pathList.add("temp/" + session.key + "/" + session.year + "/records/student/" + result.getStudentKey() + "/" + result.getKey());
        pathList.add("temp/" + session.key + "/" + session.year + "/records/teacher-date/" + result.getTeacherKey() + "/" + result.getDate() + "/" + result.getKey());
        pathList.add("temp/" + session.key + "/" + session.year + "/records/behaviour/" + result.getBehaviourKey() + "/" + result.getKey());
        pathList.add("links/behaviours/" + result.getKey());

        for (String path : pathList) {
            rootRef.child(path).removeValue();
        }
    }

    /**
     * Reads the behaviour index to find each record of this behaviour. It then rewrites
     * getDavranisadi, tur and puan in the four record copies and saves the entry itself under its
     * teacher.
     */
    public void updateBehaviourDetails(BehaviourEntry result) {
        final HashMap<String, Object> updateList = new HashMap<>();

        rootRef.child("temp/" + session.key + "/" + session.year + "/records/behaviour/" + result.getKey()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String key, teacherKey, studentKey, tarih;
                for (DataSnapshot s : dataSnapshot.getChildren()) {
                    // The child key is the record key, and its children give the student, teacher
                    // and date needed to rebuild the four copy paths.
                    key = s.getKey();
                    teacherKey = s.child("teacherKey").getValue(String.class);
                    studentKey = s.child("studentKey").getValue(String.class);
                    tarih = s.child("tarih").getValue(String.class);
                    // student-date is keyed by behaviour rather than by record, matching how
                    // BehaviourRecordListener writes it.
                    updateList.put("temp/" + session.key + "/" + session.year + "/records/student-date/" + studentKey + "/" + tarih + "/" + result.getKey() + "/behaviourName", result.getDavranisadi());
                    updateList.put("temp/" + session.key + "/" + session.year + "/records/student-behaviour/" + studentKey + "/" + result.getKey() + "/" + key + "/behaviourName", result.getDavranisadi());
                    updateList.put("temp/" + session.key + "/" + session.year + "/records/student/" + studentKey + "/" + key + "/behaviourName", result.getDavranisadi());
                    updateList.put("temp/" + session.key + "/" + session.year + "/records/teacher-date/" + teacherKey + "/" + tarih + "/" + key + "/behaviourName", result.getDavranisadi());

                    updateList.put("temp/" + session.key + "/" + session.year + "/records/student-date/" + studentKey + "/" + tarih + "/" + result.getKey() + "/tur", result.getTur());
                    updateList.put("temp/" + session.key + "/" + session.year + "/records/student-behaviour/" + studentKey + "/" + result.getKey() + "/" + key + "/tur", result.getTur());
                    updateList.put("temp/" + session.key + "/" + session.year + "/records/student/" + studentKey + "/" + key + "/tur", result.getTur());
                    updateList.put("temp/" + session.key + "/" + session.year + "/records/teacher-date/" + teacherKey + "/" + tarih + "/" + key + "/tur", result.getTur());

                    updateList.put("temp/" + session.key + "/" + session.year + "/records/student-date/" + studentKey + "/" + tarih + "/" + result.getKey() + "/puan", result.getPuan());
                    updateList.put("temp/" + session.key + "/" + session.year + "/records/student-behaviour/" + studentKey + "/" + result.getKey() + "/" + key + "/puan", result.getPuan());
                    updateList.put("temp/" + session.key + "/" + session.year + "/records/student/" + studentKey + "/" + key + "/puan", result.getPuan());
                    updateList.put("temp/" + session.key + "/" + session.year + "/records/teacher-date/" + teacherKey + "/" + tarih + "/" + key + "/puan", result.getPuan());
                }
                // The entry is saved under result.getTeacherKey(), which must match the teacher it
                // was created under in saveBehaviour.
                updateList.put("/data/behaviours-teacher/" + result.getTeacherKey() + "/" + result.getKey(), result);
                // Detached on the first delivery, so a later change to the index (a deleted
                // record) does not write these fields back.
                rootRef.child("temp/" + session.key + "/" + session.year + "/records/behaviour/" + result.getKey()).removeEventListener(this);
                rootRef.updateChildren(updateList);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Writes the exam under its teacher and, for a common exam with a partner list, under each
     * partner. It then copies lesson key, lesson name, exam name and formula into both result
     * copies of every student found under results-exam.
     */
    public void syncExamResults(String teacherKey, ExamForm exam) {
        final HashMap<String, Object> updateList = new HashMap<>();
        updateList.put("temp/" + session.key + "/" + session.year + "/exams-teacher/" + teacherKey + "/" + exam.key, exam);
        if (exam.isCommon) {
            if (exam.partners != null) {
                for (String p : exam.partners) {
                    updateList.put("temp/" + session.key + "/" + session.year + "/exams-teacher/" + p + "/" + exam.key, exam);
                }
            }
        }
        // The map built above is written only from this listener. Nothing is saved until
        // results-exam delivers, and with no results only the exam copies are written.
        rootRef.child("temp/" + session.key + "/" + session.year + "/results-exam/" + exam.key).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    Result result = d.getValue(Result.class);
                    updateList.put("temp/" + session.key + "/" + session.year + "/results-student/" + result.studentKey + "/" + exam.key + "/lessonKey/", exam.lessonkey);
                    updateList.put("temp/" + session.key + "/" + session.year + "/results-student/" + result.studentKey + "/" + exam.key + "/lessonName/", exam.lessonName);
                    updateList.put("temp/" + session.key + "/" + session.year + "/results-student/" + result.studentKey + "/" + exam.key + "/examName/", exam.name);
                    updateList.put("temp/" + session.key + "/" + session.year + "/results-student/" + result.studentKey + "/" + exam.key + "/formula/", exam.formula);

                    updateList.put("temp/" + session.key + "/" + session.year + "/results-exam/" + exam.key + "/" + result.studentKey + "/lessonKey", exam.lessonkey);
                    updateList.put("temp/" + session.key + "/" + session.year + "/results-exam/" + exam.key + "/" + result.studentKey + "/lessonName", exam.lessonName);
                    updateList.put("temp/" + session.key + "/" + session.year + "/results-exam/" + exam.key + "/" + result.studentKey + "/examName", exam.name);
                    updateList.put("temp/" + session.key + "/" + session.year + "/results-exam/" + exam.key + "/" + result.studentKey + "/formula", exam.formula);
                }
                // Detached before writing, so the update of results-exam below does not trigger
                // another pass.
                rootRef.child("temp/" + session.key + "/" + session.year + "/results-exam/" + exam.key).removeEventListener(this);
                rootRef.updateChildren(updateList);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Writes the message's toMap over the four copies whose paths use its current keys. The
     * behaviour index and the duplicate marker are left as they are.
     */
    public void updateBehaviourRecords(BehaviourMessage result) {
        List<String> pathList = new ArrayList<>();
        HashMap<String, Object> updateList = new HashMap<>();
        Map<String, Object> updateData = result.toMap();
        pathList.add("temp/" + session.key + "/" + session.year + "/records/student-date/" + result.getStudentKey() + "/" + result.getDate() + "/" + result.getBehaviourKey());
        pathList.add("temp/" + session.key + "/" + session.year + "/records/student-behaviour/" + result.getStudentKey() + "/" + result.getBehaviourKey() + "/" + result.getKey());
        pathList.add("temp/" + session.key + "/" + session.year + "/records/student/" + result.getStudentKey() + "/" + result.getKey());
        pathList.add("temp/" + session.key + "/" + session.year + "/records/teacher-date/" + result.getTeacherKey() + "/" + result.getDate() + "/" + result.getKey());
        for (String path : pathList) {
            updateList.put(path, updateData);
        }
        rootRef.updateChildren(updateList);

    }

    /**
     * smsStatus is kept on two copies, the student's record and the teacher's daily list, and both
     * are set in one update.
     */
    public void setRecordSmsStatus(String teacherKey, ResultRecord result, int smsStatusType) {
        HashMap<String, Object> updateList = new HashMap<>();
        updateList.put("temp/" + session.key + "/" + session.year + "/records/student/" + result.studentKey + "/" + result.recordKey + "/smsStatus", smsStatusType);
        updateList.put("temp/" + session.key + "/" + session.year + "/records/teacher-date/" + teacherKey + "/" + result.date + "/" + result.recordKey + "/smsStatus", smsStatusType);
        rootRef.updateChildren(updateList);
    }

    /**
     * Same two paths as setRecordSmsStatus, but the student key comes from result.ogrenci.
     */
    public void setBehaviourSmsStatus(String teacherKey, BehaviourMessage result, int smsStatusType) {
        HashMap<String, Object> updateList = new HashMap<>();
        updateList.put("temp/" + session.key + "/" + session.year + "/records/student/" + result.ogrenci.key + "/" + result.getKey() + "/smsStatus", smsStatusType);
        updateList.put("temp/" + session.key + "/" + session.year + "/records/teacher-date/" + teacherKey + "/" + result.getDate() + "/" + result.getKey() + "/smsStatus", smsStatusType);
        rootRef.updateChildren(updateList);
    }

    /**
     * setExamResultSmsStatus writes the same two paths from a Result instead of a ResultRecord.
     */
    public void setExamSmsStatus(ResultRecord result, int smsStatusType) {
        HashMap<String, Object> updateList = new HashMap<>();
        updateList.put("temp/" + session.key + "/" + session.year + "/results-exam/" + result.examKey + "/" + result.studentKey + "/smsStatus", smsStatusType);
        updateList.put("temp/" + session.key + "/" + session.year + "/results-student/" + result.studentKey + "/" + result.examKey + "/smsStatus", smsStatusType);
        rootRef.updateChildren(updateList);
    }

    /**
     * The mobile number is stored on both copies of the student's exam result.
     */
    public void setExamMobile(Result result, String mobile) {
        HashMap<String, Object> updateList = new HashMap<>();
        updateList.put("temp/" + session.key + "/" + session.year + "/results-exam/" + result.examKey + "/" + result.studentKey + "/mobile", mobile);
        updateList.put("temp/" + session.key + "/" + session.year + "/results-student/" + result.studentKey + "/" + result.examKey + "/mobile", mobile);
        rootRef.updateChildren(updateList);
    }

    public void setExamResultSmsStatus(Result result, int smsStatusType) {
        HashMap<String, Object> updateList = new HashMap<>();
        updateList.put("temp/" + session.key + "/" + session.year + "/results-exam/" + result.examKey + "/" + result.studentKey + "/smsStatus", smsStatusType);
        updateList.put("temp/" + session.key + "/" + session.year + "/results-student/" + result.studentKey + "/" + result.examKey + "/smsStatus", smsStatusType);
        rootRef.updateChildren(updateList);

    }

    /**
     * Parses the comma-separated mobile string into mobileList, keeping only trimmed numbers
     * longer than three characters. It then writes the student to both student indexes and logs an
     * analytics event. For example, "5551234, 12, 5559876" keeps the first and last numbers. A
     * string with a leading comma fails the > 0 test, so ",5551" is kept whole.
     */
    public void saveStudentMobile(Student student) {
        // Without a school key the students-school path cannot be built, so nothing is saved.
        if (TextUtils.isEmpty(session.key))
            return;
        String mobile = student.mobile;

        HashMap<String, Boolean> mlist = new HashMap<>();
        // The new map replaces any earlier mobileList before the student is serialized below.
        student.mobileList = mlist;
        if (mobile.indexOf(",") > 0) {
            String[] numbers = mobile.split(",");
            for (String n : numbers) {
                if (n.trim().length() > 3)
                    mlist.put(n.trim(), true);
            }
        } else {
            if (mobile.trim().length() > 3)
                mlist.put(mobile.trim(), true);
        }

        // Both index entries receive the same map, so the class list and the school list hold
        // identical student data.
        Map<String, Object> value = student.toMapWithPass();
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/data/students-class/" + student.classkey + "/" + student.key, value);
        childUpdates.put("/data/students-school/" + session.key + "/" + student.schoolid, value);
        rootRef.updateChildren(childUpdates);
        Bundle bundle = new Bundle();
        bundle.putString("name", "Firebase");
        MainActivity.analytics.logEvent("edit_mobile", bundle);

    }

    public void listenClassStudents(String key, ValueEventListener valueEventListener) {
        rootRef.child("data/students-class").child(key).addValueEventListener(valueEventListener);
    }

    public void listenSchoolStudents(String key, ValueEventListener valueEventListener) {
        rootRef.child("data/students-school").child(key).addValueEventListener(valueEventListener);
    }

    public void listenClassesBySchool(String key, ValueEventListener valueEventListener) {
        // Children arrive sorted by name from the server, so listeners should iterate in snapshot
        // order.
        rootRef.child("data/classes-school/" + key).orderByChild("name").addValueEventListener(valueEventListener);
    }

    /**
     * Returned as a plain reference typed as Query, so callers can add ordering or listeners
     * themselves.
     */
    public Query getExamQuery(String teacherKey) {
        return rootRef.child("temp/" + session.key + "/" + session.year + "/exams-teacher/" + teacherKey);
    }

    public Query getSchoolUserQuery(String key) {
        return rootRef.child("data/schools-user/" + key);
    }

    public void listenExamQuestions(String key, ValueEventListener valueEventListener) {
        // Questions are ordered by their no field, which matches the numbering saveExam assigns.
        rootRef.child("temp/" + session.key + "/" + session.year + "/questions-exam/" + key).orderByChild("no").addValueEventListener(valueEventListener);
    }

    /**
     * Same one-shot read as getTeacherRecords. The callback gets the exam key and all results
     * under it.
     */
    public void fetchExamResults(ResultCallback callback, String key) {
        DatabaseReference ref = rootRef.child("temp/" + session.key + "/" + session.year).child("results-exam").child(key);
        ref.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DataSnapshot> task) {
                if (task.isSuccessful()) {
                    callback.onResult(key, task.getResult());
                } else
                    Log.d("FireBaseHelper", task.getException().getMessage());
            }
        });
    }

    public void fetchStudentRecords(ResultCallback callback, Student st) {
        // Reads the student's full record list once. Only a debug log records a failure.
        DatabaseReference ref = rootRef.child("temp/" + session.key + "/" + session.year).child("records/student").child(st.key);
        ref.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DataSnapshot> task) {
                if (task.isSuccessful()) {
                    callback.onResult(st.key, task.getResult());
                } else
                    Log.d("FireBaseHelper", task.getException().getMessage());
            }
        });
    }
}
