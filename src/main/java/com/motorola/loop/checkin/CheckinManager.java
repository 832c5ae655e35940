/*
 * Forwards each logging call to every analytics sink that was enabled when the single shared
 * instance was built. The constructor asks MotoCheckin and GoogleCheckin whether they are
 * supported and keeps only those that are, so the set of sinks does not change after that. Callers
 * get the instance through getInstance and then call the log methods, which pass their arguments
 * on unchanged. Feature opt-ins and device operations are dropped when their first argument is
 * null.
 */
package com.motorola.loop.checkin;

import android.content.Context;

import com.motorola.loop.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * checkin manager
 */
public class CheckinManager implements CheckinInterface{

    private static final String TAG = "LoopUI." + CheckinManager.class.getSimpleName();

    /**
     * Created on the first getInstance call; any context passed on a later call is ignored.
     */
    private static CheckinManager sInstance;
    private final List<CheckinInterface> mSinks = new ArrayList<>();

    private CheckinManager(Context context) {

        if(MotoCheckin.isSupported(context)) {
            mSinks.add(MotoCheckin.getInstance(context));
        }

        if(GoogleCheckin.isSupported(context)) {
            mSinks.add(GoogleCheckin.getInstance(context));
        }

        Log.d(TAG, "Moto Checkin " + (MotoCheckin.isSupported(context)?"enabled":"disabled"));
        Log.d(TAG, "Google Analytics " + (GoogleCheckin.isSupported(context)?"enabled":"disabled"));
    }

    public static CheckinManager getInstance(Context context){
        if(sInstance == null){
            sInstance = new CheckinManager(context);
        }
        return sInstance;
    }

    @Override
    public void logFeatureOptIn(String feature, boolean isOptedIn) {
        if(feature != null) {
            for (CheckinInterface sink : mSinks) {
                sink.logFeatureOptIn(feature, isOptedIn);
            }
        }
    }

    @Override
    public void logDeviceOp(String dclass, String action, String result, Long duration) {
        if(dclass != null) {
            for (CheckinInterface sink : mSinks) {
                sink.logDeviceOp(dclass, action, result, duration);
            }
        }
    }

    /**
     * Boxes an int duration to a Long, so 250 becomes 250L, then goes through the same null check
     * on dclass as the Long overload.
     */
    public void logDeviceOp(String dclass, String action, String result, int duration) {
        logDeviceOp(dclass, action, result, Long.valueOf(duration));
    }

    @Override
    public void logException(Thread thread, Throwable ex, boolean fatal) {
        for (CheckinInterface sink : mSinks) {
            sink.logException(thread, ex, fatal);
        }
    }

    @Override
    public void logScreenView(String screenName) {
        for (CheckinInterface sink : mSinks) {
            sink.logScreenView(screenName);
        }
    }

    /**
     * Log connected devices
     */
    @Override
    public void logDevices(String[] devices, int num) {
        for (CheckinInterface sink : mSinks) {
            sink.logDevices(devices, num);
        }
    }
}
