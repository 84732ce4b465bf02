package telemetry;

import com.google.android.gms.common.api.internal.m_2;

import t3.k_2;

import w2.v_2;

/**
 * Sends the stored telemetry through the connected service stub, then completes the source with
 * null.
 */
public final class TelemetryCallback implements m_2
{
    public final v_2 telemetry;

    public TelemetryCallback(v_2 telemetry)
    {
        this.telemetry = telemetry;
    }

    @Override
    public final void accept(Object clientObject, Object sourceObject)
    {
        v_2 telemetry = this.telemetry;
        w2.c_2 client = (TelemetryService) clientObject;
        k_2 completionSource = (k_2) sourceObject;
        int apiVersion = TelemetryClient.apiVersion;

        // The cast relies on TelemetryService.x returning a TelemetryServiceStub for any non-null
        // binder.
        TelemetryServiceStub stub = (TelemetryServiceStub) client.I();
        stub.logTelemetry(telemetry);
        completionSource.c(null);
    }
}
