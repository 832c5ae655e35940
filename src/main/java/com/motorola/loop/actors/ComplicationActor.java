/*
 * Turns a complication slot (left, center or right) into a concrete actor and provides static
 * helpers that change a WatchFaceDescription in place. createActor reads the "location" argument.
 * On a watch, each slot always maps to its dial complication; on a phone, it maps to the
 * complication stored in the description. getComplicationActor then builds that actor through
 * ActorFactory by simple class name, or builds AppLaunchActor directly. A plain ComplicationActor
 * stands for an empty slot. When disabling a complication, the helpers also remove its
 * touch-target package and record it in shared preferences.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.loop.Constants;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.touchTargets.NativeComplications;
import com.motorola.loop.touchTargets.TouchTargetManager;
import com.motorola.loop.utils.Log;
import com.motorola.transport.TransportHandler;

import java.util.HashSet;
import java.util.Set;

public class ComplicationActor extends Actor {
    /**
     * Used to query TransportHandler and to build the empty placeholder actors.
     */
    private Context mContext;

    public ComplicationActor(Context c) {
        mContext = c;
        setName("ComplicationActor");
    }

    /**
     * Only APP_LAUNCH receives the side string. The three dial cases build the same class with the
     * same params, so they differ only through what params carries.
     */
    private Actor getComplicationActor(Constants.Complication comp, ActorParams params, WatchFaceDescription face, String side) {
        ActorFactory ac = ActorFactory.getInstance();
        Actor actor = null;
        switch (comp) {
            case DATE:
                actor = ac.createActor(DateComplicationActor.class.getSimpleName(), params, face);
                break;
            case DIGITAL_TIME:
                actor = ac.createActor(DigitalTimeComplicationActor.class.getSimpleName(), params, face);
                break;
            case STEPS:
                actor = ac.createActor(StepsComplicationActor.class.getSimpleName(), params, face);
                break;
            case BATTERY:
                actor = ac.createActor(BatteryComplicationActor.class.getSimpleName(), params, face);
                break;
            case WEATHER:
                actor = ac.createActor(WeatherActor.class.getSimpleName(), params, face);
                break;
            case WORLD_TIME:
                actor = ac.createActor(WorldTimeComplicationActor.class.getSimpleName(), params, face);
                break;
            case HEART_ACTIVITY:
                actor = ac.createActor(HeartActivityComplicationActor.class.getSimpleName(), params, face);
                break;
            case CALORIES:
                actor = ac.createActor(CaloriesComplicationActor.class.getSimpleName(), params, face);
                break;
            case APP_LAUNCH:
                actor = new AppLaunchActor(params, face, side);
                break;
            case LEFT_DIAL:
                actor = ac.createActor(DialsComplicationActor.class.getSimpleName(), params, face);
                break;
            case CENTER_DIAL:
                actor = ac.createActor(DialsComplicationActor.class.getSimpleName(), params, face);
                break;
            case RIGHT_DIAL:
                actor = ac.createActor(DialsComplicationActor.class.getSimpleName(), params, face);
                break;
            case NONE:
            // NONE and any unlisted value give an empty placeholder actor that shares this
            // context.
            default:
                actor = new ComplicationActor(mContext);
                break;
        }
        return actor;
    }

    @Override
    public Actor createActor(ActorParams params, WatchFaceDescription face) {
        // params.args must be non-null. A missing or unrecognised location leaves comp at NONE,
        // and the result is an empty actor.
        String location = params.args.get("location");
        Constants.Complication comp = Constants.Complication.NONE;
        // A watch ignores the description's choices and always uses dial complications; only a
        // phone honours per-slot native choices.
        if (TransportHandler.getInstance(mContext).isWatch()) {
            Log.d("ComplicationActor", "createActor watch" + location);
            if ("left".equals(location)) {
                comp = Constants.Complication.LEFT_DIAL;
            } else if ("center".equals(location)) {
                comp = Constants.Complication.CENTER_DIAL;
            } else if ("right".equals(location)) {
                comp = Constants.Complication.RIGHT_DIAL;
            }
        } else {
            Log.d("ComplicationActor", "createActor phone" + location);
            if ("left".equals(location)) {
                comp = face.leftComplication;
            } else if ("center".equals(location)) {
                comp = face.centerComplication;
            } else if ("right".equals(location)) {
                comp = face.rightComplication;
            }
        }

        if (comp != Constants.Complication.NONE) {
            return getComplicationActor(comp, params, face, location);
        }

        // Reached for a NONE slot; the empty actor keeps the factory's context.
        return new ComplicationActor(mContext);
    }

    @Override
    public Actor createActor() {
        // Creating without params is unsupported because the slot and context come from
        // createActor(params, face).
        throw new IllegalStateException();
    }

    /**
     * Overwrites only the y coordinate, and only when the string is non-empty and the transform
     * has a position. Float.parseFloat throws on malformed text.
     */
    public static void adjustY(String yPos, ActorParams.Transform t) {
        if ((yPos != null) && (!yPos.isEmpty()) && (t != null) && (t.position != null)) {
            t.position[1] = Float.parseFloat(yPos);
        }
    }

    /**
     * True if any of the three slots holds weather.
     */
    public static boolean weatherSelected(WatchFaceDescription faceInfo) {
        boolean weatherSelected = false;
        weatherSelected |= (faceInfo.leftComplication == Constants.Complication.WEATHER);
        weatherSelected |= (faceInfo.centerComplication == Constants.Complication.WEATHER);
        weatherSelected |= (faceInfo.rightComplication == Constants.Complication.WEATHER);
        return weatherSelected;
    }

    /**
     * Moves native complications to the dial complications with matching provider ids,
     * unless a dial complication is already set.
     */
    public static void upgradeComplication(Context context, WatchFaceDescription desc) {
        // Runs only when no slot already holds its dial value. After the first upgrade all three
        // slots are dials, so later calls change nothing.
        Log.d("ComplicationActor", "upgradeComplication" + desc);
        if (desc.leftComplication != Constants.Complication.LEFT_DIAL
                && desc.rightComplication != Constants.Complication.RIGHT_DIAL
                && desc.centerComplication != Constants.Complication.CENTER_DIAL) {
            // Names and provider ids must be read from the native values before the slots are
            // overwritten below. Otherwise they would be looked up from the dial values instead.
            desc.left = NativeComplications.getNativeComplicationName(context, desc.leftComplication);
            desc.right = NativeComplications.getNativeComplicationName(context, desc.rightComplication);
            desc.center = NativeComplications.getNativeComplicationName(context, desc.centerComplication);
            desc.leftProviderId = getProviderIdForNativeComp(desc.leftComplication);
            desc.rightProviderId = getProviderIdForNativeComp(desc.rightComplication);
            desc.centerProviderId = getProviderIdForNativeComp(desc.centerComplication);
            desc.leftComplication = Constants.Complication.LEFT_DIAL;
            desc.centerComplication = Constants.Complication.CENTER_DIAL;
            desc.rightComplication = Constants.Complication.RIGHT_DIAL;
            Log.d("ComplicationActor", "upgradeComplication true" + desc);
        }
    }

    /**
     * Maps a native complication to its provider id, or -1 if it has none.
     */
    private static int getProviderIdForNativeComp(Constants.Complication nativeComp) {
        // Any value without an entry, including NONE and the dial values, gives -1.
        int providerId = -1;
        if (nativeComp == Constants.Complication.BATTERY) {
            providerId = 1;
        } else if (nativeComp == Constants.Complication.DATE) {
            providerId = 2;
        } else if (nativeComp == Constants.Complication.DIGITAL_TIME) {
            providerId = 3;
        } else if (nativeComp == Constants.Complication.WORLD_TIME) {
            providerId = 5;
        } else if (nativeComp == Constants.Complication.WEATHER) {
            providerId = 47;
        } else if (nativeComp == Constants.Complication.CALORIES) {
            providerId = 45;
        } else if (nativeComp == Constants.Complication.HEART_ACTIVITY) {
            providerId = 46;
        } else if (nativeComp == Constants.Complication.STEPS) {
            providerId = 44;
        }
        return providerId;
    }

    /**
     * Replaces every slot equal to match and returns true if at least one changed. The stored
     * preference set is overwritten to contain only this complication, and commit writes it
     * synchronously.
     */
    public static boolean disableOrReplaceComplication(Context context, Constants.Complication match, Constants.Complication replace, WatchFaceDescription desc) {
        boolean removed = false;
        if (desc.leftComplication == match) {
            desc.leftComplication = replace;
            removed = true;
        }
        if (desc.rightComplication == match) {
            desc.rightComplication = replace;
            removed = true;
        }
        if (desc.centerComplication == match) {
            desc.centerComplication = replace;
            removed = true;
        }
        if (removed) {
            String compName = NativeComplications.getNativeComplicationName(context, match);
            TouchTargetManager.getInstance(context).removePackage(compName);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            Set<String> disabledComplications = new HashSet<>();
            disabledComplications.add(match.toString());
            sharedPreferences.edit().putStringSet("disabled_complications", disabledComplications).commit();
        }
        return removed;
    }

    /**
     * Matches case-insensitively, unlike createActor. Null or unknown locations give 0; left,
     * center and right give 1, 2 and 3.
     */
    public static int compLocationToInt(String location) {
        if ("left".equalsIgnoreCase(location)) {
            return 1;
        } else if ("center".equalsIgnoreCase(location)) {
            return 2;
        } else if ("right".equalsIgnoreCase(location)) {
            return 3;
        }
        return 0;
    }
}
