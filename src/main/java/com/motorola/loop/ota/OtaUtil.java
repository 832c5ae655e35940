/*
 * Provides a lazily created single instance whose connect and disconnect calls only log a debug
 * message.
 */
package com.motorola.loop.ota;

import com.motorola.loop.util.Log;

public class OtaUtil {
    private static final String TAG = "LoopUI." + OtaUtil.class.getSimpleName();

    private static OtaUtil sInstance = null;

    private OtaUtil() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static OtaUtil get() {
        if (sInstance == null)
            sInstance = new OtaUtil();
        return sInstance;
    }

    public void connectOtaService() {
        Log.d(TAG, "stub");
    }
    public void disconnectOtaService() {
        Log.d(TAG, "stub");
    }
}
