package com.motorola.omni;

import android.content.Context;

import java.util.Calendar;

/**
 * Heart-rate zone bounds derived from the user's age, plus dial angle math.
 */
public class HeartUtils {

    public static final float HR_MAXIMUM = 220f;
    public static final float HR_MINIMUM = 40f;
    public static final float HR_RANGE = HR_MAXIMUM - HR_MINIMUM;

    /**
     * The dial covers 12 hours, which is 720 minutes.
     */
    private static final float MINUTES_ON_CLOCK_FACE = 12f * 60f;

    public static final int HEALTHY_DAYS_NEEDED = 5;
    /**
     * 5 * 2 / 5 = 2 days.
     */
    public static final int MIN_HEALHTY_DAYS_COMPLETED = HEALTHY_DAYS_NEEDED * 2 / 5;

    /**
     * 220 + 20 = 240.
     */
    public static final float HR_PB_MAX = HeartUtils.HR_MAXIMUM + 20f;

    /**
     * With the default age of 35, the maximum is 185, normal starts at 92.5 and active starts at
     * 129.5.
     */
    private static int AGE = 35;
    // Maximum heart rate.
    public static float HR_ACTIVE_UPPERBOUND = 220 - AGE;
    public static float HR_RESTING_LOWERBOUND = 40f;
    // Anaerobic_Threshold.
    public static float HR_NORMAL_LOWERBOUND = HR_ACTIVE_UPPERBOUND * 0.5f;

    // Aerobic Threshold
    public static float HR_ACTIVE_LOWERBOUND = HR_ACTIVE_UPPERBOUND * 0.7f;
    //  Resting upper bound is equal to normal lower bound.
    public static float HR_RESTING_UPPERBOUND = HR_NORMAL_LOWERBOUND;
    // Normal upper bound is equal to active lower bound.
    public static float HR_NORMAL_UPPERBOUND = HR_ACTIVE_LOWERBOUND;
    public static float HR_RESTING_RANGE = HR_RESTING_UPPERBOUND - HR_RESTING_LOWERBOUND;
    public static float HR_NORMAL_RANGE = HR_NORMAL_UPPERBOUND - HR_NORMAL_LOWERBOUND;
    public static float HR_ACTIVE_RANGE = HR_ACTIVE_UPPERBOUND - HR_ACTIVE_LOWERBOUND;

    /**
     * Maps a time of day to degrees on a 12-hour dial. Midnight and noon are both 0. Seconds are
     * ignored, and the default time zone is used. For example, 3:30 gives 210 / 720 * 360 = 105
     * degrees.
     */
    public static float getStartAngleFromTime(long epochMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(epochMillis);
        int hourOfDay  = cal.get(Calendar.HOUR_OF_DAY);
        if ( hourOfDay >= 12) {
            hourOfDay = hourOfDay - 12;
        }
        int minOfDay = cal.get(Calendar.MINUTE);

         // convert time to angle - start of circle point
         float ticksAtMilestone = hourOfDay * 60 + minOfDay;
         float percentChange = ticksAtMilestone / MINUTES_ON_CLOCK_FACE;
         float degreesCurrent = 360f * percentChange;
         return degreesCurrent;
    }

    public static void updateUserProfileAge(Context context) {
        // Every public bound is recomputed from the new age, so they must be updated together.
        AGE = Utils.getUserProfile(context, "age");

        updateHRRangeValues();
    }

    /**
     * This must stay in step with the static initialisers above.
     */
    private static void updateHRRangeValues()  {
        // Calculate the maximum heart rate.
        // Max HR = 220 - age
        HR_ACTIVE_UPPERBOUND = 220 - AGE;
        HR_RESTING_LOWERBOUND = 40f;
        // Anaerobic_Threshold.
        HR_NORMAL_LOWERBOUND = HR_ACTIVE_UPPERBOUND * 0.5f;

        // Aerobic Threshold
        HR_ACTIVE_LOWERBOUND = HR_ACTIVE_UPPERBOUND * .7f;
        //  Resting upper bound is equal to normal lower bound.
        HR_RESTING_UPPERBOUND = HR_NORMAL_LOWERBOUND;
        // Normal upper bound is equal to active lower bound.
        HR_NORMAL_UPPERBOUND = HR_ACTIVE_LOWERBOUND;
        HR_RESTING_RANGE = HR_RESTING_UPPERBOUND - HR_RESTING_LOWERBOUND;
        HR_NORMAL_RANGE = HR_NORMAL_UPPERBOUND - HR_NORMAL_LOWERBOUND;
        HR_ACTIVE_RANGE = HR_ACTIVE_UPPERBOUND - HR_ACTIVE_LOWERBOUND;
    }

    /**
     * Convenience class for passing around heart rate data
     */
    public static class HRDataItem {
        private int mData;
        private long mTimestamp;

        public HRDataItem(int data, long timestamp) {
            mData = data;
            mTimestamp = timestamp;
        }

        public int getData() {
            return mData;
        }

        public long getTimestamp() {
            return mTimestamp;
        }
    }
}
