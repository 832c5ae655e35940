/*
 * Provides a base IntentService that holds a partial wake lock from the arrival of each start
 * command until that intent has been handled. It also offers a helper that enables or disables a
 * component of the package. Subclasses supply the intent handling and the wake-lock tag.
 */
package com.motorola.ccc.sso.app;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.util.Log;

public abstract class MotorolaAccountService extends IntentService {
    private static final String TAG = "MotAcct";

    private PowerManager.WakeLock mWakeLock = null;

    public MotorolaAccountService(String name) {
        super(name);
    }

    /**
     * The lock is taken before the intent is queued, so the device stays awake until the worker
     * thread handles it; onHandleIntent releases it once per intent.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        acquireWakeLock();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // The release sits in finally, so an exception thrown by handleIntent, or a null intent,
        // still balances the acquire.
        try {
            if (intent != null) {
                handleIntent(intent);
            }
        } finally {
            releaseWakeLock();
        }
    }

    /**
     * The lock is created lazily with the subclass tag. Wake locks count references by default, so
     * each acquire needs one release.
     */
    private synchronized void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getTag());
        }
        mWakeLock.acquire();
    }

    private synchronized void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            // The lock is dropped once nothing holds it, so the next start creates a fresh one.
            if (!mWakeLock.isHeld()) {
                mWakeLock = null;
            }
        }
    }

    /**
     * DONT_KILL_APP keeps the app process running; a null context or class is ignored, and any
     * failure is logged and swallowed.
     */
    protected static void setEnabled(Context context, Class<?> clazz, boolean enabled) {
        try {
            if (context != null && clazz != null) {
                int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                ComponentName name = new ComponentName(context, clazz);
                PackageManager pm = context.getPackageManager();
                pm.setComponentEnabledSetting(name, state, PackageManager.DONT_KILL_APP);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG,
                            "set " + clazz.getSimpleName() + (enabled ? " enabled" : " disabled"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "got " + e);
        }
    }

    protected abstract void handleIntent(Intent intent);

    protected abstract String getTag();
}
