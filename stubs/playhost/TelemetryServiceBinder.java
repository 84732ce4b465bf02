// Stands in for Google Play services' client telemetry service (IClientTelemetryService), a host
// program on a device: it takes one-way transaction 1 and reads the TelemetryData back.
package playhost;

import android.os.Binder;
import android.os.Parcel;

import com.google.android.gms.common.internal.TelemetryData;

import java.util.ArrayList;
import java.util.List;

public class TelemetryServiceBinder extends Binder {
    public final List<TelemetryData> received = new ArrayList<>();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) return false;
        data.enforceInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        received.add(data.readInt() != 0 ? TelemetryData.CREATOR.createFromParcel(data) : null);
        return true;
    }
}
