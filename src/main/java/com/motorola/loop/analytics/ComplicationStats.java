package com.motorola.loop.analytics;

import android.util.Log;

import com.motorola.loop.Constants.Complication;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a running duration for each complication, keyed by the enum's toString(). Every enum value
 * starts at 0, so updates always find their key.
 */
public class ComplicationStats implements Serializable
{
    private static final long serialVersionUID = 0L;

    private static final String TAG = ComplicationStats.class.getSimpleName();

    private HashMap<String, Long> mComplicationDuration = new HashMap<>();

    private long mUpdateTime;

    public ComplicationStats(){
        for (Complication comp:Complication.values()) {
            mComplicationDuration.put(comp.toString(), 0L);
        }
        mUpdateTime = -1; // to indicate has not be set before.
    }

    /**
     * Method to update the complication duration
     * @param complication complication name, refer to Constants.Complication enum
     * @param duration   duration.
     */
    public void updateComplicationDuration(Complication complication, long duration) {
        // This relies on the constructor having added the key. An absent key makes this unboxing
        // throw NullPointerException.
        long preDuration = mComplicationDuration.get(complication.toString());
        preDuration += duration;
        mComplicationDuration.put(complication.toString(), preDuration);
    }

    /**
     * Method to get complication duration
     * @return Complication duration
     */
    public long getComplicationDuration(Complication complication) {
        Long result = mComplicationDuration.get(complication.toString());
        // Unlike the update method, an absent key reads as 0 here.
        return (result != null) ? result : 0L;
    }

    /**
     * Set/update last updated timestamp.
     * @param timeInmillis last updated timestap.
     */
    public void updateTime(long timeInmillis) {
        mUpdateTime = timeInmillis;
    }

    /**
     * Get last updated timestamp.
     * @return last updated timestamp, -1 if never set.
     */
    public long getLastUpdateTime() {

        return mUpdateTime;
    }

    /**
     * Log the duration of every complication.
     */
    public void printout() {
        for (Map.Entry<String, Long> comp : mComplicationDuration.entrySet()) {
            Log.i(TAG, "complicaition " + comp.getKey() +  " duration " + comp.getValue());
        }
    }

    /**
     * Clear all stats, set all values to 0.
     */
    public void clear() {
        for (Map.Entry<String, Long> comp : mComplicationDuration.entrySet()) {
            // Replacing the value of an existing key is not a structural change, so the iteration
            // stays valid and all keys are kept.
            mComplicationDuration.put(comp.getKey(), 0L);
        }
    }

    /**
     * wrapper to get all stats in a HashMap, for output string usage.
     * @return return HashMap.
     */
    public HashMap<String, Long> getComplicationMap() {
        // Returns the live map, so changes a caller makes alter these stats.
        return mComplicationDuration;
    }
}
