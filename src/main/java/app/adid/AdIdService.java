/*
 * Two remote calls, each able to throw RemoteException; AdIdServiceProxy implements them as binder
 * transactions.
 */
package app.adid;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdIdService extends IInterface {

    boolean isLimitAdTrackingEnabled(boolean limitAdTracking) throws RemoteException;

    String getId() throws RemoteException;
}
