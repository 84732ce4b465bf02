package transport.dispatch;

import static org.junit.Assert.*;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.BackendRequest;
import com.google.android.datatransport.runtime.backends.BackendResponse;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.datatransport.runtime.time.Clock;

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
    /**
     * A minimal event with a one-byte proto payload.
     */
    private final EventInternal event = EventInternal.builder().setTransportName("log").setEventMillis(1).setUptimeMillis(1)
            .setEncodedPayload(new EncodedPayload(Encoding.of("proto"), new byte[] {1})).build();
    /**
     * The same event with one metadata entry added, so a stored copy can be told apart from the
     * original.
     */
    private final EventInternal decorated = event.toBuilder().addMetadata("country", "TR").build();
    private final TransportBackend backend = new TransportBackend() {
        @Override
        public EventInternal decorate(EventInternal payload) {
            // Decorates only this exact instance, compared by identity; finding decorated in the
            // store shows the backend's decorate step ran before persist.
            return payload == event ? decorated : null;
        }

        @Override
        public BackendResponse send(BackendRequest request) {
            return BackendResponse.fatalError();
        }
    };
    /**
     * Shared by the Store, which fills it, and the assertions.
     */
    private final List<EventInternal> stored = new ArrayList<>();
    private final List<Exception> results = new ArrayList<>();
    /**
     * Collects whatever the dispatcher reports: null for success, or the exception.
     */
    private final TransportScheduleCallback callback = results::add;

    /** An event store that keeps what is persisted, or throws the given failure. */
    private class Store implements EventStore {
        private final RuntimeException failure;

        Store(RuntimeException failure) {
            this.failure = failure;
        }

        @Override
        public PersistedEvent persist(TransportContext transportContext, EventInternal payload) {
            // Throws before anything is stored, so a failing store leaves the list empty.
            if (failure != null) throw failure;
            stored.add(payload);
            // The id is the list size after the add: 1 for the first event.
            return PersistedEvent.create(stored.size(), transportContext, payload);
        }

        @Override public void recordFailure(Iterable<PersistedEvent> events) {}
        @Override public void recordSuccess(Iterable<PersistedEvent> events) {}
        @Override public long getNextCallTime(TransportContext transportContext) { return 0; }
        @Override public void recordNextCallTime(TransportContext transportContext, long timestamp) {}
        /**
         * Pending events are reported exactly when something has been stored.
         */
        @Override public boolean hasPendingEventsFor(TransportContext transportContext) { return !stored.isEmpty(); }
        @Override public Iterable<PersistedEvent> loadBatch(TransportContext transportContext) { return List.of(); }
        @Override public Iterable<TransportContext> loadActiveContexts() { return List.of(); }
        @Override public int cleanUp() { return 0; }
        @Override public void close() {}
    }

    private Scheduler dispatcher(EventStore store) {
        Clock clock = System::currentTimeMillis;
        SynchronizationGuard guard = new SynchronizationGuard() {
            @Override
            public <T> T runCriticalSection(CriticalSection<T> section) {
                return section.execute();
            }
        };
        // The inline executor makes schedule() finish, callback included, before it returns, so
        // the tests assert right after calling it. Any backend name other than "cct" resolves to
        // null.
        return EventDispatcherFactory.create(() -> (Executor) Runnable::run,
                () -> name -> "cct".equals(name) ? backend : null,
                TransportRuntimeFactory.create(() -> context, () -> store, SchedulerConfigModule.create(() -> clock), () -> clock),
                () -> store, () -> guard).get();
    }

    private static TransportContext to(String backendName) {
        return TransportContext.builder().setBackendName(backendName).build();
    }

    @Test
    public void registeredBackendDecoratesPersistsSchedulesAttemptOneAndSucceeds() {
        dispatcher(new Store(null)).schedule(to("cct"), event, callback);

        assertEquals(List.of(decorated), stored);
        // One pending job, made for the stored event: it carries the backend name and attempt
        // number 1.
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals("cct", job.getExtras().getString("backendName"));
        assertEquals(1, job.getExtras().getInt("attemptNumber"));
        assertEquals(1, results.size());
        // A single null result means the callback was told of success once.
        assertNull(results.get(0));
    }

    @Test
    public void unknownBackendReportsIllegalArgumentAndStoresNothing() {
        // "other" is not in the registry, so the dispatcher cannot find a backend for it.
        dispatcher(new Store(null)).schedule(to("other"), event, callback);

        assertTrue(results.get(0) instanceof IllegalArgumentException);
        assertTrue(stored.isEmpty());
        // Nothing is decorated, stored or scheduled.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void storeFailureReachesTheCallback() {
        IllegalStateException full = new IllegalStateException("disk full");
        dispatcher(new Store(full)).schedule(to("cct"), event, callback);

        // The store's exception reaches the callback as the same instance, and no job is
        // scheduled.
        assertEquals(List.of(full), results);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }
}
