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
        // Transaction 2 sends one boolean after the token and reads one boolean back.
        Parcel createRequestParcel = createRequestParcel();
        ParcelHelper.writeBoolean(createRequestParcel, true);
        Parcel transactAndRead = transactAndRead(2, createRequestParcel);
        boolean b = ParcelHelper.readBoolean(transactAndRead);
        // Recycled here because transactAndRead hands ownership of the reply to the caller.
        transactAndRead.recycle();
        return b;
    }

    @Override
    public final String getId() throws RemoteException {
        // Transaction 1 sends only the token; the reply holds the id string.
        Parcel transactAndRead = transactAndRead(1, createRequestParcel());
        String readString = transactAndRead.readString();
        transactAndRead.recycle();
        return readString;
    }
}
