/*
 * Creates the client object behind the telemetry API. TelemetryClient's Api is built with this
 * builder. When a connection is needed, buildClient receives the options given to TelemetryClient
 * and returns a TelemetryService holding them along with the looper, settings and connection
 * callbacks.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import com.google.android.gms.common.internal.TelemetryLoggingOptions;

final class ClientFactory extends com.google.android.gms.common.api.Api.AbstractClientBuilder {
    @Override
    public final com.google.android.gms.common.api.Api.Client buildClient(Context context, Looper looper, com.google.android.gms.common.internal.ClientSettings clientSettings, Object apiOptions,
            com.google.android.gms.common.api.internal.ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        // apiOptions must be a TelemetryLoggingOptions; anything else makes this cast throw ClassCastException.
        TelemetryLoggingOptions options = (TelemetryLoggingOptions) apiOptions;
        return new TelemetryService(context, looper, clientSettings, options, connectionCallbacks, connectionFailedListener);
    }
}
