package transport.dispatch;

import android.content.Context;

import di.Factory;
import di.Preconditions;

import scheduling.SchedulerConfig;
import scheduling.TransportRuntime;

import persistence.EventStore;

import configuration.ConfigSource;

import inject.Provider;

/**
 * Supplies a TransportRuntime built from the current context, store, scheduler config and config
 * source. A new one is built on every get(), with nothing cached.
 */
public final class TransportRuntimeFactory implements Factory<TransportRuntime> {
    private final Provider<Context> context;
    private final Provider<EventStore> store;
    private final Provider<SchedulerConfig> config;
    private final Provider<ConfigSource> configSource;

    public TransportRuntimeFactory(
            Provider<Context> context,
            Provider<EventStore> store,
            Provider<SchedulerConfig> config,
            Provider<ConfigSource> configSource) {
        this.context = context;
        this.store = store;
        this.config = config;
        this.configSource = configSource;
    }

    public static TransportRuntimeFactory create(
            Provider<Context> context,
            Provider<EventStore> store,
            Provider<SchedulerConfig> config,
            Provider<ConfigSource> configSource) {
        return new TransportRuntimeFactory(context, store, config, configSource);
    }

    /**
     * Rejects a null from TransportRuntimes.create at injection time rather than letting it reach
     * a consumer.
     */
    public static TransportRuntime provideTransportRuntime(
            Context context, EventStore store, SchedulerConfig config, ConfigSource configSource) {
        return Preconditions.checkNotNull(
                TransportRuntimes.create(context, store, config, configSource),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public TransportRuntime get() {
        // Each provider is resolved per call, so the runtime reflects the provider values at the
        // moment it is requested.
        return provideTransportRuntime(
                context.get(), store.get(), config.get(), configSource.get());
    }
}
