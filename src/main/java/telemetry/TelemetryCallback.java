/*
 * The remote step run by TelemetryClient.log: accept receives the connected TelemetryService and
 * the task's completion source, sends the stored TelemetryData through the service's stub, then
 * completes the task. If logTelemetry throws RemoteException, it leaves accept and the task is not
 * completed here.
 */
package telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;

import com.google.android.gms.tasks.TaskCompletionSource;

import com.google.android.gms.common.internal.TelemetryData;

public final class TelemetryCallback implements RemoteCall
{
    public final TelemetryData telemetry;

    public TelemetryCallback(TelemetryData telemetry)
    {
        this.telemetry = telemetry;
    }

    @Override
    public final void accept(Object clientObject, Object sourceObject) throws RemoteException
    {
        com.google.android.gms.common.internal.BaseGmsClient client = (TelemetryService) clientObject;
        TaskCompletionSource completionSource = (TaskCompletionSource) sourceObject;

        // The cast relies on TelemetryService.createServiceInterface returning a TelemetryServiceStub for any non-null
        // binder.
        TelemetryServiceStub stub = (TelemetryServiceStub) client.getService();
        stub.logTelemetry(telemetry);
        // Completes with null, matching the Task<Void> that log returns.
        completionSource.setResult(null);
    }
}
