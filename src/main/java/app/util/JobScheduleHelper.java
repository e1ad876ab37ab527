/*
 * Registers two persisted daily JobScheduler jobs, one running UpdateDBJob and one running
 * SetAlarmsJob. Registration is skipped when a job with the same id is already pending, so an
 * existing schedule is not replaced.
 */
package app.util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import inc.com.youbo.invocationsquotidiennes.main.service.SetAlarmsJob;
import inc.com.youbo.invocationsquotidiennes.main.service.UpdateDBJob;

import java.util.List;

public class JobScheduleHelper {
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static boolean isJobPending(JobScheduler jobScheduler, int jobId) {
        final boolean result;
        // getPendingJob exists from API 24; older releases scan the full pending list for a
        // matching id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = jobScheduler.getPendingJob(jobId) != null;
        } else {
            final List<JobInfo> pendingJobs = jobScheduler.getAllPendingJobs();
            boolean foundJob = false;
            for (JobInfo job : pendingJobs) {
                if (job.getId() == jobId) {
                    foundJob = true;
                    break;
                }
            }
            result = foundJob;
        }
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleUpdateJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The id 15 checked here must match the builder's id, or the pending check would not see
        // this job.
        if (null != scheduler && !isJobPending(scheduler, 15)) {
            ComponentName jobService = new ComponentName(context, UpdateDBJob.class);
            JobInfo.Builder builder = new JobInfo.Builder(15, jobService);
            // Persisted jobs survive reboots; the 86400000 ms period is 24 hours, and any network
            // connection is required.
            builder.setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(86400000L);
            scheduler.schedule(builder.build());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleAlarmsJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The id 12 checked here must match the builder's id below for the same reason.
        if (null != scheduler && !isJobPending(scheduler, 12)) {
            ComponentName jobService = new ComponentName(context, SetAlarmsJob.class);
            JobInfo.Builder builder = new JobInfo.Builder(12, jobService);
            // Unlike the update job, this one has no network constraint.
            builder.setPersisted(true)
                    .setPeriodic(86400000L);
            scheduler.schedule(builder.build());
        }
    }
}
