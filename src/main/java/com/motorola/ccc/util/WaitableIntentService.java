package com.motorola.ccc.util;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * A service that handles its intents one at a time on a worker thread, like IntentService, but
 * that stays alive after its queue is empty while a subclass has asked to wait (for a reply that
 * comes as a later intent).
 */
public abstract class WaitableIntentService extends Service {

    private final String mName;
    private volatile Looper mLooper;
    private volatile Handler mHandler;
    private boolean mWaitEnabled;
    private int mLastStartId;

    public WaitableIntentService(String name) {
        mName = name;
    }

    /** While enabled, the service does not stop when its queue runs empty. */
    protected void setWaitEnabled(boolean waitEnabled) {
        mWaitEnabled = waitEnabled;
    }

    protected abstract void onHandleIntent(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("WaitableIntentService[" + mName + "]");
        thread.start();
        mLooper = thread.getLooper();
        mHandler = new Handler(mLooper) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj);
                if (!mWaitEnabled && !hasMessages(0)) {
                    stopSelf(mLastStartId);
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        mHandler.sendMessage(mHandler.obtainMessage(0, intent));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
