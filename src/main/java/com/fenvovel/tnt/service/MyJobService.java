/*
 * Schedules one-shot JobScheduler jobs by id, each with a minimum delay and a need for any
 * network, and on each run dispatches by job id to the restart, sending or recording receivers.
 * The restart job schedules itself again with a two-minute delay each time it runs, so it keeps
 * repeating, while sending and recording jobs run once per start call. The static counter and
 * timestamp are shared by all service instances and only feed logging. Below Lollipop, start and
 * cancel do nothing.
 */
package com.fenvovel.tnt.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.fenvovel.tnt.AlarmRestartCompletedReceiver;
import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.tracking.RecordingAlarmReceiver;
import com.fenvovel.tnt.tracking.SendingAlarmReceiver;

/**
 * Custom class to run JobScheduler Jobs.
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService {
    public static final String TAG = MyJobService.class.getSimpleName();

    /**
     * Job ids passed to start and cancel and matched in onStartJob; scheduling an id that is
     * already pending replaces that pending job.
     */
    public static final int JOB_RESTART_APP = 1001;
    public static final int JOB_SENDING = 1002;
    public static final int JOB_RECORDING = 1003;

    /**
     * Static so the values survive across service instances; time starts at 0, so the first log
     * shows seconds since the epoch rather than since a previous run.
     */
    static int cnt = 0;
    static long time = 0;

    public static void start(int id, long interval) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Minimum latency without a period makes this a single delayed run; interval is in
            // milliseconds, so 120000 means two minutes.
            JobInfo jobInfo = new JobInfo.Builder(id, TntApplication.getApp().getComponent())
                    .setMinimumLatency(interval).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();

            Log.d("job", "Scheduling job");
            JobScheduler scheduler = (JobScheduler) TntApplication.getApp().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            int result = scheduler.schedule(jobInfo);
            // The result is only logged; a failed schedule is not retried.
            if (JobScheduler.RESULT_SUCCESS == result) {
                Log.d("job", "------->  invoke job success!!");
            } else {
                Log.d("job", "------->  invoke job failed!!");
            }
        }
    }

    public static void cancel(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) TntApplication.getApp().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not restarted if the system kills it after a plain startService call.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "on invoke job: " + params.getJobId());
        Log.d("job cnt" + this, ++cnt + "    " + (System.currentTimeMillis() - time) / 1000);
        time = System.currentTimeMillis();
        // Ids other than these three are ignored.
        switch (params.getJobId()){
            case JOB_RESTART_APP:
                // Rescheduling comes before the receiver call so the next run is already queued
                // even if the receiver throws.
                start(params.getJobId(), 120000);
                AlarmRestartCompletedReceiver.invoke(TntApplication.getApp());
                break;
            case JOB_SENDING:
                SendingAlarmReceiver.invoke();
                break;
            case JOB_RECORDING:
                RecordingAlarmReceiver.invoke();
                break;
        }

        // Every tick above runs on this thread and is done, so false tells the scheduler the job
        // is finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "on stop job: " + params.getJobId());
        return false;  // Returning false will drop the job, otherwise retry task.
    }
}
