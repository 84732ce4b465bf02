/*
 * Firebase model of a lesson. The empty constructor lets getValue build it, and stored properties
 * other than key and name are ignored.
 */
package com.sysalio.okuloskopsms.models.firebase;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

/**
 * Serializable because Teacher parcels its lessons with writeValue. toString is what the lesson
 * spinners show.
 */
@IgnoreExtraProperties
public class Lesson implements Serializable {
    public String key;
    public String name;

    public Lesson() {
    }

    @Override
    public String toString() {
        return name;
    }
}
