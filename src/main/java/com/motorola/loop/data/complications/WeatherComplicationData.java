/*
 * Carries weather as the JSON text of an AWWeatherModel, kept in the parent bundle under
 * "weather", and its fetch time under "timestamp". setWeather stores both and caches the model.
 * The getters rebuild the model when needed through getModel, then use Gson to map parts of its
 * JSON onto the nested Location, WeatherCondition and DayForecast classes, whose SerializedName
 * keys match the model's keys. A getter returns null when no weather text is stored or the section
 * it needs is missing.
 */
package com.motorola.loop.data.complications;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.motorola.loop.dataProviders.weather.model.AWWeatherModel;
import com.motorola.loop.utils.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Weather data sent via Complication
 * Format sent is based on AWWeatherModel from weather module
 * See {@link AWWeatherModel} for more info
 */

public class WeatherComplicationData extends ComplicationData {
    private static final String TAG = WeatherComplicationData.class.getSimpleName();

    /**
     * Parsed model cache, not stored in the bundle. After parceling only the JSON text remains,
     * and getModel parses it again on first use.
     */
    private AWWeatherModel mModel;

    public WeatherComplicationData() {
        super(Type.WEATHER);
    }

    /**
     * Stores the model as JSON text with the time it was fetched; the cached model is replaced.
     */
    public void setWeather(AWWeatherModel model, long timeStamp) {
        mModel = model;
        // model must not be null. The string is overwritten together with the cache, so the bundle
        // and mModel always describe the same weather.
        getBundle().putString("weather", model.obj().toString());
        getBundle().putLong("timestamp", timeStamp);
    }

    @Deprecated
    public Integer getCurrentTemperature() {
        AWWeatherModel weather = getModel();
        // optInt returns 0 when the key is missing or not numeric, so a model without a current
        // temperature gives 0; the result is null only when there is no model.
        return (weather == null) ? null :
                weather.obj().optInt(AWWeatherModel.Key.CURRENT_TEMP.name());
    }

    @Deprecated
    public Integer getWeatherIconId() {
        AWWeatherModel weather = getModel();
        // As with the temperature, a missing icon key gives 0 and only a missing model gives null.
        return (weather == null) ? null :
                weather.obj().optInt(AWWeatherModel.Key.WEATHER_ICON.name());
    }

    public Location getLocation() {
        AWWeatherModel weather = getModel();
        if (weather == null) {
            return null;
        }

        JSONObject locationObj = weather.obj().optJSONObject(AWWeatherModel.Key.LOCATION.name());
        if (locationObj == null) {
            return null;
        }

        // The org.json object is turned into text and reparsed by Gson, which maps keys such as
        // TEXT_CITY onto fields and ignores keys that have no field.
        return new Gson().fromJson(
                new JsonParser().parse(locationObj.toString()).getAsJsonObject(), Location.class);
    }

    public WeatherCondition getCurrentWeatherCondition() {
        AWWeatherModel weather = getModel();
        // The whole model is mapped, but WeatherCondition declares only timeStamp, which the next
        // step sets from the bundle.
        WeatherCondition condition = (weather == null) ? null : new Gson().fromJson(
                new JsonParser().parse(weather.obj().toString()).getAsJsonObject(),
                WeatherCondition.class);

        if (condition != null) {
            long timeStamp = getBundle().getLong("timestamp", -1);
            // -1 is the default when no timestamp is stored and is turned into null, so a stored
            // timestamp of exactly -1 also reads back as null.
            condition.timeStamp = (timeStamp == -1) ? null : timeStamp;
        }

        return condition;
    }

    public List<DayForecast> getDayForecasts() {
        AWWeatherModel weather = getModel();
        if (weather == null) {
            return null;
        }

        JSONArray dayArray = weather.obj().optJSONArray(AWWeatherModel.Key.ARRAY_DAYS_WEATHER.name());
        if (dayArray == null) {
            return null;
        }

        try {
            // The anonymous TypeToken subclass keeps the full List<DayForecast> type, which Gson
            // needs to build DayForecast elements.
            java.lang.reflect.Type listType = new TypeToken<List<DayForecast>>() {
            }.getType();
            return new Gson().fromJson(
                    new JsonParser().parse(dayArray.toString()).getAsJsonArray(), listType);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Exception while parsing DayForecasts");
            return null;
        }
    }

    private AWWeatherModel getModel() {
        // Returns the cached model if there is one; otherwise parses the bundle string once and
        // caches it. With no string it stays null, and each later call checks again.
        if (mModel != null) {
            return mModel;
        }

        String weatherString = getBundle().getString("weather");
        if (weatherString != null) {
            mModel = new AWWeatherModel(weatherString);
        }

        return mModel;
    }

    public static final class WeatherCondition {
        /**
         * Boxed so that a missing timestamp can be null.
         */
        public Long timeStamp;
    }

    public static final class Location {
        @SerializedName("TEXT_CITY")
        public String cityName;

        @SerializedName("TEXT_STATE")
        public String stateName;

        @SerializedName("TEXT_STATE_ID")
        public String stateId;

        @SerializedName("TEXT_COUNTRY_ID")
        public String countryId;

        @SerializedName("TEXT_COUNTRY")
        public String countryName;

        @Override
        public String toString() {
            // For example Location{cityName='Paris', stateName='null', ...}; null fields print as
            // the text null inside the quotes.
            final StringBuilder sb = new StringBuilder("Location{");
            sb.append("cityName='").append(cityName).append('\'');
            sb.append(", stateName='").append(stateName).append('\'');
            sb.append(", stateId='").append(stateId).append('\'');
            sb.append(", countryId='").append(countryId).append('\'');
            sb.append(", countryName='").append(countryName).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    public static final class DayForecast {
        /**
         * Numeric fields are boxed, so keys missing from the JSON stay null rather than 0.
         */
        @SerializedName("DATE")
        public Integer dateValue;

        @SerializedName("DAY")
        public String dayName;

        @SerializedName("MONTH")
        public String monthName;

        @SerializedName("HIGH_TEMP")
        public Integer highTemp;

        @SerializedName("LOW_TEMP")
        public Integer lowTemp;

        @SerializedName("HIGH_TEMP_UNIT")
        public String highTempUnit;

        @SerializedName("LOW_TEMP_UNIT")
        public String lowTempUnit;

        @SerializedName("DAY_ICON")
        public Integer dayIcon;

        @SerializedName("NIGHT_ICON")
        public Integer nightIcon;

        @SerializedName("DAY_PHRASE")
        public String dayPhrase;

        @SerializedName("NIGHT_PHRASE")
        public String nightPhrase;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("DayForecast{");
            sb.append("dateValue=").append(dateValue);
            sb.append(", dayName='").append(dayName).append('\'');
            sb.append(", monthName='").append(monthName).append('\'');
            sb.append(", highTemp=").append(highTemp);
            sb.append(", lowTemp=").append(lowTemp);
            sb.append(", highTempUnit='").append(highTempUnit).append('\'');
            sb.append(", lowTempUnit='").append(lowTempUnit).append('\'');
            sb.append(", dayIcon=").append(dayIcon);
            sb.append(", nightIcon=").append(nightIcon);
            sb.append(", dayPhrase='").append(dayPhrase).append('\'');
            sb.append(", nightPhrase='").append(nightPhrase).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
