/*
 * Supplies, as a Dagger Factory, the WorkScheduler that TransportRuntimes.create builds. The
 * static provideTransportRuntime holds the construction and the null check. get() only gathers the
 * four provider values and passes them in the order context, store, config, clock.
 */
package transport.dispatch;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

/**
 * Supplies a WorkScheduler built from the current context, store, scheduler config and
 * clock. A new one is built on every get(), with nothing cached.
 */
public final class TransportRuntimeFactory implements Factory<WorkScheduler> {
    private final Provider<Context> context;
    private final Provider<EventStore> store;
    private final Provider<SchedulerConfig> config;
    private final Provider<Clock> clock;

    public TransportRuntimeFactory(
            Provider<Context> context,
            Provider<EventStore> store,
            Provider<SchedulerConfig> config,
            Provider<Clock> clock) {
        this.context = context;
        this.store = store;
        this.config = config;
        this.clock = clock;
    }

    /**
     * create only wraps the providers; nothing is built until get() is called.
     */
    public static TransportRuntimeFactory create(
            Provider<Context> context,
            Provider<EventStore> store,
            Provider<SchedulerConfig> config,
            Provider<Clock> clock) {
        return new TransportRuntimeFactory(context, store, config, clock);
    }

    public static WorkScheduler provideTransportRuntime(
            Context context, EventStore store, SchedulerConfig config, Clock clock) {
        // checkNotNull turns a null result from TransportRuntimes.create into a
        // NullPointerException with this message, so callers never receive null.
        return Preconditions.checkNotNull(
                TransportRuntimes.create(context, store, config, clock),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public WorkScheduler get() {
        return provideTransportRuntime(
                context.get(), store.get(), config.get(), clock.get());
    }
}
