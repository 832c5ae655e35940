package com.motorola.blur.service.blur;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.util.concurrent.BlurThreadFactory;
import com.motorola.ccc.cce.CCEUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the backOff state for MMApi connections, one state per application.
 * When a web service call fails, the application backs off for the next
 * configured interval and is notified by a "try now" intent when it is over.
 * A successful call resets the backoff.
 */
public class MMApiBackOffService {

    private static volatile MMApiBackOffService _instance = null;

    /**
     * Map of appName to BackOffApp instances. This will guarantee that different
     * applications will not be affecting each others backOff timings.
     */
    private Map<String, BackOffApp> mBackOffApps;
    private Context mCtxt;
    private MyScheduledExecutorService mScheduler;

    /**
     * The default backOff values. This array will contain the time in milliseconds
     * to wait until attempting another web service call. This is only the default
     * value set in the constructor.
     */
    int[] mDefaultBackOffValues;

    private IPlatform.Logger mLog;

    /**
     * Class to hold app specific backoff values
     */
    private class BackOffApp {
        /**
         * The index of the backOff array that will correlate to the backoff value
         * milliseconds to wait until attempting another webservices call.
         */
        private int mIndex = 0;

        /**
         * The ScheduledFuture that is currently executing for this app backoff
         * instance.
         */
        private ScheduledFuture<?> mTask;

        /**
         * The app specific backoff values or the default
         */
        private int[] mBackOffValues = mDefaultBackOffValues;

        /**
         * Sets the backoff value array
         *
         * @param backOff
         *            The backoff array to set for this app
         */
        public synchronized void setBackOff(int[] backOff) {
            mBackOffValues = backOff;
        }

        /**
         * Returns the backoff array
         *
         * @return The backoff array for this app
         */
        public synchronized int[] getBackOff() {
            return mBackOffValues;
        }

        /**
         * Sets the current index
         *
         * @param index
         *            The index to set
         */
        public synchronized void setIndex(int index) {
            mIndex = index;
        }

        /**
         * Returns the current index used to grab backOff value from array
         *
         * @return The index that is being used to grab the backoff values.
         */
        public synchronized int getIndex() {
            return mIndex;
        }

        /**
         * Sets the scheduled future for this instance.
         *
         * @param task
         *            The task to set
         */
        public synchronized void setTask(ScheduledFuture<?> task) {
            mTask = task;
        }

        /**
         * Gets the scheduled future for this instance.
         *
         * @return The task
         */
        public synchronized ScheduledFuture<?> getTask() {
            return mTask;
        }

        /**
         * Resets the index (to start to zero) and cancels and scheduled task
         */
        public synchronized void reset() {
            mIndex = 0;
            mBackOffValues = mDefaultBackOffValues;
            cancel();
        }

        /**
         * Cancels the scheduled task if one exists
         *
         */
        public synchronized void cancel() {
            if(mTask != null){
                mTask.cancel(false);
                mTask = null;
            }
        }
    }

    private MMApiBackOffService(IPlatform platform) {
        super();
        mBackOffApps = new HashMap<String, BackOffApp>();

        // set the default backOff values from configuration class
        mDefaultBackOffValues = platform.getConfiguration().getBackOffTimeValues();
        mLog = platform.getLogger();
        mCtxt = platform.getContext();
        Integer threadPoolSize = platform.getConfiguration().getThreadPoolSize();
        if (threadPoolSize != null) {
            threadPoolSize = threadPoolSize >= 2 ? threadPoolSize : 2;
        } else {
            threadPoolSize = new Integer(2);
        }
        // create a new scheduler
        mScheduler = new MyScheduledExecutorService(threadPoolSize);
    }

    public static MMApiBackOffService getInstance(IPlatform platform){
        if(_instance == null){
            synchronized (MMApiBackOffService.class) {
                if (_instance == null) {
                    _instance = new MMApiBackOffService(platform);
                }
            }
        }
        return _instance;
    }

