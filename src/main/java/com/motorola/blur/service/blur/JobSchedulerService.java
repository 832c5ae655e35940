/*
 * Reschedules a fixed set of broadcast actions through the platform JobScheduler. `schedule` turns
 * an action into a job whose ID is the action's position in `sJobList`. It stores the action and
 * the caller's package in the job extras. When the job runs, `onStartJob` reads those extras back
 * and sends the broadcast to that package. `cancelJob` derives the same position-based ID, so it
 * only matches jobs created by `schedule` for the same action.
 */
package com.motorola.blur.service.blur;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.Arrays;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerService extends JobService {
    /**
     * Only these actions can be scheduled; each one's index (0, 1 or 2) is its job ID, so
     * reordering or inserting entries changes the IDs of jobs already scheduled.
     */
    private static final List<String> sJobList = Arrays.asList("com.motorola.ccc.cce.alarmintent",
            "com.motorola.blur.service.blur.pm.alarmintent", "com.motorola.blur.service.mmapi.session.expired");

    @Override
    public void onCreate() {
        super.onCreate();
        if(android.util.Log.isLoggable("JobSchedulerService", android.util.Log.DEBUG)){
            android.util.Log.d("JobSchedulerService", "Service created");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(android.util.Log.isLoggable("JobSchedulerService", android.util.Log.DEBUG)){
            android.util.Log.d("JobSchedulerService", "Service destroyed");
        }
    }

    /**
     * `time` is a delay in milliseconds from now; the job is allowed to run anywhere within ±5% of
     * it.
     */
    public static void schedule(String intentValue, Context ctx, long time){
        if(android.util.Log.isLoggable("JobSchedulerService", android.util.Log.DEBUG)){
            android.util.Log.d("JobSchedulerService", " schedule method  ");
        }
        // Unknown actions are rejected here because `indexOf` would return -1 and give every
        // unknown action the same job ID.
        if(!sJobList.contains(intentValue)) {
            android.util.Log.e("JobSchedulerService", " Job ID : " + intentValue + " not available in the list");
            return;
        }

        // The extras carry everything `onStartJob` needs, since the service instance that runs the
        // job keeps no state from this call.
        PersistableBundle extras = new PersistableBundle();
        extras.putString("intentAction", intentValue);
        extras.putString("packageName", ctx.getPackageName());

        //calculate 5% of the time
        Long percentageOfTime = (5 * time) / 100;

        JobScheduler ts = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
        if(ts != null) {
            // Worked example: time = 60000 gives a 5% margin of 3000, so the window is 57000 to
            // 63000 ms. With time = 10 the integer division gives 0, so both bounds are 10 ms.
            JobInfo jobInfoObj = new JobInfo.Builder(sJobList.indexOf(intentValue), new ComponentName(ctx.getPackageName(),
                    JobSchedulerService.class.getName()))
                    .setMinimumLatency(time - percentageOfTime)
                    .setOverrideDeadline(time + percentageOfTime) // Need % of Time Window for Job execution
                    .setExtras(extras)
                    .build();
            // Scheduling with an ID that is already in use replaces the earlier job for that
            // action rather than adding a second one.
            ts.schedule(jobInfoObj);
        }else{
            android.util.Log.e("JobSchedulerService", " Handle for System-level Service JobScheduler Object is null ");
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if(android.util.Log.isLoggable("JobSchedulerService", android.util.Log.DEBUG)){
            android.util.Log.d("JobSchedulerService", " onStartJob method which job "+params.getJobId());
        }
        // The broadcast is sent synchronously on this callback, so there is no remaining work;
        // returning false tells the scheduler the job is already finished.
        sendIntent(params.getExtras().getString("intentAction"),params.getExtras().getString("packageName"));
        /*
        * returning false, if there is no work, false means we have finished the job
        * ideally it should false else again we have to call jobFinished method
        *  unless you create a thread that does all of these operation.
        * */
        return  false;
    }

    public static void cancelJob(String intentName, Context ctx){
        JobScheduler ts = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
        // The ID is recomputed from the list index, matching the one used in `schedule`.
        if(ts != null && sJobList.contains(intentName)) {
            ts.cancel(sJobList.indexOf(intentName));
        }else {
            android.util.Log.e("JobSchedulerService", " Handle for System-level Service JobScheduler Object is null or job ID "+intentName+ " not available in the list");
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if(android.util.Log.isLoggable("JobSchedulerService", android.util.Log.DEBUG)){
            android.util.Log.d("JobSchedulerService", "onStopJob method");
        }
        // Returning false asks the scheduler not to retry a job that was stopped.
        return false;
    }

    private void sendIntent(String intentName, String packageName) {
        Intent intent = new Intent();
        intent.setAction(intentName);
        intent.setPackage(packageName);
        BSUtils.sendPrivateBroadcast(this,intent);
    }
}
