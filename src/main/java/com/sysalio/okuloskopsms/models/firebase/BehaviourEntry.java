/*
 * Holds one behaviour record as it is read from and written to Firebase Realtime Database.
 * Firebase maps both the public fields and the getter/setter pairs, and toMap builds the map used
 * for writes. Identity is the key alone, so equals and hashCode agree on key, and two entries with
 * the same key compare equal whatever their other fields hold. BehaviourMessage copies its data
 * from this class in one of its constructors.
 */
package com.sysalio.okuloskopsms.models.firebase;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class BehaviourEntry {
    public String lessonKey;
    public String lessonName;
    public String desc;
    public String studentKey;
    public String studentName;
    public int smsStatus;
    public int ntfStatus;
    public long timeStamp;
    public SchoolClass studentClass;
    private String key;
    private int tur;

    /**
     * Builds an entry that has a key but no teacherKey. The lesson, student and class fields stay
     * at their defaults until they are assigned.
     */
    public BehaviourEntry(String key, String davranisadi, int tur, int puan) {
        this.puan = puan;
        this.davranisadi = davranisadi;
        this.key = key;
        this.tur = tur;
    }


    /**
     * Sets teacherKey instead of key, so key stays null until setKey is called, and equals needs
     * key before it is called on this object.
     */
    public BehaviourEntry(String davranisadi, int tur, int puan, String teacherKey) {
        this.puan = puan;
        this.davranisadi = davranisadi;
        this.teacherKey = teacherKey;
        this.tur = tur;
    }

    private String tarih;
    private int puan;
    private String davranisadi;
    private String link;
    private String teacherKey;

    public BehaviourEntry() {
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (!(other instanceof BehaviourEntry)) {
            return false;
        }

        BehaviourEntry that = (BehaviourEntry) other;
        // Compares keys only. This entry's key must be non-null; a null that.key simply compares
        // unequal.
        return this.key.equals(that.key);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode maps a null key to 0, so hashing works before a key is assigned.
        return Objects.hashCode(key);
    }

    public String getDavranisadi() {
        return davranisadi;
    }

    public String getKey() {
        return key;
    }

    public String getLink() {
        return link;
    }

    public int getPuan() {
        return puan;
    }

    public String getTarih() {
        return tarih;
    }

    public String getTeacherKey() {
        return teacherKey;
    }

    public int getTur() {
        return tur;
    }

    public void setDavranisadi(String davranisadi) {
        this.davranisadi = davranisadi;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setPuan(int puan) {
        this.puan = puan;
    }

    public void setTarih(String tarih) {
        this.tarih = tarih;
    }

    public void setTeacherKey(String teacherKey) {
        this.teacherKey = teacherKey;
    }

    public void setTur(int tur) {
        this.tur = tur;
    }

    @Exclude
    public Map<String, Object> toMap() {

        HashMap<String, Object> result = new HashMap<>();
        result.put("key", key);
        result.put("davranisadi", davranisadi);
        result.put("teacherKey", teacherKey);
        result.put("lessonKey", lessonKey);
        result.put("lessonName", lessonName);
        result.put("studentKey", studentKey);
        result.put("studentName", studentName);
        // studentClass is put as a SchoolClass object, which Firebase serializes as a nested node.
        result.put("studentClass", studentClass);
        result.put("desc", desc);
        result.put("puan", puan);
        result.put("tur", tur);
        result.put("smsStatus", smsStatus);
        result.put("ntfStatus", ntfStatus);
        result.put("tarih", tarih);
        result.put("link", link);
        // ServerValue.TIMESTAMP is a placeholder that the Firebase server replaces with its own
        // time on write, so the local timeStamp field is never sent.
        result.put("timeStamp", ServerValue.TIMESTAMP);

        return result;
    }
}