    /**
     * Based on if a web services call currently was successful or an error
     * happened then take action on application back off.
     *
     * @param app
     *            The application checking in.
     * @param connect
     *            The status of this connection. True for if the connection was
     *            successful, false means and error occurred.
     */
    public synchronized void connectStatus(String app, boolean connect) {
        // see if there is an app state is in the collection.
        BackOffApp backOffApp = mBackOffApps.get(app);

        // try and create it if it does not exist.
        if (backOffApp == null) {
            backOffApp = new BackOffApp();
            mBackOffApps.put(app, backOffApp);
        }

        // reset everything if a successful connection
        if (connect) {
            backOffApp.reset();
        }
        // else there was an error and we should backoff
        else {
            int[]appBackOffValues = backOffApp.getBackOff();
            // Grab the backoff task. If it is still active i.e. has more delay
            // then check it in again.
            if (backOffApp.getTask() != null && !backOffApp.getTask().isDone()
                    && backOffApp.getTask().getDelay(TimeUnit.MILLISECONDS) > 0) {
                // make sure that index is greater than 0 before decrementing
                int indexVal = (backOffApp.getIndex() > 0) ? Math.min(backOffApp.getIndex() - 1,
                        appBackOffValues.length - 1) : 0;
                mLog.i("MMApiBackOffService", "connectStatus(): app: " + app
                        + " already backing off for interval: "
                        + appBackOffValues[indexVal]);
            }
            // this is an old task that has finished so clean it up
            // then try to set a new task.
            else {
                // Get the current index and get the backOff value associated
                // with that index.
                int currentIndex = Math.min(backOffApp.getIndex(), appBackOffValues.length - 1);

                /*
                 * Increment the backOffApp index only if it is not set to the
                 * last value yet. If the last index value is set then that means
                 * we back off for that time and there should be no incrementing.
                 * The index will be reset to default upon a successful
                 * connection.
                 */
                if (currentIndex < appBackOffValues.length - 1) {
                    backOffApp.setIndex(currentIndex + 1);
                }

                int backOffValue = appBackOffValues[currentIndex];
                mLog.i("MMApiBackOffService", "connectStatus(): app: " + app
                        + " backing off: " + backOffValue
                        + " ms until next web service attempt");

                // schedule the back off task and set the newly created task
                backOffApp.setTask(_scheduleBackOffTask(app, backOffValue));
            }
        }
    }

    /**
     * Cancels any active backoff timers for the app name specified.
     *
     * @param app
     *            The app to cancel the currently running timers.
     */
    public synchronized void cancelBackOff(String app) {
        // see if there is an app state is in the collection.
        BackOffApp backOffApp = mBackOffApps.get(app);
        if (backOffApp != null) {
            backOffApp.cancel();
        }
    }

    public synchronized void setBackOffValue(String app, int[] value){
        if (app != null){
            BackOffApp backOffApp = mBackOffApps.get(app);
            if (backOffApp == null){
                backOffApp = new BackOffApp();
                mBackOffApps.put(app, backOffApp);
            }
            backOffApp.setBackOff(value);
        }

    }

    /**
     * Checks to see if the app name is currently backing off by
     * checking for timers currently running in the scheduled future
     *
     * @param app
     *            The application name to check
     * @return true if currently backing off or false if not
     */
    public synchronized boolean isAppBackingOff(String app) {
        boolean retVal = false;
        if (app != null) {
            BackOffApp backOffApp = mBackOffApps.get(app);
            if (backOffApp != null && (backOffApp.getTask() != null)
                    && (backOffApp.getTask().getDelay(TimeUnit.MILLISECONDS) > 0)) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Schedulers a back off task
     *
     * @param app
     *              The application that needs to schedule the call back
     *
     * @param delay
     *              The amount of time in milliseconds to schedule the callback
     *
     * @return returns the scheduled future for the scheduled task.
     */
    private ScheduledFuture<?> _scheduleBackOffTask(String app, int delay){
        ScheduledFuture<?> future = null;
        // negative delays are clamped to zero
        if (delay < 0){
            delay = 0;
        }
        try{
            // schedule the task for execution
            future = mScheduler.schedule(new SchedulerCallback(app), delay, TimeUnit.MILLISECONDS);
        }
        catch (Exception ex){
            mLog.e("MMApiBackOffService", "scheduleTask" + delay + " ex: " + ex);
        }
        return future;
    }

    /**
     * Nested class to handle scheduler callback function
     * called when delay period is over
     */
    private class SchedulerCallback implements Runnable {
       private final String mAppName;

       SchedulerCallback(String appName){
           mAppName = appName;
       }

       @Override
       public void run() {
           mLog.i("MMApiBackOffService", mAppName + " backOff fired!");
           Intent i = new Intent("com.motorola.blur.service.mmapi.trynow");
           i.putExtra("com.motorola.blur.service.blur.iconnectstatus.appname", mAppName);
           CCEUtils.sendIntent(mCtxt,i);
       }
    }

    /**
     * Scheduled executor running the backoff callbacks on background threads
     */
    private class MyScheduledExecutorService extends ScheduledThreadPoolExecutor {
        public MyScheduledExecutorService(int corePoolSize) {
            super(corePoolSize, new BlurThreadFactory("MMApiBackOffService" + "-MyScheduledExecutorPool",
                    Process.THREAD_PRIORITY_BACKGROUND));
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
        }
    }

}
