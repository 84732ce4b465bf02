package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.internal.l_2;

import w2.g_2;
import w2.y_2;

/**
 * Service client for telemetry calls. The options are kept only to supply the bundle returned by
 * F.
 */
public final class TelemetryService extends g_2 {

    private final y_2 options;

    public TelemetryService(Context context, Looper looper, w2.d_2 clientSettings, y_2 options,
            com.google.android.gms.common.api.internal.e_2 connectionCallbacks, l_2 connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        this.options = options;
    }

    @Override
    public final t2.d_2[] A() {
        return k3.d_2.b;
    }

    @Override
    protected final Bundle F() {
        return this.options.b();
    }

    @Override
    protected final IInterface x(IBinder iBinder) {
        TelemetryServiceStub telemetryServiceStub = null;
        if (iBinder != null) {
            // Must match the descriptor returned by J.
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");

            if (localInterface instanceof TelemetryServiceStub) {
                telemetryServiceStub = (TelemetryServiceStub) localInterface;
            } else {
                telemetryServiceStub = new TelemetryServiceStub(iBinder);
            }
        }

        return telemetryServiceStub;
    }

    @Override
    protected final String J() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String K() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean N() {
        return true;
    }

    @Override
    public final int o() {
        return 203400000;
    }
}
