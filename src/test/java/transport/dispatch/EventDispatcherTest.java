package transport.dispatch;

import static org.junit.Assert.*;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import backends.TransportBackend;
import callbacks.TransportCallback;
import configuration.ConfigSource;
import events.EventPayload;
import persistence.EventStore;
import synchronization.ExecutionGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = context.getSystemService(JobScheduler.class);
    private final EventPayload event = new EventPayload() {};
    private final EventPayload decorated = new EventPayload() {};
    private final TransportBackend backend = payload -> payload == event ? decorated : null;
    private final List<EventPayload> stored = new ArrayList<>();
    private final List<Exception> results = new ArrayList<>();
    private final TransportCallback callback = results::add;

    private EventScheduler dispatcher(EventStore store) {
        ConfigSource source = new ConfigSource() {};
        ExecutionGuard guard = new ExecutionGuard() {
            @Override
            public <T> T runGuarded(Section<T> section) {
                return section.run();
            }
        };
        return EventDispatcherFactory.create(() -> (Executor) Runnable::run,
                () -> name -> "cct".equals(name) ? backend : null,
                TransportRuntimeFactory.create(() -> context, () -> store, SchedulerConfigModule.create(() -> source), () -> source),
                () -> store, () -> guard).get();
    }

    @Test
    public void registeredBackendDecoratesPersistsSchedulesAttemptOneAndSucceeds() {
        dispatcher((ctx, payload) -> stored.add(payload)).dispatch(() -> "cct", event, callback);

        assertEquals(List.of(decorated), stored);
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals("cct", job.getExtras().getString("backendName"));
        assertEquals(1, job.getExtras().getInt("attempt"));
        assertEquals(30_000L, job.getMinLatencyMillis());
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void unknownBackendReportsIllegalArgumentAndStoresNothing() {
        dispatcher((ctx, payload) -> stored.add(payload)).dispatch(() -> "other", event, callback);

        assertTrue(results.get(0) instanceof IllegalArgumentException);
        assertTrue(stored.isEmpty());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void storeFailureReachesTheCallback() {
        IllegalStateException full = new IllegalStateException("disk full");
        dispatcher((ctx, payload) -> { throw full; }).dispatch(() -> "cct", event, callback);

        assertEquals(List.of(full), results);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }
}
