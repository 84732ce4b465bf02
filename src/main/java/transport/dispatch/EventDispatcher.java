package transport.dispatch;

import backends.BackendRegistry;
import backends.TransportBackend;

import scheduling.TransportRuntime;

import persistence.EventStore;

import synchronization.ExecutionGuard;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import callbacks.TransportCallback;

import events.EventPayload;
import events.TransportContext;
import events.TransportLog;

/**
 * Accepts events for asynchronous delivery. Backend lookup, decoration, persistence and scheduling
 * all run on the injected executor, and each outcome is reported through the callback.
 */
public class EventDispatcher implements EventScheduler {

    private static final Logger LOGGER = Logger.getLogger(TransportLog.class.getName());

    private final Executor executor;
    private final BackendRegistry backends;
    private final TransportRuntime scheduler;
    private final EventStore store;
    private final ExecutionGuard backgroundExecutor;

    public EventDispatcher(
            Executor executor,
            BackendRegistry backends,
            TransportRuntime scheduler,
            EventStore store,
            ExecutionGuard backgroundExecutor) {
        this.executor = executor;
        this.backends = backends;
        this.scheduler = scheduler;
        this.store = store;
        this.backgroundExecutor = backgroundExecutor;
    }

    /**
     * Persists the payload and then schedules the context with 1. It returns null only so it can
     * be passed as a value-returning lambda.
     */
    private Object storeAndSchedule(TransportContext transportContext, EventPayload payload) {
        store.persist(transportContext, payload);
        scheduler.schedule(transportContext, 1);
        return null;
    }

    private void scheduleEvent(
            TransportContext transportContext,
            TransportCallback callback,
            EventPayload payload) {
        try {
            TransportBackend backend = backends.get(transportContext.getBackendName());

            // An unregistered backend name is reported to the callback as an
            // IllegalArgumentException, and nothing is stored or scheduled.
            if (backend == null) {
                String message =
                        String.format("Transport backend '%s' is not registered", transportContext.getBackendName());
                LOGGER.warning(message);
                callback.onComplete(new IllegalArgumentException(message));
                return;
            }

            EventPayload finalPayload = backend.decorate(payload);

            backgroundExecutor.runGuarded(
                    () -> {
                        return storeAndSchedule(transportContext, finalPayload);
                    });
            // Success is reported only after runGuarded returns. A throw from decorate, the guard
            // or the store goes to the catch and is passed to the callback instead.
            callback.onComplete(null);
        } catch (Exception e) {
            LOGGER.warning("Error scheduling event " + e.getMessage());
            callback.onComplete(e);
        }
    }

    @Override
    public void dispatch(
            TransportContext transportContext,
            EventPayload payload,
            TransportCallback callback) {
        // Returns at once. The callback fires later on the executor's thread.
        executor.execute(
                () -> {
                    scheduleEvent(transportContext, callback, payload);
                });
    }
}
