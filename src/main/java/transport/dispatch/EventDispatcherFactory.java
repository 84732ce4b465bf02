package transport.dispatch;

import backends.BackendRegistry;

import di.Factory;

import scheduling.TransportRuntime;

import persistence.EventStore;

import synchronization.ExecutionGuard;

import java.util.concurrent.Executor;

import inject.Provider;

/**
 * Builds a new EventDispatcher on every get(), with nothing cached. Each dependency is read from
 * its provider at that moment.
 */
public final class EventDispatcherFactory implements Factory<EventDispatcher> {

    private final Provider<Executor> executor;

    private final Provider<BackendRegistry> registry;

    private final Provider<TransportRuntime> runtime;

    private final Provider<EventStore> store;

    private final Provider<ExecutionGuard> guard;

    public EventDispatcherFactory(
            Provider<Executor> executor,
            Provider<BackendRegistry> registry,
            Provider<TransportRuntime> runtime,
            Provider<EventStore> store,
            Provider<ExecutionGuard> guard) {
        this.executor = executor;
        this.registry = registry;
        this.runtime = runtime;
        this.store = store;
        this.guard = guard;
    }

    public static EventDispatcherFactory create(
            Provider<Executor> executor,
            Provider<BackendRegistry> registry,
            Provider<TransportRuntime> runtime,
            Provider<EventStore> store,
            Provider<ExecutionGuard> guard) {
        return new EventDispatcherFactory(executor, registry, runtime, store, guard);
    }

    /**
     * Lets callers construct a dispatcher from plain instances without providers. The arguments
     * are passed in the constructor's order.
     */
    public static EventDispatcher newInstance(
            Executor executor,
            BackendRegistry registry,
            TransportRuntime runtime,
            EventStore store,
            ExecutionGuard guard) {
        return new EventDispatcher(executor, registry, runtime, store, guard);
    }

    @Override
    public EventDispatcher get() {
        // All five providers are resolved on each call, so every dispatcher gets whatever
        // instances the providers return at that time.
        return newInstance(
                executor.get(), registry.get(), runtime.get(), store.get(), guard.get());
    }
}
