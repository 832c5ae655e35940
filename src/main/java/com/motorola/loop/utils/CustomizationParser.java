/*
 * Chooses the watch-face activity to launch and seeds that face's initial settings from a
 * personalization JSON file on the device. parseConfigJSON starts from defaults that depend on
 * whether GMS is available. It then reads personalization.dp from the text readConfigJSON returns
 * and maps legacy face names to current ones. Theme, accent colors and activity are taken from the
 * file only when the name is a key of Resources.activityMap. Finally, if no settings are stored
 * under the face name, it builds a WatchFaceDescription for that face and saves it as XML.
 */
package com.motorola.loop.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.loop.Constants;
import com.motorola.loop.Dials3Activity;
import com.motorola.loop.WatchFaceActivity;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.transport.TransportHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;

public class CustomizationParser {
    private static final String TAG = "CustomizationParser";

    private static final String DIALS = "dials";
    private static final String ROTATE = "rotate";
    private static final String CHRONO = "chrono";
    private static final String RETROGRADE = "retrograde";
    private static final String RETRO = "retro";
    private static final String REVOLVE = "revolve";
    private static final String PERSONALIZATION_FILE = "/customize/personalization.json";
    private static final String DALI_PERSONALIZATION_FILE = "/oem/personalization.json";

    private static final String PERSONALIZATION = "personalization";
    private static final String DP = "dp";
    private static final String WATCHFACE_DESCRIPTION = "watchface_description";
    private static final String WATCHFACE_THEME = "watchface_theme";
    private static final String ACCENT_COLOR_1 = "watchface_accent_color_1";
    private static final String ACCENT_COLOR_2 = "watchface_accent_color_2";

    public static String readConfigJSON() {
        StringBuffer sb = new StringBuffer();
        try {
            // The OEM path is preferred; the customize path is tried only when the OEM file does
            // not exist.
            File personalization = new File(DALI_PERSONALIZATION_FILE);
            if (!personalization.exists()) {
                personalization = new File(PERSONALIZATION_FILE);
            }
            // Lines are joined without separators, which JSON tolerates. On any exception,
            // whatever was read so far is returned, possibly "".
            try (BufferedReader br = new BufferedReader(new FileReader(personalization))) {
                String line;
                while((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    public static String parseConfigJSON(Context context) {
        String name = "minimal";
        String theme = "dark";

        // Accent colors are plain RGB integers, the same form the hex strings below parse to.
        int accent1 = 0xcc0000;
        int accent2 = 0xcc0000;

        String result = WatchFaceActivity.class.getName();
        // Without GMS the defaults switch to Dials3Activity and dials3, with accent1 set to 1.
        if (!TransportHandler.getInstance(context).isGmsAvailable(context)) {
            result = Dials3Activity.class.getName();
            name = "dials3";
            accent1 = 1;
            accent2 = 0xf4b903;
        }

        try {
            String jsonCollection = CustomizationParser.readConfigJSON();
            // An empty or malformed file throws here, and every default above survives. A later
            // failure, such as a missing theme or a non-hex color, keeps the name already read but
            // leaves result at its default.
            JSONObject jsonObject = new JSONObject(jsonCollection);
            JSONObject obj = jsonObject.getJSONObject(PERSONALIZATION);
            obj = obj.getJSONObject(DP);
            // Lowercasing makes the face-name match and the legacy mapping case-insensitive.
            name = obj.getString(WATCHFACE_DESCRIPTION).toLowerCase();

            // Map legacy watchface names to the current ones
            if (DIALS.equals(name)) {
                name = CHRONO;
            } else if (ROTATE.equals(name)) {
                name = REVOLVE;
            } else if (RETROGRADE.equals(name)) {
                name = RETRO;
            }

            // A name missing from the map keeps the default activity, theme and colors. It is
            // still used as the key for the stored settings below.
            String tmpResult = Resources.activityMap.get(name);
            if (tmpResult != null) {
                theme = obj.getString(WATCHFACE_THEME);

                String accentColor1 = obj.getString(ACCENT_COLOR_1).trim();
                String accentColor2 = obj.getString(ACCENT_COLOR_2).trim();

                // Base-16 parsing accepts digits only, with no "#" or "0x" prefix. For example,
                // "cc0000" gives 13369344.
                accent1 = Integer.parseInt(accentColor1, 16);
                accent2 = Integer.parseInt(accentColor2, 16);

                // result changes only after both colors parse, so it never points to a face with
                // half-read colors.
                result = tmpResult;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Store initial xml settings if none are stored for this watchface yet
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Settings are keyed by face name. An empty string means nothing has been stored for this
        // face yet.
        String xmlSettings = prefs.getString(name, "");
        if (xmlSettings.isEmpty()) {
            WatchFaceDescription descr;
            if (name.equals("minimal2")) {
                descr = new WatchFaceDescription(
                    name, "1.0", theme,
                    Constants.Complication.STEPS,
                    Constants.Complication.NONE,
                    Constants.Complication.NONE,
                    null, null, null,
                    accent1, accent2,
                    null, Constants.Date.HIDE,
                    false);

            }
            else if (name.equals("dials3") || name.equals("dials4")) {
                descr = new WatchFaceDescription(
                    name, "1.0", theme,
                    Constants.Complication.DATE,
                    Constants.Complication.STEPS,
                    Constants.Complication.WEATHER,
                    null, null, null,
                    accent1, accent2,
                    null, Constants.Date.HIDE,
                    false);

            }
            else if (name.equals("sport")) {
                // For sport, an accent1 of exactly 1 sets the dial-up flag. That value comes
                // either from the non-GMS default or from a file color of "1".
                boolean dialUp = accent1 == 1;
                descr = new WatchFaceDescription(
                    "sport", "1.0", "dark",
                    null, null, null,
                    0, 0,
                    null,
                    Constants.Date.HIDE, false,
                    false, dialUp);

            } else {
                // Every other name gets the generic description with the fixed "SF", "LON" and
                // "TYO" values and an undefined date setting.
                descr = new WatchFaceDescription(
                    name, "1.0",  theme,
                    "SF", "LON", "TYO",
                    accent1, accent2, null,
                    Constants.Date.UNDEFINED);
            }
            String desc = WatchFaceDescription.createWatchfaceDescriptionXML(descr, null);
            // The XML is saved under the face name, so later calls find it and skip this block.
            WatchFaceDescription.saveWatchFaceDescription(context, name, desc);
        }

        return result;
    }
}
