package transport.dispatch;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import configuration.ConfigSource;

import persistence.EventStore;

import scheduling.SchedulerConfig;
import scheduling.TransportRuntime;

/**
 * A runtime that schedules each context's delivery as a platform job (one job per backend name,
 * a new attempt replaces the pending one), delayed as the scheduler config says.
 */
public final class TransportRuntimes {
    public static TransportRuntime create(Context context, EventStore store, SchedulerConfig config, ConfigSource source) {
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName service = new ComponentName(context, DeliveryJobService.class);
        return (transportContext, attempt) -> {
            PersistableBundle extras = new PersistableBundle();
            extras.putString("backendName", transportContext.getBackendName());
            extras.putInt("attempt", attempt);
            jobs.schedule(new JobInfo.Builder(transportContext.getBackendName().hashCode(), service)
                    .setMinimumLatency(config.delayMillis(attempt))
                    .setExtras(extras)
                    .build());
        };
    }

    /** The job the platform starts for a scheduled delivery; it needs a manifest entry with BIND_JOB_SERVICE. */
    public static final class DeliveryJobService extends JobService {
        @Override
        public boolean onStartJob(JobParameters params) {
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            return true;
        }
    }
}
