/*
 * Checks the telemetry client in two halves. First, without a Google Play services host, log() has
 * to end in a failed task. Then the client is built directly through ClientFactory and its service
 * interface is created on a TelemetryServiceBinder, so logTelemetry delivers the data straight to
 * that binder's received list.
 */
package telemetry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.tasks.Task;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playhost.TelemetryServiceBinder;

@RunWith(RobolectricTestRunner.class)
public class TelemetryClientTest {
    @Test
    public void logFailsWithoutPlayServicesAndTheServiceStubDeliversToTheHost() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TelemetryLoggingOptions options = TelemetryLoggingOptions.builder().build();
        TelemetryData data = new TelemetryData(3, Collections.singletonList(
                new MethodInvocation(7, 0, 0, 10L, 20L, null, null, 0)));

        // No Google Play services host here: the client's connection fails and so does the task.
        Task<Void> task = new TelemetryClient(context, options).log(data);
        // Up to 250 rounds of 20 ms, about 5 seconds. The main looper is idled each round so that
        // the connection failure can be posted and complete the task.
        for (int i = 0; i < 250 && !task.isComplete(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(task.isComplete());
        assertNotNull(task.getException());

        // The rest of the way, as a connected client runs it: the host's binder becomes the stub.
        TelemetryServiceBinder host = new TelemetryServiceBinder();
        ConnectionCallbacks callbacks = new ConnectionCallbacks() {
            @Override public void onConnected(Bundle hint) {}
            @Override public void onConnectionSuspended(int cause) {}
        };
        // buildClient is given callbacks that do nothing, since only createServiceInterface is
        // used after it.
        TelemetryService service = (TelemetryService) new ClientFactory().buildClient(context, Looper.getMainLooper(),
                ClientSettings.createDefault(context), options, callbacks, (OnConnectionFailedListener) result -> {});
        ((TelemetryServiceStub) service.createServiceInterface(host)).logTelemetry(data);
        assertEquals(1, host.received.size());
        // 3 and 1 match the first TelemetryData argument and the single MethodInvocation in its
        // list.
        assertEquals(3, host.received.get(0).zaa());
        assertEquals(1, host.received.get(0).zab().size());
    }
}
