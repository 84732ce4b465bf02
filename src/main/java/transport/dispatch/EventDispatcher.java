/*
 * Takes events for the transport runtime and passes each one to an Executor, so schedule only
 * queues the work. On the executor's thread, the backend named in the TransportContext is looked
 * up and allowed to decorate the event. The decorated event is then persisted and scheduled inside
 * the SynchronizationGuard's critical section. The caller learns the outcome only through
 * TransportScheduleCallback: null on success, or the exception on failure.
 */
package transport.dispatch;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.backends.TransportBackend;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import com.google.android.datatransport.TransportScheduleCallback;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.android.datatransport.runtime.scheduling.Scheduler;

public class EventDispatcher implements Scheduler {

    /**
     * Logs under TransportRuntime's class name, not this class's.
     */
    private static final Logger LOGGER = Logger.getLogger(TransportRuntime.class.getName());

    private final Executor executor;
    private final BackendRegistry backends;
    private final WorkScheduler scheduler;
    private final EventStore store;
    private final SynchronizationGuard guard;

    public EventDispatcher(
            Executor executor,
            BackendRegistry backends,
            WorkScheduler scheduler,
            EventStore store,
            SynchronizationGuard guard) {
        this.executor = executor;
        this.backends = backends;
        this.scheduler = scheduler;
        this.store = store;
        this.guard = guard;
    }

    /**
     * The event is stored before the WorkScheduler is asked to schedule its context, so work is
     * never requested for an event that is not yet stored. It returns null because the guard's
     * critical section must yield a result.
     */
    private Object storeAndSchedule(TransportContext transportContext, EventInternal payload) {
        store.persist(transportContext, payload);
        scheduler.schedule(transportContext, 1);
        return null;
    }

    private void scheduleEvent(
            TransportContext transportContext,
            TransportScheduleCallback callback,
            EventInternal payload) {
        try {
            TransportBackend backend = backends.get(transportContext.getBackendName());

            // An unregistered backend name fails the callback with IllegalArgumentException, and
            // nothing is stored.
            if (backend == null) {
                String message =
                        String.format("Transport backend '%s' is not registered", transportContext.getBackendName());
                LOGGER.warning(message);
                callback.onSchedule(new IllegalArgumentException(message));
                return;
            }

            // The backend may return a changed event, and only that decorated event is stored.
            EventInternal finalPayload = backend.decorate(payload);

            guard.runCriticalSection(
                    () -> {
                        return storeAndSchedule(transportContext, finalPayload);
                    });
            // Success is reported only after runCriticalSection returns. A throw from decorate, the guard
            // or the store goes to the catch and is passed to the callback instead.
            callback.onSchedule(null);
        } catch (Exception e) {
            LOGGER.warning("Error scheduling event " + e.getMessage());
            callback.onSchedule(e);
        }
    }

    @Override
    public void schedule(
            TransportContext transportContext,
            EventInternal payload,
            TransportScheduleCallback callback) {
        // Errors raised inside the task are caught in scheduleEvent and passed to the callback,
        // not to the executor.
        executor.execute(
                () -> {
                    scheduleEvent(transportContext, callback, payload);
                });
    }
}
