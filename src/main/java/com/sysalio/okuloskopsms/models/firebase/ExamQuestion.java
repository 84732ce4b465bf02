/*
 * Holds one exam question with its correct answer and the statistics gathered for it. The counters
 * totPoint, fulPoint and answerCount drive the correct and missed ratios. The three index-keyed
 * maps feed the newline-joined list strings. toMap writes only the question's definition and
 * itemKeys.
 */
package com.sysalio.okuloskopsms.models.firebase;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@IgnoreExtraProperties
public class ExamQuestion {
    public String key;
    public int no;
    public String correct;
    public String topic;
    public int point;
    public int totPoint;
    public int fulPoint;
    public int answerCount;
    public boolean isMulti;

    /**
     * Keys are expected to run from 0 to size-1, since getCorrects and getMisseds look them up by
     * position.
     */
    public Map<Integer, String> correctKeys = new HashMap<>();
    public Map<Integer, String> missedKeys = new HashMap<>();
    public Map<Integer, String> blankKeys = new HashMap<>();

    public Map<String, Boolean> itemKeys = new HashMap<>();
    public List<ResultNode> items;
    public Map<String, Integer> points;

    public ExamQuestion() {

    }

    public ExamQuestion(String key, int no, String correct, int point, String topic) {
        this.key = key;
        this.no = no;
        this.correct = correct;
        this.point = point;
        this.topic = topic;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (!(other instanceof ExamQuestion)) {
            return false;
        }

        ExamQuestion that = (ExamQuestion) other;
        return this.key.equals(that.key);
    }

    /**
     * Returns 0 when answerCount is 0, otherwise totPoint over fulPoint; e.g. 30 of 40 gives 0.75.
     * The cast comes before the division, so integer truncation is avoided.
     */
    public float getCorrectPercentage() {
        if (answerCount == 0) {
            return 0;
        }

        return (float) totPoint / fulPoint;
    }

    /**
     * Joins the correctKeys values in index order, each followed by a newline, e.g. {0:"a",1:"b"}
     * gives "a\nb\n". A null or empty map gives "-", and a gap in the indices puts "null" in that
     * place.
     */
    public String getCorrects() {
        if (correctKeys == null || correctKeys.size() == 0) {
            return "-";
        }
        String res = "";
        for (int i = 0; i < correctKeys.size(); i++) {
            res += correctKeys.get(i) + "\n";
        }
        return res;

    }

    /**
     * Complement of the correct ratio, so 0.75 correct gives 0.25. It stays 0 when answerCount is
     * 0.
     */
    public float getMissedPercentage() {
        if (answerCount == 0) {
            return 0;
        }

        return 1 - getCorrectPercentage();
    }

    /**
     * Uses the same positional joining as getCorrects, over missedKeys.
     */
    public String getMisseds() {
        if (missedKeys == null || missedKeys.size() == 0) {
            return "-";
        }
        String res = "";
        for (int i = 0; i < missedKeys.size(); i++) {
            res += missedKeys.get(i) + "\n";
        }
        return res;

    }

    /**
     * The counters and key maps are not written, only the definition and itemKeys.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("key", key);
        result.put("no", no);
        result.put("correct", correct);
        result.put("point", point);
        result.put("topic", topic);
        result.put("itemKeys", itemKeys);

        return result;
    }
}
