/*
 * Holds three parallel tables for the built-in complication types and a lookup from type to
 * display name. Index i of the type, icon and label arrays all describe the same type, so the
 * arrays must keep the same order and length. Adding a type means inserting its icon and label at
 * the same index in every array. getNativeComplicationName resolves labels through its own chain
 * of comparisons rather than these tables.
 */
package com.motorola.loop.touchTargets;

import android.content.Context;

import com.motorola.loop.Constants;
import com.motorola.loop.R;

public class NativeComplications {

    /**
     * NONE sits at index 0, so position 0 in the icon and label arrays is the "none" entry.
     */
    public static final Constants.Complication[] motoComplicationTypeArray = new Constants.Complication[]{
            Constants.Complication.NONE,
            Constants.Complication.BATTERY,
            Constants.Complication.CALORIES,
            Constants.Complication.DATE,
            Constants.Complication.DIGITAL_TIME,
            Constants.Complication.HEART_ACTIVITY,
            Constants.Complication.STEPS,
            Constants.Complication.WEATHER,
            Constants.Complication.WORLD_TIME
    };

    public static final int[] motoComplicationIconArray = new int[]{
            R.drawable.ic_menu_none,
            R.drawable.ic_menu_battery,
            R.drawable.ic_menu_calories,
            R.drawable.ic_menu_date_on,
            R.drawable.ic_menu_digital_time,
            R.drawable.ic_menu_heart_activity,
            R.drawable.ic_menu_steps,
            R.drawable.ic_menu_weather,
            R.drawable.ic_menu_world_clock
    };

    /**
     * DATE maps to complication_type_date here, while getNativeComplicationName returns
     * customize_day_date for the same type.
     */
    public static final int[] motoComplicationTextArrays = new int[]{
            R.string.complication_type_none,
            R.string.complication_type_battery,
            R.string.complication_type_calories,
            R.string.complication_type_date,
            R.string.complication_type_digital_time,
            R.string.complication_type_heart_activity,
            R.string.complication_type_steps,
            R.string.complication_type_weather,
            R.string.complication_type_worldclock
    };

    /**
     * Starts from the "none" label and replaces it on the first matching branch. Because enum
     * constants are compared with ==, a null argument or an unlisted type such as APP_LAUNCH falls
     * through and returns the "none" label. For example, WEATHER resolves to
     * complication_type_weather.
     */
    public static String getNativeComplicationName(Context context,Constants.Complication complication){

        String nativeComplication = context.getResources().getString(R.string.complication_type_none);

        if (Constants.Complication.BATTERY == complication) {
            nativeComplication = context.getResources().getString(R.string.complication_type_battery);
        } else if (Constants.Complication.CALORIES == complication) {
            nativeComplication = context.getResources().getString(R.string.complication_type_calories);

        } else if (Constants.Complication.DATE == complication) {
            nativeComplication = context.getResources().getString(R.string.customize_day_date);

        } else if (Constants.Complication.DIGITAL_TIME == complication) {
            nativeComplication = context.getResources().getString(R.string.complication_type_digital_time);

        } else if (Constants.Complication.HEART_ACTIVITY == complication) {
            nativeComplication = context.getResources().getString(R.string.complication_type_heart_activity);

        } else if (Constants.Complication.STEPS == complication) {
            nativeComplication = context.getResources().getString(R.string.complication_type_steps);

        } else if (Constants.Complication.WEATHER == complication) {
            nativeComplication = context.getResources().getString(R.string.complication_type_weather);

        } else if (Constants.Complication.WORLD_TIME == complication) {
            nativeComplication = context.getResources().getString(R.string.complication_type_worldclock);

        } else if (Constants.Complication.NONE == complication) {
            // This branch gives the same text as the starting value.
            nativeComplication = context.getResources().getString(R.string.complication_type_none);
        }
        return nativeComplication;
    }
}
