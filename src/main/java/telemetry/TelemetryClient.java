package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.q_2;

import t3.j_2;

import w2.v_2;
import w2.x_2;
import w2.y_2;

/**
 * Client used to communicate with the Telemetry APIs.
 */
public final class TelemetryClient extends com.google.android.gms.common.api.b_2<y_2> implements x_2 {
    private static final com.google.android.gms.common.api.a_2.g_2<TelemetryService> clientKey;
    private static final com.google.android.gms.common.api.a_2.a_3<TelemetryService, y_2> clientBuilder;
    private static final com.google.android.gms.common.api.a_2<y_2> api;
    public static final int apiVersion = 0;

    static {
        clientKey = new com.google.android.gms.common.api.a_2.g_2<>();

        clientBuilder = new ClientFactory();

        api = new com.google.android.gms.common.api.a_2<y_2>("ClientTelemetry.API", clientBuilder, clientKey);
    }

    public TelemetryClient(Context context, y_2 options) {
        super(context, api, options, com.google.android.gms.common.api.b_2.a_2.c);
    }

    @Override
    public final j_2<Void> a(v_2 telemetry) {
        q_2.a_2 r = q_2.a();
        r.d(k3.d_2.a);
        r.c(false);
        r.b(new TelemetryCallback(telemetry));
        return d(r.a());
    }
}
