/*
 * Client side of AdIdService. Each call writes the interface token through the base class, runs a
 * synchronous transaction on the wrapped binder, reads one value from the reply and then recycles
 * the reply. getId uses code 1 and reads a string; isLimitAdTrackingEnabled uses code 2 and
 * exchanges booleans through ParcelHelper.
 */
package app.adid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdIdServiceProxy extends AdIdBinderBase implements AdIdService {
    public AdIdServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean isLimitAdTrackingEnabled(boolean limitAdTracking) throws RemoteException {
        Parcel request = createRequestParcel();
        ParcelHelper.writeBoolean(request, true);
        Parcel reply = transactAndRead(2, request);
        boolean limited = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return limited;
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel reply = transactAndRead(1, createRequestParcel());
        String id = reply.readString();
        reply.recycle();
        return id;
    }
}
