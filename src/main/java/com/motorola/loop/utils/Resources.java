/*
 * Holds static lookups of resource ids used across the app: fixed string, array and drawable ids,
 * face-name conversions and icon tables. A face is known by a short lower-case key such as
 * "minimal" or "dials3". getWatchFaceNameFromIntentName turns a "com.motorola.loop.CONFIG_..."
 * action into that key. getWatchFaceStringResIdFromText turns the key into its header string, and
 * activityMap with getWatchFaceClassFromName turns it into the face's class. All three cover the
 * same sixteen keys, so a new face needs an entry in each. getWatchSkuImageFromMotoMakerJson picks
 * a product picture from a JSON description, with one default image for anything it can't read.
 */
package com.motorola.loop.utils;

import android.content.Context;

import com.motorola.loop.BlossomsActivity;
import com.motorola.loop.ChronoActivity;
import com.motorola.loop.ClassicActivity;
import com.motorola.loop.CustomActivity;
import com.motorola.loop.Dials2Activity;
import com.motorola.loop.Dials3Activity;
import com.motorola.loop.Dials4Activity;
import com.motorola.loop.DigitalActivity;
import com.motorola.loop.Minimal2Activity;
import com.motorola.loop.Minimal3Activity;
import com.motorola.loop.PascualActivity;
import com.motorola.loop.R;
import com.motorola.loop.RetroActivity;
import com.motorola.loop.RevolveActivity;
import com.motorola.loop.RomanActivity;
import com.motorola.loop.SportActivity;
import com.motorola.loop.WatchFaceActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares its simple name with android.content.res.Resources, so code that imports this class and
 * also needs the platform one must write one of them in full.
 */
public class Resources {

    public static int CityNamesArrayResourceId = R.array.city_names;
    public static int CityStringsArrayResourceId = R.array.city_names;
    public static int CityDrawableArrayResourceId = R.array.city_drawables;
    public static int Dials2CityDrawableArrayResourceId = R.array.dials2_city_drawables;
    public static int TimeZoneNamesArrayResourceId = R.array.timezone_names;

    public static String TextureCreatedProgrammatically = "TextureCreatedProgrammatically";

    /**
     * Plain resource ids. Each must be resolved through a Context to give the actual text or
     * drawable.
     */
    public static int watch_face_updated_title = R.string.watch_face_updated_title;
    public static int watch_face_updated_message = R.string.watch_face_updated_message;
    public static int dont_show_notif = R.string.dont_show_notif;
    public static int percent = R.string.percent;
    public static int minute_abbr = R.string.minute_abbr;
    public static int minute_short_abbr = R.string.minute_short_abbr;
    public static int calories_abbr = R.string.calories_abbr;
    public static int miles_abbr = R.string.miles_abbr;
    public static int start = R.string.sport_start;
    public static int done = R.string.activity_goal_done;
    public static int weather_loading = R.string.weather_loading;
    public static int weather_refreshing = R.string.weather_refreshing;
    public static int weather_updated = R.string.weather_updated;
    public static int weather_network = R.string.weather_network;
    public static int weather_location = R.string.weather_location;
    public static int world_time_12hr_time_format = R.string.world_time_12hr_time_format;
    public static int world_time_24hr_time_format = R.string.world_time_24hr_time_format;
    public static int world_time_date_format = R.string.world_time_date_format;

    /**
     * Third-party apps come in matching groups of five: each app has a dial icon, a menu icon and
     * a name string.
     */
    public static int CALENDAR_PERMISSIONS_ICON = R.drawable.ic_calendar_permission;
    public static int APP_DIAL_ICON_SHAZAM = R.drawable.ic_app_shazam;
    public static int APP_DIAL_ICON_IFTTT = R.drawable.ic_app_ifttt;
    public static int APP_DIAL_ICON_FORD = R.drawable.ic_app_ford;
    public static int APP_DIAL_ICON_KEVO = R.drawable.ic_app_kevo;
    public static int APP_DIAL_ICON_TODOIST = R.drawable.ic_app_todoist;
    public static int APP_MENU_ICON_SHAZAM = R.drawable.ic_menu_app_shazam;
    public static int APP_MENU_ICON_IFTTT = R.drawable.ic_menu_app_ifttt;
    public static int APP_MENU_ICON_FORD = R.drawable.ic_menu_app_ford;
    public static int APP_MENU_ICON_KEVO = R.drawable.ic_menu_app_kevo;
    public static int APP_MENU_ICON_TODOIST = R.drawable.ic_menu_app_todoist;
    public static int APP_NAME_SHAZAM = R.string.third_party_app_shazam;
    public static int APP_NAME_IFTTT = R.string.third_party_app_ifttt;
    public static int APP_NAME_FORD = R.string.third_party_app_ford;
    public static int APP_NAME_KEVO = R.string.third_party_app_kevo;
    public static int APP_NAME_TODOIST = R.string.third_party_app_todoist;

