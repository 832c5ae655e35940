/*
 * Wraps a JSON object describing one day's forecast, whose fields are named by the Day_Key
 * constants. isValid requires every key except LINK to be present and non-null. obj exposes the
 * backing object, and toString pretty-prints it with two-space indentation, giving an empty string
 * if printing fails.
 */
package com.motorola.loop.dataProviders.weather.model;

import org.json.JSONObject;

public class DayWeatherModel extends JsonBackedModel {
    public DayWeatherModel() {
    }

    public DayWeatherModel(final String text) {
        super(text);
    }

    @Override
    public boolean isValid() {
        for (final Day_Key key : Day_Key.values()) {
            // LINK is the only optional field; isNull is true both for a missing key and for a
            // JSON null value.
            if (!key.name().equals(Day_Key.LINK.name())
                    && mObj.isNull(key.name())) {
                return false;
            }
        }
        return true;
    }

    public enum Day_Key {
        DATE,
        DAY,
        MONTH,
        HIGH_TEMP,
        LOW_TEMP,
        HIGH_TEMP_UNIT,
        LOW_TEMP_UNIT,
        DAY_ICON,
        DAY_PHRASE,
        NIGHT_ICON,
        NIGHT_PHRASE,
        LINK,
    }

    public JSONObject obj() {
        return mObj;
    }

    @Override
    public String toString() {
        String toReturn = "";
        try {
            toReturn = mObj.toString(2);
        } catch (final Exception e) {
            // ignore
        }
        return toReturn;
    }
}
