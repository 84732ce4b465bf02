/*
 * Connects to the telemetry service. The framework locates it through the start action and the
 * descriptor. Once a binder arrives, createServiceInterface turns it into the TelemetryServiceStub
 * that TelemetryCallback fetches with getService. The options given at construction are read only
 * to build the extra arguments of the service request.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zaf;

/**
 * Service client for telemetry calls. The options are kept only to supply the bundle returned by
 * getGetServiceRequestExtraArgs.
 */
public final class TelemetryService extends GmsClient {

    private final TelemetryLoggingOptions options;

    public TelemetryService(Context context, Looper looper, com.google.android.gms.common.internal.ClientSettings clientSettings, TelemetryLoggingOptions options,
            com.google.android.gms.common.api.internal.ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        this.options = options;
    }

    @Override
    public final Feature[] getApiFeatures() {
        return zaf.zab;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // options is dereferenced here, so a service built with null options throws when the
        // request is built.
        return this.options.zaa();
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        TelemetryServiceStub telemetryServiceStub = null;
        // A null binder yields null rather than a stub.
        if (iBinder != null) {
            // Must match the descriptor returned by getServiceDescriptor.
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");

            // queryLocalInterface returns the in-process implementation when the binder lives in
            // this process. Otherwise, or when that implementation is of another type, a new
            // TelemetryServiceStub wraps the binder.
            if (localInterface instanceof TelemetryServiceStub) {
                telemetryServiceStub = (TelemetryServiceStub) localInterface;
            } else {
                telemetryServiceStub = new TelemetryServiceStub(iBinder);
            }
        }

        return telemetryServiceStub;
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }
}
