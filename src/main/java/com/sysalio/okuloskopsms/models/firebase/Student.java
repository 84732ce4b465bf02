/*
 * Firebase model of a student. equals and hashCode go by key alone, so copies read from the two
 * paths count as the same student. toMapWithPass lists every field for a full node write, and adi2
 * gives the name as SMS text uses it.
 */
package com.sysalio.okuloskopsms.models.firebase;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stored under data/students-class/<classkey>/<key> and data/students-school/<school>/<schoolid>.
 * Identity is the key alone.
 */
@IgnoreExtraProperties
public class Student {
    public String key;
    public String name;
    public String classkey;
    public String className;
    public int schoolid;
    public String mobile;
    public HashMap<String, Boolean> mobileList;
    public String password;
    public String photoUrl;
    public long lastModified;

    /**
     * Empty constructor for Firebase's getValue.
     */
    public Student() {
    }

    public Student(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public Student(String classkey, String className, String key, String name, int schoolid, String mobile) {
        this.classkey = classkey;
        this.className = className;
        this.key = key;
        this.name = name;
        this.schoolid = schoolid;
        this.mobile = mobile;
    }

    /**
     * The name as it goes into SMS text, without the "*" that marks merged-exam students.
     */
    public String adi2() {
        // A name such as "Ali*" gives "Ali", and a null name gives an empty string.
        return name == null ? "" : name.replace("*", "");
    }

    /**
     * Every stored field, password included: saveStudentMobile replaces both student nodes with it.
     */
    @Exclude
    public Map<String, Object> toMapWithPass() {
        // The keys match the field names, so writing this map stores the same node Firebase would
        // write from the object.
        HashMap<String, Object> result = new HashMap<>();
        result.put("key", key);
        result.put("name", name);
        result.put("classkey", classkey);
        result.put("className", className);
        result.put("schoolid", schoolid);
        result.put("mobile", mobile);
        result.put("mobileList", mobileList);
        result.put("password", password);
        result.put("photoUrl", photoUrl);
        result.put("lastModified", lastModified);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Two students with null keys are equal, since Objects.equals counts null as equal to
        // null.
        return other instanceof Student && Objects.equals(key, ((Student) other).key);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null key, which matches equals.
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return name;
    }
}
