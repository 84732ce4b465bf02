/*
 * Exposes telemetry logging as a Play services API. The static block builds the client key and
 * ClientFactory first, since the Api named "ClientTelemetry.API" is created from both. Each
 * TelemetryClient then uses that Api with its own options and default settings. log wraps the data
 * in a TelemetryCallback inside a TaskApiCall that declares zaf.zaa as its features and turns off
 * automatic resolution of missing ones. It then submits the call through doBestEffortWrite and
 * returns its task.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zaf;

/**
 * Client used to communicate with the Telemetry APIs.
 */
public final class TelemetryClient extends com.google.android.gms.common.api.GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {
    private static final com.google.android.gms.common.api.Api.ClientKey<TelemetryService> clientKey;
    private static final com.google.android.gms.common.api.Api.AbstractClientBuilder<TelemetryService, TelemetryLoggingOptions> clientBuilder;
    private static final com.google.android.gms.common.api.Api<TelemetryLoggingOptions> api;
    public static final int apiVersion = 0;

    static {
        clientKey = new com.google.android.gms.common.api.Api.ClientKey<>();

        clientBuilder = new ClientFactory();

        api = new com.google.android.gms.common.api.Api<TelemetryLoggingOptions>("ClientTelemetry.API", clientBuilder, clientKey);
    }

    public TelemetryClient(Context context, TelemetryLoggingOptions options) {
        super(context, api, options, com.google.android.gms.common.api.GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> log(TelemetryData telemetry) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(zaf.zaa);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryCallback(telemetry));
        return doBestEffortWrite(builder.build());
    }
}
