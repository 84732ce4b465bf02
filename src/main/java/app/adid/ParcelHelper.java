/*
 * Writes and reads a boolean through a Parcel. readBoolean takes any non-zero int as true, and the
 * reads must follow the write order.
 */
package app.adid;

import android.os.Parcel;

/** A boolean travels as one int: 1 for true, 0 for false. */
final class ParcelHelper {
    static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
