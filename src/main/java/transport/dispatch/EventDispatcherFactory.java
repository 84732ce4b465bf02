/*
 * A Dagger Factory that builds an EventDispatcher from five providers. get() takes a value from
 * each provider and passes them, in constructor order, to newInstance, which just calls the
 * constructor. create wraps the providers, while newInstance lets a caller pass ready instances
 * directly.
 */
package transport.dispatch;

import com.google.android.datatransport.runtime.backends.BackendRegistry;

import dagger.internal.Factory;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;

import javax.inject.Provider;

public final class EventDispatcherFactory implements Factory<EventDispatcher> {

    private final Provider<Executor> executor;

    private final Provider<BackendRegistry> registry;

    /**
     * Despite its name, this provider supplies the WorkScheduler argument.
     */
    private final Provider<WorkScheduler> runtime;

    private final Provider<EventStore> store;

    private final Provider<SynchronizationGuard> guard;

    public EventDispatcherFactory(
            Provider<Executor> executor,
            Provider<BackendRegistry> registry,
            Provider<WorkScheduler> runtime,
            Provider<EventStore> store,
            Provider<SynchronizationGuard> guard) {
        this.executor = executor;
        this.registry = registry;
        this.runtime = runtime;
        this.store = store;
        this.guard = guard;
    }

    public static EventDispatcherFactory create(
            Provider<Executor> executor,
            Provider<BackendRegistry> registry,
            Provider<WorkScheduler> runtime,
            Provider<EventStore> store,
            Provider<SynchronizationGuard> guard) {
        return new EventDispatcherFactory(executor, registry, runtime, store, guard);
    }

    public static EventDispatcher newInstance(
            Executor executor,
            BackendRegistry registry,
            WorkScheduler runtime,
            EventStore store,
            SynchronizationGuard guard) {
        return new EventDispatcher(executor, registry, runtime, store, guard);
    }

    @Override
    public EventDispatcher get() {
        // Every get() builds a new dispatcher. Whether its dependencies are shared with other
        // dispatchers depends on what each provider returns.
        return newInstance(
                executor.get(), registry.get(), runtime.get(), store.get(), guard.get());
    }
}
