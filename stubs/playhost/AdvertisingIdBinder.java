// Stands in for Google Play services' advertising-id service (IAdvertisingIdService), a host
// program on a device: transaction 1 answers the id, transaction 2 the limit-ad-tracking flag.
package playhost;

import android.os.Binder;
import android.os.Parcel;

public class AdvertisingIdBinder extends Binder {
    private final String id;
    private final boolean limitAdTracking;

    public AdvertisingIdBinder(String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1 && code != 2) return false;
        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(id);
        } else {
            data.readInt(); // the caller's boolean; the answer is this service's own setting
            reply.writeInt(limitAdTracking ? 1 : 0);
        }
        return true;
    }
}
