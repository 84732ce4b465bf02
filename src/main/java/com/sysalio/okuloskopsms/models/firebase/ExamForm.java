/*
 * Describes an exam form read from Firebase; unknown keys are ignored on read because of
 * @IgnoreExtraProperties. Two forms are equal when their keys are equal, toString gives the name,
 * and toMap writes only key, name, lessonkey, lessonName and qcount.
 */
package com.sysalio.okuloskopsms.models.firebase;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@IgnoreExtraProperties
public class ExamForm {
    public String key;
    public String lessonName;
    public String lessonkey;
    public String name;
    public String formKey;
    public int qcount;
    public int formula;
    public boolean isCommon;
    public List<String> partners;
    public List<String> subExams;

    public HashMap<String, HashMap<String, Integer>> qMap;

    public ExamForm() {
    }

    /**
     * The parameter order puts lessonName before lessonkey, the reverse of the field declarations.
     */
    public ExamForm(String key, String lessonName, String lessonkey, String name, int qcount, int formula) {
        this.key = key;
        this.lessonkey = lessonkey;
        this.lessonName = lessonName;
        this.name = name;
        this.qcount = qcount;
        this.formula = formula;
    }

    /**
     * Sets only key, name and qcount; the lesson fields and formula stay at their defaults.
     */
    public ExamForm(String key, String name, int qcount) {
        this.key = key;
        this.name = name;
        this.qcount = qcount;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (!(other instanceof ExamForm)) {
            return false;
        }

        ExamForm that = (ExamForm) other;
        // this.key must be non-null; only keys are compared.
        return this.key.equals(that.key);
    }

    /**
     * formula, formKey, isCommon, partners, subExams and qMap are left out, so a write through
     * this map does not carry them.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("key", key);
        result.put("name", name);
        result.put("lessonkey", lessonkey);
        result.put("lessonName", lessonName);
        result.put("qcount", qcount);

        return result;
    }

    @Override
    public String toString() {
        return name;
    }
}
