package transport.dispatch;

import di.Factory;
import di.Preconditions;

import scheduling.SchedulerConfig;

import configuration.ConfigSource;

import inject.Provider;

public final class SchedulerConfigModule implements Factory<SchedulerConfig> {
    private final Provider<ConfigSource> config;

    public SchedulerConfigModule(Provider<ConfigSource> config) {
        this.config = config;
    }

    /**
     * A null from SchedulerConfigs.create fails here with this message instead of reaching
     * consumers.
     */
    public static SchedulerConfig provideSchedulerConfig(ConfigSource config) {
        return Preconditions.checkNotNull(SchedulerConfigs.create(config), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static SchedulerConfigModule create(Provider<ConfigSource> config) {
        return new SchedulerConfigModule(config);
    }

    @Override
    public SchedulerConfig get() {
        // The ConfigSource is fetched anew on each get.
        return provideSchedulerConfig(config.get());
    }
}
