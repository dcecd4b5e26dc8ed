/*
 * Schedules one-shot system jobs that fire near a given time, and when a job runs, broadcasts an
 * intent to `Notificator` carrying the notification type and a day number. `schedule` turns the
 * type into a fixed job id, and `onStartJob` turns that id back into the type and a request code,
 * so the job id is the only thing carried from scheduling to running. `schedule` adds a job only
 * when none with that id is already pending. If `TrialManager` is not ready when the job starts,
 * the broadcast is deferred to a listener that runs once the manager reports ready.
 */
package com.fenlerel.msdict.notifications;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.fenlerel.msdict.activation.TrialManager;

import java.util.Calendar;

@RequiresApi(api = Build.VERSION_CODES.O)
public class NotificatorJobService extends JobService
{
    /**
     * Gives each type a fixed id from 1200 to 1204; `toNotificationType` and `toRequestCode`
     * switch on these same numbers, so all three must change together. Any other constant gets -1.
     */
    private static int toJobId(Notificator.NotificationType type)
    {
        switch (type)
        {
            case None: return 1200;

            case WOTD: return 1201;

            case Personal: return 1202;

            case Bulk: return 1203;

            case Trial: return 1204;
        }

        return -1;
    }

    /**
     * Inverse of `toJobId`, for example 1203 gives `Bulk`; an unknown id falls back to `None`.
     */
    private static Notificator.NotificationType toNotificationType(int jobId)
    {
        switch (jobId)
        {
            case 1200: return Notificator.NotificationType.None;

            case 1201: return Notificator.NotificationType.WOTD;

            case 1202: return Notificator.NotificationType.Personal;

            case 1203: return Notificator.NotificationType.Bulk;

            case 1204: return Notificator.NotificationType.Trial;
        }

        return Notificator.NotificationType.None;
    }

    /**
     * Request codes do not follow the id order: 1202 (`Personal`) gives 5 and 1203 (`Bulk`) gives
     * 2. An unknown id gives -1.
     */
    private static int toRequestCode(int jobId)
    {
        switch (jobId)
        {
            case 1200: return 0;

            case 1201: return 1;

            case 1202: return 5;

            case 1203: return 2;

            case 1204: return 4;
        }

        return -1;
    }

    /**
     * The job may run from `timeStamp` up to five minutes after it; for a time ten minutes ahead,
     * that window is 10 to 15 minutes from now. Persisting keeps the job across reboots.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void schedule(Context context, int requestCode, long timeStamp, Notificator.NotificationType type)
    {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp);
        long current = System.currentTimeMillis();

        int jobId = toJobId(type);
        // The class name is given as a string and must match this service's fully qualified name,
        // or the job cannot be bound.
        ComponentName serviceComponent = new ComponentName(context, "com.fenlerel.msdict.notifications.NotificatorJobService");
        JobInfo.Builder jobBuilder = new JobInfo.Builder(jobId, serviceComponent)
            .setMinimumLatency(timeStamp - current)
            .setOverrideDeadline(timeStamp - current + 5L * 60L * 1000L)
            .setPersisted(true); //reschedule job after reboot

        // If a job with this id is already pending, nothing changes, so its earlier time stays
        // rather than being replaced by the new one.
        JobInfo job = jobScheduler.getPendingJob(jobId);

        if (job == null)
        {
            JobInfo jobInfo = jobBuilder.build();
            if (jobInfo != null)
            {
                jobScheduler.schedule(jobInfo);
            }
        }
    }

    /**
     * Returns the singleton, initializing it first if needed. Any exception from initialization is
     * swallowed, so the result is null when the manager is still unavailable.
     */
    private TrialManager getDataManager(Context context)
    {
        TrialManager dm = TrialManager.getInstance();

        if (dm == null)
        {
            try
            {
                TrialManager.initialize(context);
                dm = TrialManager.getInstance();
            }
            catch (Exception e)
            {
            }
        }

        return dm;
    }

    /**
     * Returning true tells the scheduler that work goes on after this method returns, which is
     * only the case while the listener is still waiting.
     */
    @Override
    public boolean onStartJob(final JobParameters params)
    {
        // true while the notification still waits for the trial manager
        boolean pending = false;

        final TrialManager trialManager = getDataManager(this);
        if (trialManager != null)
        {
            sendNotification(params, trialManager);
        }
        else
        {
            pending = true;
            // The listener goes onto a static list shared with `TrialManager`. `onReady` re-reads
            // the instance rather than using the null captured here.
            TrialManager.listeners.add(new TrialManager.Listener() {
                @Override
                public void onReady() {
                    TrialManager trialManager = TrialManager.getInstance();
                    sendNotification(params, trialManager);
                }
            });
        }

        return pending;
    }

    /**
     * The action carries the type's name and `INSTALL_DAY` carries the trial start day; the
     * current day stands in when no manager is given.
     */
    private void sendNotification(JobParameters params, TrialManager trialManager)
    {
        int jobId = params.getJobId();
        int requestCode = toRequestCode(jobId);
        Notificator.NotificationType type = toNotificationType(jobId);

        int day = trialManager != null ? trialManager.getStartDay() : TrialManager.currentDay();
        Intent startServiceIntent = new Intent(this, Notificator.class);
        startServiceIntent.setAction(type.toString());
        startServiceIntent.putExtra("INSTALL_DAY", day);
        startServiceIntent.putExtra("not_used_request_code", requestCode);

        this.sendBroadcast(startServiceIntent);
    }

    /**
     * Returning false means a job stopped early is not rescheduled.
     */
    @Override
    public boolean onStopJob(JobParameters params)
    {
        return false;
    }
}