    /**
     * Returns 0, which is never a valid resource id, for any unknown key, so callers must test the
     * result before using it. A null key throws NullPointerException because equals is called on
     * it. Keys don't follow the string names one for one: "chrono" gives header_face_world_clock
     * and "dials4" gives header_face_dials2.
     */
    public static int getWatchFaceStringResIdFromText(String watchFaceText) {
        int stringId;

        if (watchFaceText.equals("minimal")) {
            stringId = R.string.header_face_minimal;
        } else if (watchFaceText.equals("chrono")) {
            stringId = R.string.header_face_world_clock;
        } else if (watchFaceText.equals("classic")) {
            stringId = R.string.header_face_classic;
        } else if (watchFaceText.equals("revolve")) {
            stringId = R.string.header_face_revolve;
        } else if (watchFaceText.equals("digital")) {
            stringId = R.string.header_face_digital;
        } else if (watchFaceText.equals("retro")) {
            stringId = R.string.header_face_retro;
        } else if (watchFaceText.equals("pascual")) {
            stringId = R.string.header_face_pascual;
        } else if (watchFaceText.equals("roman")) {
            stringId = R.string.header_face_roman;
        } else if (watchFaceText.equals("dials2")) {
            stringId = R.string.header_face_world_clock2;
        } else if (watchFaceText.equals("blossoms")) {
            stringId = R.string.header_face_blossoms;
        } else if (watchFaceText.equals("custom")) {
            stringId = R.string.header_face_custom;
        } else if (watchFaceText.equals("dials3")) {
            stringId = R.string.header_face_dials;
        } else if (watchFaceText.equals("dials4")) {
            stringId = R.string.header_face_dials2;
        } else if (watchFaceText.equals("minimal2")) {
            stringId = R.string.header_face_minimal2;
        } else if (watchFaceText.equals("minimal3")) {
            stringId = R.string.header_face_minimal3;
        } else if (watchFaceText.equals("sport")) {
            stringId = R.string.header_face_sport;
        } else {
            stringId = 0;
        }
        return stringId;
    }

