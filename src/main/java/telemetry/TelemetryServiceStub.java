/*
 * Wraps a remote IBinder and builds the Parcel by hand in the layout the service's AIDL interface
 * reads; asBinder returns the same binder.
 */
package telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

/**
 * Proxy of IClientTelemetryService: logTelemetry sends the interface token and the parcelled
 * TelemetryData as one-way transaction 1.
 */
final class TelemetryServiceStub implements IInterface {
    private final IBinder remote;

    TelemetryServiceStub(IBinder remote) {
        this.remote = remote;
    }

    void logTelemetry(TelemetryData telemetry) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.common.internal.service.IClientTelemetryService");
            // The 1 marks that a non-null parcelable follows, as AIDL stubs expect before the
            // object.
            data.writeInt(1);
            telemetry.writeToParcel(data, 0);
            // One-way, so no reply Parcel is passed and the call does not wait.
            remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // Placed in finally, so the Parcel goes back to the pool even when transact throws.
            data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
