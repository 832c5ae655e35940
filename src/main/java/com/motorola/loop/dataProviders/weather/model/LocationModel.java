/*
 * Wraps a JSON object describing a place, whose fields are named by the Location_Key constants.
 * isValid requires all seven keys to be present and non-null. obj exposes the backing object, and
 * toString pretty-prints it with two-space indentation or returns an empty string on failure.
 */
package com.motorola.loop.dataProviders.weather.model;

import org.json.JSONObject;

public class LocationModel extends JsonBackedModel {
    public LocationModel() {
    }

    public LocationModel(final String text) {
        super(text);
    }

    @Override
    public boolean isValid() {
        for (final Location_Key key : Location_Key.values()) {
            if (mObj.isNull(key.name())) {
                return false;
            }
        }
        return true;
    }

    public enum Location_Key {
        TEXT_CITY,
        TEXT_STATE,
        TEXT_STATE_ID,
        TEXT_LOCATION_CODE,
        TEXT_POSTAL_CODE,
        TEXT_COUNTRY,
        TEXT_COUNTRY_ID,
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
