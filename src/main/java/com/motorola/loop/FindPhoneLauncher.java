/*
 * Starts a find-phone activity that lives in another package, and lets at most one search run at a
 * time. A static flag guarded by sLock marks a search in progress. A receiver registered at launch
 * clears the flag and unregisters itself when the FIND_FINISHED broadcast arrives. CancelFind
 * clears the same state and sends a CANCEL action to the same activity.
 */
package com.motorola.loop;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class FindPhoneLauncher {
    /**
     * Names the target activity explicitly, so both the show intent and the cancel intent go only
     * to it.
     */
    public static final ComponentName ACTIVITY_COMPONENT = new ComponentName(
            "com.motorola.targetnotif", "com.motorola.loop.ui.find.FindActivity");
    
    /**
     * True from a launch until FIND_FINISHED arrives or CancelFind runs; read and written only
     * under sLock.
     */
    private static Boolean sFindInProgress = Boolean.valueOf(false);
    /**
     * Non-null exactly while a launch's receiver is still registered.
     */
    private static ResetOnFindReceiver mReceiver = null;
    private static final Object sLock = new Object();
    private static class ResetOnFindReceiver extends BroadcastReceiver {
        public IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.motorola.findphone.action.FIND_FINISHED");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if ("com.motorola.findphone.action.FIND_FINISHED".equals(action)) {
                // Runs under the same lock as LaunchFind and CancelFind, so the flag and the
                // receiver are cleared together. The receiver is unregistered through the context
                // given to onReceive.
                synchronized (sLock) {
                    sFindInProgress = Boolean.valueOf(false);
                    if (mReceiver != null){
                    	context.unregisterReceiver(mReceiver);
                    	mReceiver = null;
                    }
                }
            }
        }

    }

    public static void LaunchFind(Context c) {
        synchronized (sLock) {
            // A launch while a search is running does nothing, so no second activity or receiver
            // is created.
            if (sFindInProgress.booleanValue()) {
                return;
            }
            sFindInProgress = Boolean.valueOf(true);

            mReceiver = new ResetOnFindReceiver();

            // Only broadcasters holding this permission can deliver FIND_FINISHED and end the
            // search.
            c.registerReceiver(mReceiver, mReceiver.getFilter(), "com.motorola.targetnotif.permission.ACTION_FIND_FINISHED", null);
        }

        // The activity is started outside the lock. FLAG_ACTIVITY_NEW_TASK lets a context that is
        // not an Activity start it.
        Intent findActivity = new Intent("com.motorola.findphone.action.SHOW");
        findActivity.setComponent(FindPhoneLauncher.ACTIVITY_COMPONENT);
        findActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        findActivity.addFlags(Intent.FLAG_FROM_BACKGROUND);
        c.startActivity(findActivity);
    }

    public static void CancelFind(Context c){
    	synchronized (sLock) {
            // A cancel with no search in progress returns early, and no cancel intent is sent.
            if (!sFindInProgress.booleanValue()) {
                return;
            }
            sFindInProgress = Boolean.valueOf(false);

    	    if (mReceiver != null){
    		    c.unregisterReceiver(mReceiver);
    		    mReceiver = null;
    	    }
        }

    	// cancel find activity
		Intent cancelActivity = new Intent("com.motorola.findphone.action.CANCEL");
        cancelActivity.setComponent(FindPhoneLauncher.ACTIVITY_COMPONENT);
        cancelActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cancelActivity.addFlags(Intent.FLAG_FROM_BACKGROUND);
        c.startActivity(cancelActivity);
    }
}
