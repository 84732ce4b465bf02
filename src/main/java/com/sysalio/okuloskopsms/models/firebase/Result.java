/*
 * Holds an exam result as Firebase maps it and turns it into SMS text. getMesajmetin fills a
 * template's placeholders from the student, lesson, exam, point, averages, getAnswers and the
 * password, unless smsChanged holds an edited text. equals and hashCode use only examKey and
 * studentKey, so lists and sets find a result by exam and student whatever its other fields hold.
 */
package com.sysalio.okuloskopsms.models.firebase;

import com.google.firebase.database.IgnoreExtraProperties;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Objects;

import scoring.ScoredAnswer;

/**
 * Exam result of one student, stored under results-exam/<exam>/<student> and
 * results-student/<student>/<exam>. Answers come either as answers or in the short "a" form.
 * Two results are equal when they are for the same exam and student.
 */
@IgnoreExtraProperties
public class Result {
    public String key;
    public String studentKey;
    public String examKey;
    public String examName;
    public String classKey;
    public String lessonKey;
    public String lessonName;
    public Student student;
    public List<QuestionAnswer> answers;
    public List<ScoredAnswer> a;
    public float point;
    public int refNo;
    public int smsStatus;
    public int ntfStatus;
    public String smstext;
    public boolean smsChanged;
    public int id;
    private boolean selected;

    /**
     * Empty constructor for Firebase's getValue.
     */
    public Result() {
    }

    /**
     * id is the index in the fragment's list; -1 until the list is rebuilt.
     */
    public Result(String key, String examKey, String examName, Student student, List<QuestionAnswer> answers, int id, String lessonKey, String lessonName) {
        this.key = key;
        this.examKey = examKey;
        this.examName = examName;
        this.student = student;
        // studentKey and classKey are copied from student here, so student must not be null, and
        // equals then works without reading student.
        this.studentKey = student.key;
        this.classKey = student.classkey;
        this.answers = answers;
        this.id = id;
        this.lessonKey = lessonKey;
        this.lessonName = lessonName;
    }

    public String getKey() {
        return key;
    }

    public float getPoint() {
        return point;
    }

    public String getPointString() {
        // Gives at most two decimals and no trailing zeros: 80.0 gives "80", 72.5 gives "72.5" and
        // 66.666 gives "66.67".
        return new DecimalFormat("0.##").format(point);
    }

    /**
     * The marks in groups of five joined by "-": upper case for a correct answer, lower case for a
     * wrong one, a space for a blank, e.g. "AaBDB-DcB D".
     */
    public String getAnswers() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; answers != null && i < answers.size(); i++) {
            QuestionAnswer q = answers.get(i);
            // The dash goes before every fifth answer after the first, at i = 5, 10 and so on. A
            // null entry, or one without marked or result, shows as a space.
            s.append(i > 0 && i % 5 == 0 ? "-" : "").append(q == null || q.marked == null || q.result == null ? " " : q.getMarked());
        }
        return s.toString();
    }

    /**
     * The answer at question number no (from 1), or null.
     */
    public QuestionAnswer answerByNo(int no) {
        // Question 1 maps to index 0. A number of 0 or less, a number past the list, or a null
        // list gives null.
        return answers != null && no >= 1 && no <= answers.size() ? answers.get(no - 1) : null;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Fills the template's placeholders as the template preview shows them: #a name, #s1 short
     * class, #s2 class, #d lesson, #i exam, #p point (missingText without answers), #o1 average,
     * #o2 class average, #c answers, #w password. Once smsChanged is set, the edited smstext is
     * returned instead.
     */
    public String getMesajmetin(String template, double average, Double classAverage, String missingText) {
        // The edited text is returned even when the template or the averages differ.
        if (smsChanged)
            return smstext;
        // Always two decimals: 71.456 gives "71.46" and 70 gives "70.00".
        DecimalFormat f = new DecimalFormat("0.00");
        // The replacements run in this order on the growing string, so text inserted by an earlier
        // step is replaced again by a later one; for example, a name holding "#p" gets the point.
        return template.replace("#a", student.adi2())
                .replace("#s1", text(new SchoolClass(student.classkey, student.className, "").SA()))
                .replace("#s2", text(student.className))
                .replace("#d", text(lessonName))
                .replace("#i", text(examName))
                .replace("#p", answers == null || answers.isEmpty() ? missingText : getPointString())
                .replace("#o1", f.format(average))
                .replace("#o2", classAverage == null ? "" : f.format(classAverage))
                .replace("#c", getAnswers())
                .replace("#w", text(student.password));
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Result && Objects.equals(examKey, ((Result) other).examKey)
                && Objects.equals(studentKey, ((Result) other).studentKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(examKey, studentKey);
    }
}
