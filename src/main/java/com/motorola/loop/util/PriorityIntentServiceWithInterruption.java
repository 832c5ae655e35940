package com.motorola.loop.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.fizzbuzz.android.dagger.InjectingService;
import com.google.common.primitives.Ints;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

/**
 * Priority intent service that supports interruption of the currently running task by a newly
 * queued one. Tasks are still sequential.
 * <p>
 * Subclasses with custom logic for interruption must implement the interruption calls for both,
 * broadcasting and (eventually) interrupting the currently running task.
 * <p>
 * Upon interruption, it is up to the task to properly stop execution. A task that is currently
 * running is only queued again if its Intent carries a <i>reschedule</i> extra.
 */
public abstract class PriorityIntentServiceWithInterruption extends InjectingService {
    private final static String TAG = "LoopUI." + PriorityIntentServiceWithInterruption.class
            .getSimpleName();

    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

    private String mName;

    /**
     * Lower priority values run first; ties go by startId. For example, (priority 1, startId 7)
     * runs before (2, 3), and (1, 3) runs before (1, 7).
     */
    private Comparator<QueueItem> mPriorityComparator = new Comparator<QueueItem>() {
        /**
         * Lower priority values are taken from the queue first.
         * Equal priority defaults to a startId comparison (which means that i.e. tasks that
         * come first will execute first by default).
         */
        @Override
        public int compare(QueueItem lhs, QueueItem rhs) {
            if (lhs.priority != rhs.priority)
                return Ints.compare(lhs.priority, rhs.priority);

            return Ints.compare(lhs.startId, rhs.startId);
        }
    };
    /**
     * 11 is only the initial capacity; the queue grows without bound.
     */
    private PriorityBlockingQueue<QueueItem> mQueue = new PriorityBlockingQueue<QueueItem>(11,
            mPriorityComparator);
    /**
     * Keys compare by taskId only, so each task id holds at most one pending delay alarm.
     */
    private HashMap<QueueItem, PendingIntent> mAlarms = new HashMap<QueueItem, PendingIntent>();

    /**
     * Written by the handler thread while a task runs and null otherwise. The main thread reads it
     * when queueing.
     */
    volatile QueueItem mCurrentItem = null;
    private volatile int mLastStartId;

    @Inject protected AlarmManager mAlarmManager;
    @Inject protected LocalBroadcastManager mBroadcastManager;

    public PriorityIntentServiceWithInterruption(String name) {
        mName = name;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread thread = new HandlerThread(PriorityIntentServiceWithInterruption.class.getSimpleName() + ".FG[" + mName + "]");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        Log.d(TAG, "Service created");
    }

    @Override
    public void onDestroy() {
        // Pending messages are dropped and the looper stops, so tasks still in the queue are
        // discarded without running.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceLooper.quit();
        mQueue.clear();
        Log.d(TAG, "Service gone");
    }

