/*
 * Keeps the device awake from the moment each start command arrives until that intent has been
 * handled on the worker thread. onStartCommand takes one reference on a lazily created,
 * reference-counted partial wake lock before passing the intent on. onHandleIntent gives one back
 * in a finally block, so every start is matched by a release even when the intent is null or
 * handleIntent throws. Subclasses supply the lock tag and the handling.
 */
package com.motorola.ccc.util;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that keeps the device awake while it handles each intent.
 */
public abstract class BaseIntentService extends IntentService {

    private PowerManager.WakeLock mWakeLock = null;

    public BaseIntentService(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        acquireWakeLock();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                handleIntent(intent);
            }
        } finally {
            releaseWakeLock();
        }
    }

    private synchronized void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getTag());
            // Reference counting lets each queued intent hold its own acquire, so the lock is
            // freed only when the last pending intent releases.
            mWakeLock.setReferenceCounted(true);
        }
        mWakeLock.acquire();
    }

    private synchronized void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    protected static boolean isEnabled(Context context, ComponentName component, boolean dflt) {
        return PackageUtils.getComponentEnabled(context, component, dflt);
    }

    protected static boolean setEnabled(Context context, ComponentName component,
            boolean enabled) {
        return PackageUtils.setComponentEnabled(context, component, enabled);
    }

    protected abstract String getTag();

    protected abstract void handleIntent(Intent intent);
}
