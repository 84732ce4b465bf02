package transport.dispatch;

import configuration.ConfigSource;

import scheduling.SchedulerConfig;

/** The default delivery schedule: 30 s before attempt 1, doubled per further attempt (capped at 2^10). */
public final class SchedulerConfigs {
    public static SchedulerConfig create(ConfigSource source) {
        return attempt -> 30_000L << Math.min(attempt - 1, 10);
    }
}
