package telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.l_2;

import w2.y_2;

/**
 * Creates the TelemetryService for the api declared in TelemetryClient.
 */
final class ClientFactory extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 d(Context context, Looper looper, w2.d_2 clientSettings, Object apiOptions,
            com.google.android.gms.common.api.internal.e_2 connectionCallbacks, l_2 connectionFailedListener) {
        // apiOptions must be a y_2; anything else makes this cast throw ClassCastException.
        y_2 options = (y_2) apiOptions;
        return new TelemetryService(context, looper, clientSettings, options, connectionCallbacks, connectionFailedListener);
    }
}
