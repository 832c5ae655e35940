/*
 * Holds shared enums and string values; Complication also maps the activity complications to
 * positions and back.
 */
package com.motorola.loop;

public class Constants {
    private static final String TAG = Constants.class.getSimpleName();

    public enum Complication {
        NONE,
        BATTERY,
        CALORIES,
        DATE,
        DIGITAL_TIME,
        HEART_ACTIVITY,
        STEPS,
        WEATHER,
        WORLD_TIME,
        APP_LAUNCH,
        LEFT_DIAL,
        RIGHT_DIAL,
        CENTER_DIAL;

        // Order of the activity complications by position; unknown ones map to position 0.
        private static Complication activityOrder[] = {NONE, CALORIES, HEART_ACTIVITY, STEPS};
        /**
         * Searches the list in order; a miss leaves i equal to the length and returns 0, so
         * BATTERY maps to 0 like NONE, while STEPS maps to 3.
         */
        public static int getActivityPosition(Complication comp) {
            int i;
            for( i = 0; i < activityOrder.length; i++) {
                if (activityOrder[i] == comp)
                    break;
            }
            return ((i < activityOrder.length) ? i : 0);
        }
        public static Complication getActivityComplication(int position) {
            // Any position outside 0..3, such as -1 or 4, gives NONE, so
            // getActivityComplication(getActivityPosition(x)) returns x only for the four listed
            // entries.
            return (((position >= 0) && (position < activityOrder.length))? activityOrder[position] : NONE);
        }
    }

    public enum Date {
        SHOW,
        HIDE,
        UNDEFINED
    }


    // id of the default background URI
    public static String EXPECTED_DEFAULT_BACKGOUND_URI_ID = "4";
    public static String CUSTOM_WATCH_FACE = "custom";
}
