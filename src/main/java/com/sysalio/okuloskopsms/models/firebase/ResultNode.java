/*
 * Serves as a node of a results tree whose level is set by type, which the is* checks read. Each
 * node carries answer counters and the key maps beneath it. getCorrectPercentage and
 * getMissedPercentage turn point and total into ratios, and getClasses ranks the attached
 * SchoolClass list by score. Equality is by key, and toMap writes only the node's identity and its
 * place in the tree.
 */
package com.sysalio.okuloskopsms.models.firebase;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@IgnoreExtraProperties
public class ResultNode {
    public String key;
    public String name;
    public int type; // 1 - unite, 2 - topic, 3 - item, 4 - class, 5 - question
    public int answerCount;
    public int point;
    public int total;

    public int unitno;
    public String packKey;
    public String unitKey;
    public String topicKey;
    public String itemKey;

    /**
     * These maps are index-keyed: getCorrects and getMisseds read keys 0 to size-1 by position.
     */
    public Map<Integer, String> correctKeys = new HashMap<>();
    public Map<Integer, String> missedKeys = new HashMap<>();
    public Map<Integer, String> blankKeys = new HashMap<>();

    public Map<String, List<String>> examNames = new HashMap<>();
    public List<SchoolClass> classes = new ArrayList<>();
    public Map<String, Boolean> itemQuestions = new HashMap<>();

    public ResultNode() {
    }

    /**
     * Creates a full node with its path keys; the counters start at 0.
     */
    public ResultNode(String key, String name, int type, String packKey, String unitKey, String topicKey,
                      String itemKey) {
        this.key = key;
        this.name = name;
        this.type = type;
        this.packKey = packKey;
        this.unitKey = unitKey;
        this.topicKey = topicKey;
        this.itemKey = itemKey;
    }

    /**
     * Creates a node without a key, so a key must be assigned before equals is called on it.
     */
    public ResultNode(String name, int type) {
        this.name = name;
        this.type = type;
    }

    @Exclude
    public boolean isClass() {
        return type == 4;
    }

    @Exclude
    public boolean isItem() {
        return type == 3;
    }

    @Exclude
    public boolean isQuestion() {
        return type == 5;
    }

    @Exclude
    public boolean isTopic() {
        return type == 2;
    }

    @Exclude
    public boolean isUnit() {
        return type == 1;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (!(other instanceof ResultNode)) {
            return false;
        }

        ResultNode that = (ResultNode) other;
        return this.key.equals(that.key);
    }

    /**
     * Returns 0 when answerCount is 0, otherwise point over total as a float; e.g. 18 of 24 gives
     * 0.75.
     */
    @Exclude
    public float getCorrectPercentage() {
        if (answerCount == 0) {
            return 0;
        }

        return (float) point / total;
    }

    /**
     * Joins the values by position with newlines, the same way ExamQuestion does; a null or empty
     * map gives "-".
     */
    @Exclude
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
     * Returns "-" for a null or empty examNames and an empty string otherwise.
     */
    @Exclude
    public String getExams() {
        if (examNames == null || examNames.size() == 0) {
            return "-";
        }
        String res = "";
        return res;
    }

    /**
     * Sorts classes in place, highest totPoint/fulPoint first, then lists each class as its SA
     * label, " %" and the ratio times 100 with two decimals in the default locale. Example:
     * totPoint 18 and fulPoint 24 give a line like "9A %75.00". A null or empty list gives "-".
     */
    @Exclude
    public String getClasses() {
        if (classes == null || classes.size() == 0) {
            return "-";
        }

        Collections.sort(classes, new Comparator<SchoolClass>() {
            @Override
            public int compare(SchoolClass a, SchoolClass b) {
                // Putting b before a gives descending order. totPoint is a float, so the division
                // is not truncated.
                return Float.compare(b.totPoint / b.fulPoint, a.totPoint / a.fulPoint);
            }
        });

        String res = "";
        for (SchoolClass sc : classes) {
            res += sc.SA() + " %" + String.format(Locale.getDefault(), "%.2f", sc.totPoint / sc.fulPoint * 100) + "\n";
        }
        return res;
    }

    @Exclude
    public float getMissedPercentage() {
        if (answerCount == 0) {
            return 0;
        }

        // Complement of the correct ratio; 0 when answerCount is 0.
        return 1 - getCorrectPercentage();
    }

    @Exclude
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
     * itemKey, the counters and the collections are not written.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("key", key);
        result.put("name", name);
        result.put("type", type);
        result.put("packKey", packKey);
        result.put("unitKey", unitKey);
        result.put("topicKey", topicKey);

        return result;
    }
}
