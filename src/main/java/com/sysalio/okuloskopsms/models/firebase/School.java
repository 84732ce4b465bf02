/*
 * Firebase model of a school year that also travels in Parcels. writeToParcel and the Parcel
 * constructor move key, year and name in the same order, and CREATOR rebuilds the object.
 */
package com.sysalio.okuloskopsms.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * One school year of a school: paths under temp/ are built from key and year (e.g. "2022-2023").
 * Parcelable because Teacher parcels its lastschool.
 */
@IgnoreExtraProperties
public class School implements Parcelable {
    public String key;
    public String year;
    public String name;

    public School() {
    }

    /**
     * Reads in the order writeToParcel writes; changing one order without the other swaps the
     * fields.
     */
    protected School(Parcel in) {
        key = in.readString();
        year = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(year);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        // 0, because the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<School> CREATOR = new Creator<School>() {
        @Override
        public School createFromParcel(Parcel in) {
            return new School(in);
        }

        @Override
        public School[] newArray(int size) {
            return new School[size];
        }
    };
}
