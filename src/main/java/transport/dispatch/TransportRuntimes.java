/*
 * Returns a new JobInfoScheduler on every call, built from the given context, event store and
 * scheduler config, so each caller owns the scheduler it gets back.
 */
package transport.dispatch;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.time.Clock;

/**
 * Schedules each context's delivery as a platform job (JobInfoSchedulerService, declared in the
 * manifest), delayed as the scheduler config says.
 */
public final class TransportRuntimes {
    public static WorkScheduler create(Context context, EventStore store, SchedulerConfig config, Clock clock) {
        return new JobInfoScheduler(context, store, config);
    }
}
