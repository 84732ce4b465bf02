/*
 * Holds one marked answer to a question together with its result and point, and passes these to
 * ScoredAnswer to build the stored test-answer map.
 */
package com.sysalio.okuloskopsms.models.firebase;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.Map;

import scoring.ScoredAnswer;

@IgnoreExtraProperties
public class QuestionAnswer {
    public int no;
    public int point;
    public String marked; // isaretlenen
    public String result; // dogru/yanlis cevap
    public String qKey;

    public QuestionAnswer() {
    }

    public QuestionAnswer(int no) {
        this.no = no;
    }

    public QuestionAnswer(int no, String answer) {
        this.no = no;
        this.marked = answer;
    }

    @Exclude
    public String getMarked() {
        if (result.equals("D")) {
            return marked.toUpperCase();
        } else {
            return marked.toLowerCase();
        }
    }

    public QuestionAnswer(String qKey, int qNo, String marked, String result, int point) {
        this.no = qNo;
        this.point = point;
        this.marked = marked;
        this.result = result;
        this.qKey = qKey;
    }

    /**
     * Builds a ScoredAnswer from marked, result and point and returns its toMapWithPoint map; no
     * and qKey are not passed on.
     */
    @Exclude
    public Map<String, Object> toTestAnswerMap() {
        return (new ScoredAnswer(marked, result, point)).toMapWithPoint();
    }

}
