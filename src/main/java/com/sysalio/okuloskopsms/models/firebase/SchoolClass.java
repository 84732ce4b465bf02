/*
 * Describes a school class as stored in Firebase, along with score fields; ResultNode.getClasses
 * reads totPoint and fulPoint to rank classes. SA reduces the stored name to a short label,
 * toString adds avg to that label when avg is non-zero, and toMap writes only key, name and desc.
 */
package com.sysalio.okuloskopsms.models.firebase;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@IgnoreExtraProperties
public class SchoolClass {
    public String key;
    public String name;
    public String desc;
    public int fulPoint;
    /**
     * totPoint is a float while fulPoint is an int, so totPoint / fulPoint divides in floating
     * point.
     */
    public float totPoint;
    public double avg;
    public int stuCount;

    public SchoolClass() {

    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (!(other instanceof SchoolClass)) {
            return false;
        }

        SchoolClass that = (SchoolClass) other;
        return this.key.equals(that.key);
    }

    public SchoolClass(String key, String name, String desc) {
        this.key = key;
        this.name = name;
        this.desc = desc;
    }

    /**
     * Same reshaping as BehaviourMessage.SA, applied to this class's name, with the branches tried
     * in the order Kurs, Dil, " Class", " Şubesi". A null name returns key, e.g. "9. Sınıf / A
     * Şubesi" gives "9A", and a name with no "/" after index 1 is returned whole.
     */
    @Exclude
    public String SA() {
        if (name == null) {
            return key;
        }
        if (this.name.indexOf("/") > 1) {
            if (this.name.contains("Kurs")) {
                return "(Kurs) " + this.name.split("\\. ")[0].split("s  ")[1] + this.name.split(" Şubesi")[0].split("/ ")[1];
            } else if (this.name.contains("Dil")) {
                return "(YDA) " + this.name.split("\\. ")[0] + this.name.split(" Şubesi")[0].split("/ ")[1];
            } else if (this.name.contains(" Class")) {
                return this.name.split("\\. ")[0] + this.name.split(" Class")[0].split("/ ")[1];
            } else if (this.name.contains(" Şubesi")) {
                return this.name.split("\\. ")[0] + this.name.split(" Şubesi")[0].split("/ ")[1];
            } else {
                return this.name;
            }
        }

        return this.name;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("key", key);
        result.put("name", name);
        result.put("desc", desc);
        return result;
    }

    /**
     * Example: label "9A" with avg 3.456 gives "9A (3.46)", with the decimal separator following
     * the default locale. With avg 0 the label is shown alone.
     */
    @Override
    public String toString() {
        if (avg != 0) {
            return this.SA() + " (" + String.format(Locale.getDefault(), "%.2f", avg) + ")";
        } else {
            return this.SA();
        }
    }

}
