/*
 * Base for binder client proxies that send calls to a remote IBinder. Subclasses build a request
 * with createRequestParcel, which writes the interface token first, then pass it to
 * transactAndRead. That method always recycles the request. A reply it returns belongs to the
 * caller, who must read it and then recycle it.
 */
package app.adid;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class AdIdBinderBase implements IInterface {
    private final IBinder remote;
    private final String interfaceDescriptor;

    protected final Parcel createRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(interfaceDescriptor);
        return parcel;
    }

    protected final Parcel transactAndRead(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            // readException throws any exception the remote side wrote before the result, so
            // callers never read values from a failed reply.
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }

    protected AdIdBinderBase(IBinder remote, String descriptor) {
        this.remote = remote;
        interfaceDescriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
