/*
 * A Firebase Realtime Database model for a teacher record that can also be passed between Android
 * components as a Parcelable. Firebase maps the public fields directly and ignores extra
 * properties found in stored data. The Parcel constructor and writeToParcel must keep the same
 * order: the scalar fields, then the nested lesson map, then isadmin and dontshow, each written as
 * a size followed by key/value pairs. toMap builds a plain map for database writes and leaves out
 * isOnline.
 */
package com.sysalio.okuloskopsms.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class Teacher implements Parcelable {

    public String user;
    public String username;
    public String email;
    public School lastschool;
    public Map<String, Boolean> isadmin=new HashMap<>();
    public String photoUrl;
    public long freeuntil;
    public long firstseen;
    public HashMap<String, HashMap<String, Lesson>> schoolLessons;
    public Map<String, Boolean> dontshow = new HashMap<>();
    public boolean isOnline;


    protected Teacher(Parcel in) {
        user = in.readString();
        username = in.readString();
        email = in.readString();
        lastschool = in.readParcelable(School.class.getClassLoader());
        photoUrl = in.readString();
        freeuntil = in.readLong();
        firstseen = in.readLong();
        isOnline = in.readByte() != 0;
        // The nested map is read as an outer count, then, for each school, its lesson count before
        // its key, mirroring writeToParcel. For example, {A: {l1: x}} arrives as 1, 1, "A", "l1",
        // x. A count of 0 leaves schoolLessons null, so an empty map that was written out comes
        // back as null.
        int schoolLessonOuterSize = in.readInt();
        if (schoolLessonOuterSize > 0) {
            schoolLessons = new HashMap<>(schoolLessonOuterSize);
            for (int i = 0; i < schoolLessonOuterSize; i++) {
                int schoolLessonSize = in.readInt();
                String schoolLessonKey = in.readString();
                HashMap<String, Lesson> lessons = new HashMap<>(schoolLessonSize);
                for (int j = 0; j < schoolLessonSize; j++) {
                    String key = in.readString();
                    Lesson value = (Lesson) in.readValue(Lesson.class.getClassLoader());
                    lessons.put(key, value);
                }
                schoolLessons.put(schoolLessonKey, lessons);
            }
        }
        // isadmin and dontshow always get a new map, even for a size of 0, so after unparceling
        // they are never null.
        int isadminSize = in.readInt();
        isadmin = new HashMap<>(isadminSize);
        for (int i = 0; i < isadminSize; i++) {
            String key = in.readString();
            Boolean value = (Boolean) in.readValue(Boolean.class.getClassLoader());
            isadmin.put(key, value);
        }
        int dontShowSize = in.readInt();
        dontshow = new HashMap<>(dontShowSize);
        for (int i = 0; i < dontShowSize; i++) {
            String key = in.readString();
            Boolean value = (Boolean) in.readValue(Boolean.class.getClassLoader());
            dontshow.put(key, value);
        }
       // Logs the rebuilt map each time a Teacher is unparceled.
       Log.w("writeToParce",toMap().toString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user);
        dest.writeString(username);
        dest.writeString(email);
        dest.writeParcelable(lastschool, flags);
        dest.writeString(photoUrl);
        dest.writeLong(freeuntil);
        dest.writeLong(firstseen);
        dest.writeByte((byte) (isOnline ? 1 : 0));
        if (schoolLessons != null) {
            dest.writeInt(schoolLessons.size());
            for (Map.Entry<String, HashMap<String, Lesson>> entry : schoolLessons.entrySet()) {
                // The inner size goes before the school key. The constructor reads them in that
                // same order, so swapping either side misaligns every value after it.
                dest.writeInt(entry.getValue().size());
                dest.writeString(entry.getKey());
                for (Map.Entry<String, Lesson> e : entry.getValue().entrySet()) {
                    dest.writeString(e.getKey());
                    dest.writeValue(e.getValue());
                }
            }
        } else {
            dest.writeInt(0);
        }
        // Unlike schoolLessons, these two maps have no null branch, so they must be non-null when
        // the Teacher is parceled.
        dest.writeInt(isadmin.size());
        for (Map.Entry<String, Boolean> e : isadmin.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeValue(e.getValue());
        }
        dest.writeInt(dontshow.size());
        for (Map.Entry<String, Boolean> e : dontshow.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeValue(e.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds Teacher instances from a Parcel through this CREATOR, which calls the
     * protected Parcel constructor.
     */
    public static final Creator<Teacher> CREATOR = new Creator<Teacher>() {
        @Override
        public Teacher createFromParcel(Parcel in) {
            return new Teacher(in);
        }

        @Override
        public Teacher[] newArray(int size) {
            return new Teacher[size];
        }
    };

    public Teacher(String username, String email) {
        this.username = username;
        this.email = email;
    }

    /**
     * Firebase needs this no-argument constructor to turn snapshots into Teacher objects.
     */
    public Teacher() {
    }

    public Teacher(String uid, String username, String email, School school, String photoUrl) {
        this.user = uid;
        this.username = username;
        this.email = email;
        this.lastschool = school;
        this.photoUrl = photoUrl;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("user", user);
        result.put("username", username);
        result.put("email", email);
        result.put("lastschool", lastschool);
        result.put("isadmin", isadmin);
        result.put("photoUrl", photoUrl);
        result.put("schoolLessons", schoolLessons);
        result.put("dontshow", dontshow);
        result.put("freeuntil", freeuntil);
        result.put("firstseen", firstseen);
        return result;
    }



}
