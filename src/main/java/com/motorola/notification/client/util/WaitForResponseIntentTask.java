/*
 * Broadcasts a request intent, blocks the calling thread until one reply intent matching a filter
 * arrives, and returns that reply. call registers the inner receiver and sends the broadcast while
 * holding the lock on the shared wait object. onReceive needs that same lock to notify, so its
 * notify cannot run until wait has released the lock. cancel lets another thread unregister the
 * receiver when it stops waiting.
 */
package com.motorola.notification.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.Callable;

public class WaitForResponseIntentTask implements Callable<Intent> {

    private class InternalResponseIntentReceiver extends BroadcastReceiver {
        private Intent responseIntent;
        final Object waitObject;

        InternalResponseIntentReceiver(Object waitObject) {
            this.waitObject = waitObject;
            this.responseIntent=null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The reply is stored before the lock is taken, and call reads it only after wait
            // returns.
            responseIntent=intent;
            synchronized (waitObject) {
                waitObject.notify();
            }
        }

        public Intent getResponseIntent() {
            return responseIntent;
        }
    };

    private final Context mContext;
    private final Intent mReq;
    private final String mPermission;
    private final IntentFilter mRespFilter;
    private final InternalResponseIntentReceiver mReceiver;
    private final Object mWaitObject;

    public WaitForResponseIntentTask(Context context, Intent req, String permission, IntentFilter respFilter) {
        mContext=context;
        mReq=req;
        mPermission=permission;
        mRespFilter=respFilter;
        mWaitObject=new Object();
        mReceiver=new InternalResponseIntentReceiver(mWaitObject);
    }

    @Override
    public Intent call() throws Exception {
        synchronized (mWaitObject) {
            mContext.registerReceiver(mReceiver, mRespFilter, mPermission, null);
            mContext.sendBroadcast(mReq, mPermission);
            mWaitObject.wait();
        }
        // The receiver is unregistered outside the lock once the thread is woken. A later cancel
        // then gets an IllegalArgumentException from Android, which SendWSReqService catches and
        // ignores.
        mContext.unregisterReceiver(mReceiver);
        return mReceiver.getResponseIntent();
    }


    public void cancel() {
        mContext.unregisterReceiver(mReceiver);
    }
}
