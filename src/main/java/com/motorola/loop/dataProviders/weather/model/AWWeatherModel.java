package com.motorola.loop.dataProviders.weather.model;

import org.json.JSONObject;

/**
 * the weather model provide a way to parse, get and edit the information for the weather
 */
public class AWWeatherModel extends JsonBackedModel {

  public static enum Key {
    CURRENT_TEMP,
    WEATHER_TEXT,
    WEATHER_ICON,
    REALFEEL_TEMP,
    LOCATION,
    ARRAY_DAYS_WEATHER;
  }
  public AWWeatherModel() {}

  /**
   * Throws IllegalArgumentException when json_str is not a valid JSON object.
   */
  public AWWeatherModel(String json_str) {
    super(json_str);
  }

  /**
   * get the JSONObject representation
   * @return
   */
  public JSONObject obj() { return mObj; }

  /**
   * Valid when the location, current temperature, text and icon are all present; the day list is
   * optional.
   */
  @Override
  public boolean isValid() {
    return !mObj.isNull(Key.LOCATION.name()) && !mObj.isNull(Key.CURRENT_TEMP.name())
        && !mObj.isNull(Key.WEATHER_TEXT.name()) && !mObj.isNull(Key.WEATHER_ICON.name());
  }

  /**
   * @return a string version of the object
   */
  @Override
  public String toString() {
    // Returns an empty string if toString(2) throws. Otherwise the JSON is pretty-printed with a
    // two-space indent.
    String json = "";
    try {
      json = mObj.toString(2);
    } catch (Exception e) {
      // DO nothing
    }
    return json;
  }
}
