/*
 * Exposes daily activity history, goals, a user profile and an enabled flag to bound clients
 * through a remote binder. Each binder call looks up the service through a weak reference and
 * forwards to a private method, which reads its value from Utils; if the service has been
 * collected, the call returns a sentinel instead. The four history calls share getDailyHistory and
 * differ only in the key they pick out of each day's values.
 */
package com.motorola.omni.api;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import com.motorola.omni.Database;
import com.motorola.omni.Utils;

import java.lang.ref.WeakReference;

public class OmniDataService extends Service {

    /**
     * One binder per service, created with it and returned to every onBind call.
     */
    private final RemoteBinder mBinder = new RemoteBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Builds one int per entry from Utils.getDailyStepsHistory, reading the given key; for
     * example, key distance over three entries gives three distance values in the same order. Each
     * entry must hold an integer under that key, since the Integer is unboxed.
     */
    private int[] getDailyHistory(String parameter, long lastTimestamp, int days) {
        Database.getInstance(this);
        ContentValues[] values = Utils.getDailyStepsHistory(this, lastTimestamp, days);
        int[] result = new int[values.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = values[i].getAsInteger(parameter);
        }
        return result;
    }

    private int getStepsGoal() {
        // Goals come straight from Utils with this service as context; the heart activity goal
        // takes no context.
        return Utils.getMaxSteps(this);
    }

    private int getCaloriesGoal() {
        return Utils.getMaxCalories(this);
    }

    private int getDistanceGoal() {
        return Utils.getMaxDistance(this);
    }

    private int getHeartActivityGoal() {
        return Utils.getMaxHealthyMinutes();
    }

    /**
     * Order is fixed: gender, age, height, weight at indexes 0 to 3, so callers read fields by
     * position.
     */
    private int[] getUserProfile() {
        int gender = Utils.getUserProfile(this, "gender");
        int age = Utils.getUserProfile(this, "age");
        int height = Utils.getUserProfile(this, "height");
        int weight = Utils.getUserProfile(this, "weight");
        int[] userProfile = new int[]{gender, age, height, weight};
        return userProfile;
    }

    /** The wellness app answers from its own running service, so it is on. */
    private boolean isMicroAppEnabled() {
        return true;
    }

    private static class RemoteBinder extends IOmniDataService.Stub {
        /**
         * Weak so the binder does not keep the service from being collected; each call must check
         * for null.
         */
        private WeakReference<OmniDataService> mServiceRef = null;

        private RemoteBinder(OmniDataService service) {
            mServiceRef = new WeakReference<OmniDataService>(service);
        }

        @Override
        public int[] getDailyStepsHistory(long lastDate, int days) {
            OmniDataService service = mServiceRef.get();
            // Array calls return null when the service is gone; the int goals below return -1 and
            // the flag returns false.
            if (service == null) return null;
            return service.getDailyHistory("steps", lastDate, days);
        }

        @Override
        public int[] getDailyDistanceHistory(long lastDate, int days) {
            OmniDataService service = mServiceRef.get();
            if (service == null) return null;
            return service.getDailyHistory("distance", lastDate, days);
        }

        @Override
        public int[] getDailyCaloriesHistory(long lastDate, int days) {
            OmniDataService service = mServiceRef.get();
            if (service == null) return null;
            return service.getDailyHistory("calories", lastDate, days);
        }

        @Override
        public int[] getDailyHealthyMinutesHistory(long lastDate, int days) {
            OmniDataService service = mServiceRef.get();
            if (service == null) return null;
            return service.getDailyHistory("healthy_minutes", lastDate, days);
        }

        @Override
        public int[] getUserProfile() {
            OmniDataService service = mServiceRef.get();
            if (service == null) return null;
            return service.getUserProfile();
        }

        @Override
        public int getStepsGoal() {
            OmniDataService service = mServiceRef.get();
            if (service == null) return -1;
            return service.getStepsGoal();
        }

        @Override
        public int getCaloriesGoal() {
            OmniDataService service = mServiceRef.get();
            if (service == null) return -1;
            return service.getCaloriesGoal();
        }

        @Override
        public int getDistanceGoal() {
            OmniDataService service = mServiceRef.get();
            if (service == null) return -1;
            return service.getDistanceGoal();
        }

        @Override
        public int getHeartActivityGoal() {
            OmniDataService service = mServiceRef.get();
            if (service == null) return -1;
            return service.getHeartActivityGoal();
        }

        @Override
        public boolean isMicroAppEnabled() {
            OmniDataService service = mServiceRef.get();
            if (service == null) return false;
            return service.isMicroAppEnabled();
        }
    }
}
