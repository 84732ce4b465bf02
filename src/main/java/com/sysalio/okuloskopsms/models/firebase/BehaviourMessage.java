/*
 * Represents one behaviour notice for a student. It is built either from a stored BehaviourEntry
 * or from a student, entry, lesson and date picked together, and it is written back through toMap.
 * Its main work is the message text: getMesajmetin fills placeholders in a template from the
 * student, lesson, behaviour and date, using SA for a short class label and HumanFriendlyDate for
 * the two date forms. The result is kept in mesajmetin, and once mesajdegisti is true that stored
 * text is returned unchanged. ogrenci must be set before SA, getSubeAdi or getMesajmetin run.
 */
package com.sysalio.okuloskopsms.models.firebase;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BehaviourMessage {
    private String key;
    private String date;
    private String lessonKey;
    private String lessonName;
    public String desc;
    private String studentKey;
    private String studentName;
    private String behaviourKey;
    private String behaviourName;
    private String classKey;
    private String className;
    private String teacherKey;
    private int puan;
    private int tur;
    private int id;
    public String smstext;
    public int smsStatus;
    public int ntfStatus;
    public int refNo;
    public boolean smsChanged;
    private long timeStamp;
    private boolean isSelected = false;
    /**
     * Holds the last text produced by getMesajmetin. It is returned as is while mesajdegisti is
     * true.
     */
    public String mesajmetin;
    public boolean mesajdegisti = false;
    private boolean secili = false;
    /**
     * Only the BehaviourEntry constructor sets this; the five-argument constructor leaves it null.
     */
    public Student ogrenci;
    private String link;

    public BehaviourMessage() {

    }

    /**
     * Parses date as yyyy-MM-dd and returns it either in the full "dd MMM yyyy EEE" form (ft true)
     * or, for recent dates, as a relative label. An empty date gives "" and an unparsable one
     * gives null. With ft false the age is now minus midnight of that date: under one day gives
     * "Bugün", between one and two days gives "Dün", and under five days gives "N Gün Önce", e.g.
     * 3.5 days gives "3 Gün Önce". Older dates keep the full form.
     */
    public String HumanFriendlyDate(boolean ft) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        // Create a DateFormatter object for displaying date in specified format.
        String inputFormat = "yyyy-MM-dd";
        SimpleDateFormat formatter = new SimpleDateFormat(inputFormat, Locale.getDefault());
        formatter.toString();
        // Lenient parsing rolls out-of-range fields over instead of failing, so month 13 becomes
        // January of the next year.
        formatter.setLenient(true);

        Date postdate;

        try {
            postdate = formatter.parse(date);
        } catch (Exception e) {
            System.out.println("Exception: " + e.getMessage());
            return null;
        }

        SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy EEE", Locale.getDefault());
        String sendate = f.format(postdate);


        if (ft) {
            return sendate;
        }

        Long nowTime = (new Date()).getTime();
        Long postTime = postdate.getTime();

        long diff = (nowTime - postTime);

        // Because the date parses to midnight, today's date checked at 15:00 gives a diff of 15
        // hours and lands here. A future date gives a negative diff and also lands here.
        if (diff < DateUtils.DAY_IN_MILLIS) {
            sendate = "Bugün";
        } else if (diff > DateUtils.DAY_IN_MILLIS && diff < DateUtils.DAY_IN_MILLIS * 2) {
            sendate = "Dün";
        } else if (diff < DateUtils.DAY_IN_MILLIS * 5) {
            // diff / DAY_IN_MILLIS is long division, so the day count is already truncated before
            // Math.floor.
            int d = (int) Math.floor(diff / DateUtils.DAY_IN_MILLIS);
            sendate = d + " Gün Önce";
        }


        return sendate;

    }

    /**
     * Shortens ogrenci.className to a compact label; a null className returns key instead. Only
     * names whose "/" sits after index 1 are reshaped, and the branches are tried in the order
     * Kurs, Dil, " Class", " Şubesi". Example: "9. Sınıf / A Şubesi" takes the last branch. The
     * text before ". " is "9" and the text between "/ " and " Şubesi" is "A", giving "9A". The
     * Kurs branch also needs "s" followed by two spaces before the grade, and it prefixes "(Kurs)
     * ".
     */
    @Exclude
    public String SA() {
        if (ogrenci.className == null) {
            return key;
        }
        String s = ogrenci.className;
        if (s.indexOf("/") > 1) {
            String d = "";

            if (s.contains("Kurs")) {
                d = "(Kurs) " + s.split("\\. ")[0].split("s  ")[1] + s.split(" Şubesi")[0].split("/ ")[1];
            } else if (s.contains("Dil")) {
                d = "(YDA) " + s.split("\\. ")[0] + s.split(" Şubesi")[0].split("/ ")[1];
            } else if (s.contains(" Class")) {
                d = s.split("\\. ")[0] + s.split(" Class")[0].split("/ ")[1];
            } else if (s.contains(" Şubesi")) {
                d = s.split("\\. ")[0] + s.split(" Şubesi")[0].split("/ ")[1];
            } else {
                d = s;
            }

            return d;
        }

        return s;
    }

    public String getBehaviourKey() {
        return behaviourKey;
    }

    public String getBehaviourName() {
        return behaviourName;
    }

    public String getClassKey() {
        return classKey;
    }

    public String getClassName() {
        return className;
    }

    public String getDate() {
        // A null or empty date reads as "0" rather than null.
        return TextUtils.isEmpty(date) ? "0" : date;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getLessonKey() {
        // A null or empty lessonKey reads as "".
        return TextUtils.isEmpty(lessonKey) ? "" : lessonKey;
    }

    public String getLessonName() {
        return lessonName;
    }

    public String getLink() {
        return link;
    }

    /**
     * The parameter is the template and shadows the field of the same name. Placeholders are
     * replaced in the order written, and text inserted by one replacement is scanned by the later
     * ones, so a desc containing "#p" ends up with the puan value. Null or empty optional fields
     * become "", while getBehaviourName and the two date calls are inserted as returned. A
     * non-empty link goes in front with one space. The result is stored in mesajmetin on every
     * call.
     */
    public String getMesajmetin(String mesajmetin) {
        // Once the text has been edited (mesajdegisti true), the stored text wins and the template
        // is ignored.
        if(mesajdegisti) {
           return this.mesajmetin;
        }

        String nmesaj = mesajmetin
                .replace("#a", ogrenci.adi2())
                .replace("#s1", this.SA())
                .replace("#s2", TextUtils.isEmpty(ogrenci.className) ? "" : ogrenci.className)
                .replace("#d", TextUtils.isEmpty(lessonName) ? "" : lessonName)
                .replace("#b", TextUtils.isEmpty(desc) ? "" : desc)
                .replace("#i", getBehaviourName())
                .replace("#w", TextUtils.isEmpty(ogrenci.password) ? "" : ogrenci.password)
                .replace("#p", getPuan() + "")
                .replace("#t1", HumanFriendlyDate(true))
                .replace("#t2", HumanFriendlyDate(false));

        if (!TextUtils.isEmpty(link)) {
            nmesaj = link + " " + nmesaj;
        }
        this.mesajmetin = nmesaj;
        return nmesaj;
    }

    public int getPuan() {
        return puan;
    }

    public String getStudentKey() {
        return studentKey;
    }

    public String getStudentName() {
        return studentName;
    }

    /**
     * Reads the class name from ogrenci, not from the className field.
     */
    public String getSubeAdi() {
        return ogrenci.className;
    }

    public String getTeacherKey() {
        return teacherKey;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getTur() {
        return tur;
    }

    public boolean isSecili() {
        return secili;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setBehaviourKey(String behaviourKey) {
        this.behaviourKey = behaviourKey;
    }

    public void setBehaviourName(String behaviourName) {
        this.behaviourName = behaviourName;
    }

    public void setClassKey(String classKey) {
        this.classKey = classKey;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLessonKey(String lessonKey) {
        this.lessonKey = lessonKey;
    }

    public void setLessonName(String lessonName) {
        this.lessonName = lessonName;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setPuan(int puan) {
        this.puan = puan;
    }

    public void setSecili(boolean secili) {
        this.secili = secili;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setStudentKey(String studentKey) {
        this.studentKey = studentKey;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public void setTeacherKey(String teacherKey) {
        this.teacherKey = teacherKey;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setTur(int tur) {
        this.tur = tur;
    }

    /**
     * Copies a stored entry. The entry's key becomes behaviourKey and tarih becomes date; this
     * object's own key, desc and id are not copied. Class key and name are taken only when
     * studentClass is present. ogrenci is built from the entry's student key and name so that the
     * text methods can run.
     */
    public BehaviourMessage(BehaviourEntry b) {
        this.behaviourKey = b.getKey();
        this.date = b.getTarih();

        if (b.studentClass != null) {
            this.classKey = b.studentClass.key;
        }

        this.puan = b.getPuan();
        this.behaviourName = b.getDavranisadi();
        this.tur = b.getTur();

        if (b.studentClass != null) {
            this.className = b.studentClass.name;
        }

        this.ogrenci = new Student(b.studentKey, b.studentName);

        this.lessonKey = b.lessonKey;
        this.lessonName = b.lessonName;
        this.studentKey = b.studentKey;
        this.studentName = b.studentName;
        this.smsStatus = b.smsStatus;
        this.ntfStatus = b.ntfStatus;
        this.link = b.getLink();
        this.teacherKey = b.getTeacherKey();
    }

    /**
     * Builds a message for a new pick. date comes from datestr, the class data from student, and
     * teacherKey from tkey. smsStatus, ntfStatus, link and ogrenci keep their defaults.
     */
    public BehaviourMessage(String tkey, Student student, BehaviourEntry b, Lesson lesson, String datestr) {
        this.behaviourKey = b.getKey();
        this.puan = b.getPuan();
        this.tur = b.getTur();
        this.behaviourName = b.getDavranisadi();
        this.date = datestr;
        this.classKey = student.classkey;
        this.desc = b.desc;
        this.className = student.className;
        this.lessonKey = lesson.key;
        this.lessonName = lesson.name;
        this.studentKey = student.key;
        this.studentName = student.name;
        this.teacherKey = tkey;
    }

    @Override
    public String toString() {
        return new StringBuffer(behaviourName).toString();
    }


    /**
     * Writes the stored fields only. Selection flags, id, refNo and the message-text fields are
     * left out, and timeStamp is sent as ServerValue.TIMESTAMP so the server sets it.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("key", key);
        result.put("behaviourName", behaviourName);
        result.put("behaviourKey", behaviourKey);
        result.put("teacherKey", teacherKey);
        result.put("lessonKey", lessonKey);
        result.put("lessonName", lessonName);
        result.put("studentKey", studentKey);
        result.put("studentName", studentName);
        result.put("classKey", classKey);
        result.put("desc", desc);
        result.put("className", className);
        result.put("puan", puan);
        result.put("tur", tur);
        result.put("smsStatus", smsStatus);
        result.put("ntfStatus", ntfStatus);
        result.put("date", date);
        result.put("link", link);
        result.put("timeStamp", ServerValue.TIMESTAMP);

        return result;
    }
}