    /**
     * Equality uses taskId only, so the probe item needs no priority or startId. A running or
     * alarmed task does not count as queued.
     */
    protected final boolean isTaskQueued(Intent intent) {
        QueueItem testItem = new QueueItem();
        testItem.taskId = getTaskId(intent);
        return mQueue.contains(testItem);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        QueueItem item = new QueueItem();
        item.intent = intent;
        item.startId = startId;
        // An explicit "priority" extra overrides the subclass's getPriority.
        item.priority = intent.getIntExtra("priority", getPriority(intent));
        item.taskId = getTaskId(intent);

        // A later request for a task that is already waiting is dropped, even if it carries a
        // different priority or other extras.
        if (mQueue.contains(item)) {
            Log.d(TAG, "Skipping queued task: " + item);
            return;
        }

        // If same task is executing, and it doesn't include instruction to reschedule, ignore it
        if (item.equals(mCurrentItem) && !intent.hasExtra("reschedule")) {
            Log.d(TAG, "Skipping current task: " + item);
            return;
        }

        // If it doesn't include instruction to delay, queue it normally
        if (!intent.hasExtra("delay")) {
            nQueueItem(item);
            return;
        }

        // If it includes instruction to delay, and an alarm is queued, ignore it. Otherwise
        // configure the alarm
        if (mAlarms.containsKey(item)) {
            Log.d(TAG, "Skipping alarmed task: " + item);
            return;
        }

        // "delay" is removed before the intent is wrapped. When the alarm fires, the intent
        // arrives without it, goes straight to nQueueItem, and that clears the alarm entry.
        int delay = intent.getIntExtra("delay", 0);
        intent.removeExtra("delay");

        // PendingIntent matching ignores extras, so startId as the request code keeps alarms for
        // different intents apart.
        PendingIntent pendingIntent = PendingIntent.getService(this, item.startId, intent, 0);
        Log.d(TAG, "Delaying task for " + delay + " ms: " + item);

        mAlarms.put(item, pendingIntent);
        // Elapsed time keeps counting during sleep and the alarm wakes the device. For example, a
        // delay of 5000 fires 5 s from now.
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay,
                pendingIntent);
    }

    /**
     * A direct request for a task that also has an alarm cancels the alarm, so the task runs once.
     */
    private void nQueueItem(QueueItem item) {
        PendingIntent pendingIntent = mAlarms.remove(item);
        if (pendingIntent != null) {
            Log.d(TAG, "Canceling alarm for item: " + item);
            mAlarmManager.cancel(pendingIntent);
        }

        if (mQueue.contains(item)) {
            Log.v(TAG, "Skipping duplicate task: " + item);
            return;
        }

        // The check happens before adding and ignores the running task. Busy is therefore sent on
        // every empty-to-non-empty change, including while a task is still running.
        if (mQueue.isEmpty()) {
            mBroadcastManager.sendBroadcast(getBusyIntent());
            Log.v(TAG, "Getting busy");
        }

        // Read once, the handler thread may clear it meanwhile
        QueueItem currentItem = mCurrentItem;
        // Interruption is considered only when the incoming value is strictly greater than the
        // running one's; equal values never interrupt. The return of interrupt is ignored, and the
        // interrupted task is not queued again here.
        if (currentItem != null && currentItem.priority < item.priority &&
                shouldInterrupt(currentItem.intent, item.intent)) {
            interrupt(currentItem.intent);
        }

        Log.v(TAG, "Queued task: " + item);
        // The item is added before the message is posted, so the poll in the handler finds it.
        // There is one message per add and one poll per message.
        mQueue.add(item);

        onPreviewIntent(item.intent);
        mServiceHandler.sendEmptyMessage(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        mLastStartId = startId;
        // If the process is killed, the service is not restarted, and queued and running tasks are
        // lost.
        return START_NOT_STICKY;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("PriorityIntentService: NTR");
    }

    /**
     * Tells if the task broadcasted in <code>whatIntent</code>> should be interrupted upon
     * receiving the intent <code>onComeIntent</code>.
     *
     * @param whatIntent intent of the task which will be interrupted
     * @param onComeIntent the intent which triggered the interruption
     * @return <code>true</code> if the task should be interrupted, <code>false</code> otherwise.
     */
    protected abstract boolean shouldInterrupt(Intent whatIntent, Intent onComeIntent);

    /**
     * Intent that will broadcast the service is busy, and should perform the defined action
     */
    protected abstract Intent getBusyIntent();

    /**
     * Intent that will broadcast the service is free, and should perform the defined action
     */
    protected abstract Intent getFreeIntent();

    protected abstract Intent getOnBeforeTaskIntent(Intent originIntent);
    protected abstract Intent getOnAfterTaskIntent(Intent originIntent);

    /**
     * Defines the priority each <code>Intent</code> should hold, given that it lacks the
     * <code>priority</code> extra
     *
     * @param originIntent the original intent
     * @return the priority of the intent
     */
    protected abstract int getPriority(Intent originIntent);

    /**
     * Tries to interrupt the task indicated by <code>whatIntent</code>. This can be done
     * synchronously or asynchronously. It is up to the implementation of the task to properly be
     * interrupted.
     */
    protected abstract boolean interrupt(Intent whatIntent);

    protected abstract void onHandleIntent(Intent intent);

    /**
     * Called inside each queueing request, so tasks in the queue can be properly identified.
     * Tasks with equal ids are treated as the same task.
     *
     * @param originIntent the raw Intent to generate the id from
     * @return the id of the task
     */
    protected abstract String getTaskId(Intent originIntent);

    /**
     * Called inside each onQueueing request, so Intents can be fully analyzed by the service before
     * queueing their tasks.
     *
     * @param originIntent the intent about to be queued
     */
    protected abstract void onPreviewIntent(Intent originIntent);

    /**
     * Called when the Intent queue is empty (that is, after all Intents have been processed)
     *
     * @return <code>true</code> if the service should stop, <code>false</code> otherwise.
     */
    protected abstract boolean shouldStopOnEmptyQueue();

    /**
     * Runs queued tasks one at a time on the service's background thread.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Takes the lowest priority value. This returns null when nothing is left, for example
            // after the queue was cleared.
            mCurrentItem = mQueue.poll();

            if (mCurrentItem == null) {
                Log.d(TAG, "Null task");
                return;
            }

            Log.v(TAG, "Starting task: " + mCurrentItem);
            mBroadcastManager.sendBroadcast(getOnBeforeTaskIntent(mCurrentItem.intent));

            PriorityIntentServiceWithInterruption.this.onHandleIntent(mCurrentItem.intent);

            Log.v(TAG, "Task complete: " + mCurrentItem);
            mBroadcastManager.sendBroadcast(getOnAfterTaskIntent(mCurrentItem.intent));
            mCurrentItem = null;

            // Free, and the optional stop, happen only when nothing else is waiting after a task
            // completes.
            int lastStartId = mLastStartId;
            if (mQueue.isEmpty()) {
                mBroadcastManager.sendBroadcast(getFreeIntent());
                Log.v(TAG, "Now I'm free");

                if (shouldStopOnEmptyQueue()) {
                    stopSelf(lastStartId);
                }
            }
        }
    }

    /**
     * Equality and hash use taskId only. Queue checks and the alarm map therefore treat items with
     * the same id as one task, whatever their priority or startId.
     */
    private static final class QueueItem {
        Intent intent;
        int priority;
        int startId;
        String taskId;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // A null taskId hashes to 31 (31 * 1 + 0), and null ids equal each other.
            result = prime * result + ((taskId == null) ? 0 : taskId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            QueueItem other = (QueueItem) obj;
            if (taskId == null) {
                if (other.taskId != null)
                    return false;
            } else if (!taskId.equals(other.taskId))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "[" + priority + ", " + startId + "] " + taskId;
        }
    }
}
