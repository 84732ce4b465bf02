/*
 * A Dagger Factory that supplies the SchedulerConfig built by SchedulerConfigs.create from a
 * Clock.
 */
package transport.dispatch;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

public final class SchedulerConfigModule implements Factory<SchedulerConfig> {
    private final Provider<Clock> clock;

    public SchedulerConfigModule(Provider<Clock> clock) {
        this.clock = clock;
    }

    public static SchedulerConfig provideSchedulerConfig(Clock clock) {
        // checkNotNull throws with this message if create returns null, so get() never yields
        // null.
        return Preconditions.checkNotNull(SchedulerConfigs.create(clock), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static SchedulerConfigModule create(Provider<Clock> clock) {
        return new SchedulerConfigModule(clock);
    }

    @Override
    public SchedulerConfig get() {
        // The Clock is fetched anew on each get.
        return provideSchedulerConfig(clock.get());
    }
}