    /**
     * Expects {"personalization": {"dp": {...}}} with the string fields watchface_description and
     * watchface_accent_color_1. Both are read before any test, so a missing accent key gives the
     * default image even for "minimal".
     */
    public static int getWatchSkuImageFromMotoMakerJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json).getJSONObject("personalization");
            JSONObject dp = jsonObject.getJSONObject("dp");
            String watchface = dp.getString("watchface_description");
            String accent_color_1 = dp.getString("watchface_accent_color_1");

            // The face is matched ignoring case, but the accent must match exactly. "dials2" with
            // accent "1" or "4" picks its own image; any other accent falls through to the final
            // default.
            if (watchface.equalsIgnoreCase("minimal"))
                return R.drawable.moto360_dark_black;
            else if (watchface.equalsIgnoreCase("dials"))
                return R.drawable.moto360_dark_dark;
            else if (watchface.equalsIgnoreCase("dials2")) {
                if (accent_color_1.equals("1"))
                    return R.drawable.moto360_slim_gold_gold;
                else if (accent_color_1.equals("4"))
                    return R.drawable.moto360_slim_light_light;
            }
        } catch (JSONException ex) {
            // A parse error or missing key yields the same image as an unmatched face.
            return R.drawable.moto360_dark_black;
        }
        return R.drawable.moto360_dark_black;
    }

    /**
     * Face name to the class name of the watch face service showing it; "minimal" is the base
     * WatchFaceActivity.
     */
    public static final Map<String, String> activityMap = new HashMap<String, String>();

    static {
        // Class.getName gives the binary class name, which is the form Class.forName expects in
        // getWatchFaceClassFromName.
        activityMap.put("minimal", WatchFaceActivity.class.getName());
        activityMap.put("blossoms", BlossomsActivity.class.getName());
        activityMap.put("chrono", ChronoActivity.class.getName());
        activityMap.put("classic", ClassicActivity.class.getName());
        activityMap.put("custom", CustomActivity.class.getName());
        activityMap.put("dials2", Dials2Activity.class.getName());
        activityMap.put("dials3", Dials3Activity.class.getName());
        activityMap.put("dials4", Dials4Activity.class.getName());
        activityMap.put("digital", DigitalActivity.class.getName());
        activityMap.put("minimal2", Minimal2Activity.class.getName());
        activityMap.put("minimal3", Minimal3Activity.class.getName());
        activityMap.put("pascual", PascualActivity.class.getName());
        activityMap.put("retro", RetroActivity.class.getName());
        activityMap.put("revolve", RevolveActivity.class.getName());
        activityMap.put("roman", RomanActivity.class.getName());
        activityMap.put("sport", SportActivity.class.getName());
    }

    /**
     * The watch face service class of a face; an unknown name gives the base WatchFaceActivity.
     */
    @SuppressWarnings("rawtypes")
    public static Class getWatchFaceClassFromName(String name) {
        // HashMap allows a lookup with a null key, so a null name also ends in the base class
        // rather than an exception.
        String className = activityMap.get(name);
        if (className == null) {
            return WatchFaceActivity.class;
        }
        try {
            // Class.forName loads and initializes the named class using this class's loader.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return WatchFaceActivity.class;
        }
    }

    /**
     * The face set up by a "com.motorola.loop.CONFIG_<FACE>" customize action.
     */
    public static String getWatchFaceStringFromCustomizeAction(String action) {
        // A null action or any action outside the sixteen known ones gives null. For example,
        // "com.motorola.loop.CONFIG_DIALS3" gives "dials3".
        return action == null ? null : getWatchFaceNameFromIntentName(action);
    }

    public static int companion_app = R.string.companion_app;

    /** Colour swatches of the dock ring colours, in DockModeUtils.ringColors order. */
    public static int DOCK_COLOR_RES_BLUE = R.drawable.dock_color_blue;
    public static int DOCK_COLOR_RES_RED = R.drawable.dock_color_red;
    public static int DOCK_COLOR_RES_GREEN = R.drawable.dock_color_green;
    public static int DOCK_COLOR_RES_PINK = R.drawable.dock_color_pink;
    public static int DOCK_COLOR_RES_YELLOW = R.drawable.dock_color_yellow;
    public static int watch_face_small_icon = R.drawable.watch_face_small_icon;
    public static int bg_texture_connect = R.drawable.bg_texture_connect;
    public static int ic_full_cancel = R.drawable.ic_full_cancel;
    public static int custom_watch_face_title = R.string.custom_watch_face_title;
    public static int custom_watch_face_message = R.string.custom_watch_face_message;

    /** Product picture for the setup screens. */
    public static int getWatchProductImage(Context context) {
        // The context is not read. The result is the same drawable that
        // getWatchSkuImageFromMotoMakerJson falls back to.
        return R.drawable.moto360_dark_black;
    }

    public static int getIntroSlide() {
        return R.drawable.setup_intro_slide;
    }

    public static int getExitSlide() {
        return R.drawable.setup_exit_slide;
    }

    public static int[] loadRetailDemoSlides() {
        // A new two-element array is built on each call, so a caller that changes it affects no
        // other caller.
        return new int[] {R.drawable.retail_demo_slide_1, R.drawable.retail_demo_slide_2};
    }

    /**
     * Matching is exact and case-sensitive, and unknown actions return null. A null name throws
     * NullPointerException, which is why getWatchFaceStringFromCustomizeAction checks for null
     * first.
     */
    public static String getWatchFaceNameFromIntentName(String intentName) {
        String watchFaceName;

        if (intentName.equals("com.motorola.loop.CONFIG_MINIMAL")) {
            watchFaceName = "minimal";
        } else if (intentName.equals("com.motorola.loop.CONFIG_DIALS2")) {
            watchFaceName = "dials2";
        } else if (intentName.equals("com.motorola.loop.CONFIG_CHRONO")) {
            watchFaceName = "chrono";
        } else if (intentName.equals("com.motorola.loop.CONFIG_ROMAN")) {
            watchFaceName = "roman";
        } else if (intentName.equals("com.motorola.loop.CONFIG_CLASSIC")) {
            watchFaceName = "classic";
        } else if (intentName.equals("com.motorola.loop.CONFIG_BLOSSOMS")) {
            watchFaceName = "blossoms";
        } else if (intentName.equals("com.motorola.loop.CONFIG_REVOLVE")) {
            watchFaceName = "revolve";
        } else if (intentName.equals("com.motorola.loop.CONFIG_DIGITAL")) {
            watchFaceName = "digital";
        } else if (intentName.equals("com.motorola.loop.CONFIG_RETRO")) {
            watchFaceName = "retro";
        } else if (intentName.equals("com.motorola.loop.CONFIG_PASCUAL")) {
            watchFaceName = "pascual";
        } else if (intentName.equals("com.motorola.loop.CONFIG_CUSTOM")) {
            watchFaceName = "custom";
        } else if (intentName.equals("com.motorola.loop.CONFIG_DIALS3")) {
            watchFaceName = "dials3";
        } else if (intentName.equals("com.motorola.loop.CONFIG_DIALS4")) {
            watchFaceName = "dials4";
        } else if (intentName.equals("com.motorola.loop.CONFIG_MINIMAL2")) {
            watchFaceName = "minimal2";
        } else if (intentName.equals("com.motorola.loop.CONFIG_MINIMAL3")) {
            watchFaceName = "minimal3";
        } else if (intentName.equals("com.motorola.loop.CONFIG_SPORT")) {
            watchFaceName = "sport";
        } else {
            watchFaceName = null;
        }
        return watchFaceName;
    }

    /**
     * Drawable for each weather condition code, indexed by condition.
     */
    public static int[] WEATHER_ICON_ARRAY = {
            R.drawable.ic_weather_partly_cloudy,
            R.drawable.ic_weather_sunny,
            R.drawable.ic_weather_sunny,
            R.drawable.ic_weather_partly_sunny,
            R.drawable.ic_weather_partly_sunny,
            R.drawable.ic_weather_partly_sunny,
            R.drawable.ic_weather_cloudy,
            R.drawable.ic_weather_cloudy,
            R.drawable.ic_weather_cloudy,
            R.drawable.ic_weather_sunny,
            R.drawable.ic_weather_sunny,
            R.drawable.ic_weather_fog,
            R.drawable.ic_weather_rain,
            R.drawable.ic_weather_partly_sunny_with_rain,
            R.drawable.ic_weather_partly_sunny_with_rain,
            R.drawable.ic_weather_thunderstorms,
            R.drawable.ic_weather_partly_sunny_thunderstorms,
            R.drawable.ic_weather_partly_sunny_thunderstorms,
            R.drawable.ic_weather_rain,
            R.drawable.ic_weather_flurries,
            R.drawable.ic_weather_flurries,
            R.drawable.ic_weather_flurries,
            R.drawable.ic_weather_snow,
            R.drawable.ic_weather_snow,
            R.drawable.ic_weather_snow_rain_mix,
            R.drawable.ic_weather_snow_rain_mix,
            R.drawable.ic_weather_snow_rain_mix,
            R.drawable.ic_weather_sunny,
            R.drawable.ic_weather_sunny,
            R.drawable.ic_weather_snow_rain_mix,
            R.drawable.ic_weather_sunny,
            R.drawable.ic_weather_sunny,
            R.drawable.ic_weather_windy,
            R.drawable.ic_weather_clear_night,
            R.drawable.ic_weather_clear_night,
            R.drawable.ic_weather_cloudy_night,
            R.drawable.ic_weather_cloudy_night,
            R.drawable.ic_weather_cloudy_night,
            R.drawable.ic_weather_cloudy_night,
            R.drawable.ic_weather_mostly_cloudy_night_showers,
            R.drawable.ic_weather_mostly_cloudy_night_showers,
            R.drawable.ic_weather_thunderstorms_night,
            R.drawable.ic_weather_thunderstorms,
            R.drawable.ic_weather_flurries,
            R.drawable.ic_weather_snow
    };

    // 0 - error
    // 1 - location
    public static int[] WEATHER_ERROR = {
            R.drawable.ic_weather_error,
            R.drawable.ic_weather_error_location
    };

}
