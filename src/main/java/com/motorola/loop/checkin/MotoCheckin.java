/*
 * A sink in which every log method has an empty body. isSupported always returns false, so
 * CheckinManager never adds it. getInstance still builds one instance that holds the application
 * context.
 */
package com.motorola.loop.checkin;

import android.content.Context;

/**
 * Moto check in manager
 */
public class MotoCheckin implements CheckinInterface {

    private static final String TAG = "LoopUI." + MotoCheckin.class.getSimpleName();
    private static MotoCheckin sInstance = null;
    /**
     * Static even though the constructor sets it, so it holds the context of whichever instance
     * was built last.
     */
    private static Context mContext = null;

    public synchronized static MotoCheckin getInstance(Context context){
        if(sInstance == null){
            sInstance = new MotoCheckin(context.getApplicationContext());
        }
        return sInstance;
    }

    private MotoCheckin(Context context){
        mContext = context;
    }

    public static boolean isSupported(Context context){
        return false;
    }

    @Override
    public void logFeatureOptIn(String feature, boolean isOptedIn) {
    }

    @Override
    public void logDeviceOp(String dclass, String action, String result, Long duration) {
    }

    @Override
    public void logException(Thread thread, Throwable ex, boolean fatal) {
    }

    @Override
    public void logScreenView(String screenName) {
    }

    /**
     * Log connected devices
     */
    @Override
    public void logDevices(String[] devices, int num) {

    }
}
