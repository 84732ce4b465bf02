/*
 * Returns the transport runtime's default scheduler config from SchedulerConfig.getDefault, timed
 * by the caller's clock.
 */
package transport.dispatch;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.time.Clock;

/** The runtime's default delivery schedule, timed by the given clock. */
public final class SchedulerConfigs {
    public static SchedulerConfig create(Clock clock) {
        return SchedulerConfig.getDefault(clock);
    }
}
