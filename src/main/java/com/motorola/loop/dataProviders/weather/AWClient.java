/*
 * Queries a weather web service through Weather.processGetRequest and copies selected fields of
 * its JSON replies into the JSON object behind an AWWeatherModel. getAwWeatherFromLocation first
 * resolves a geoposition to a location key with getLocationFromGeocode, which also stores the
 * location details in the model. getAwWeather then adds current conditions and, when a day range
 * is given, a daily forecast array, and returns null if the finished model is not valid. Request
 * methods log and swallow their exceptions, so failures appear as null, empty or partly filled
 * results; only an unsupported day value is thrown to the caller.
 */
package com.motorola.loop.dataProviders.weather;

import com.motorola.loop.dataProviders.weather.model.AWWeatherModel;
import com.motorola.loop.dataProviders.weather.model.DayWeatherModel;
import com.motorola.loop.dataProviders.weather.model.LocationModel;
import com.motorola.loop.utils.Log;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWClient {

    /**
     * Passes no day range, so only the location and current conditions are fetched.
     */
    public AWWeatherModel getAwWeatherFromLocation(String latloangeocode) {
        return getAwWeatherFromLocation(latloangeocode, null);
    }

    public AWWeatherModel getAwWeatherFromLocation(String latloangeocode, String day) {
        AWWeatherModel weather = new AWWeatherModel();
        String location = "";
        String Error = "ERROR:  ";
        try {
            // Filling the model's LOCATION entry happens as a side effect here, which is why the
            // same model is handed on to getAwWeather.
            location = getLocationFromGeocode(latloangeocode, weather.obj());

            // Both an empty key (empty reply) and null (location failed validation) end here,
            // before any weather request is made.
            if (location == null || location.isEmpty()) {
                return null;
            }

        } catch (NullPointerException ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        } catch (Exception ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        }

        // This call sits outside the try, so an IllegalArgumentException from getAwWeather reaches
        // the caller.
        return getAwWeather(location, weather, day);
    }

    public AWWeatherModel getAwWeather(String location, AWWeatherModel weather, String day) {
        String Error = "ERROR:  ";
        // The value is appended to the forecast URL as a path segment, so only these two strings
        // are accepted, and null skips the forecast. The check is outside the try, so its
        // exception is not swallowed.
        if (day != null && !day.equals("1day/") && !day.equals("5day/")) {
            throw new IllegalArgumentException("Not a valid argument. days: " + day);
        }
        // A fresh model made here has no LOCATION entry, since only getLocationFromGeocode adds
        // one.
        if (weather == null) {
            weather = new AWWeatherModel();
        }
        try {
            getCurrentWeather(location, weather.obj());
            // The boolean from addDayWeather is ignored; isValid below decides the outcome.
            if (day != null) {
                addDayWeather(location, day, weather.obj());
            }

            // An invalid model comes back as null, so callers cannot tell a failed request from
            // incomplete data.
            if (!weather.isValid()) {
                weather = null;
            }
        } catch (NullPointerException ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        } catch (Exception ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        }

        return weather;
    }

    /**
     * Sends the same geoposition request as getLocationFromGeocode but returns only
     * "city,stateId"; for example, "Boston" and "MA" give "Boston,MA". It returns "" for an empty
     * reply, and null when either part is empty or an exception is caught.
     */
    public String getCity(String latloangeocode) {
        String cityName = null;
        String Error = "ERROR:  ";

        try {
            String url = Weather.GEO_POSITION_URL + latloangeocode
                    + "&apikey=YOUR_ACCUWEATHER_API_KEY"
                    + "&language=" + Locale.getDefault().getLanguage();
            String locationResponse = Weather.processGetRequest(url);
            if (locationResponse == null || locationResponse.isEmpty()) {
                return "";
            }
            JSONObject locationObject = new JSONObject(locationResponse);
            String city = locationObject.getString("LocalizedName");
            // getString throws when the key is absent, so this fallback covers only an empty
            // LocalizedName.
            if (city == null || city.isEmpty()) {
                city =locationObject.getString("EnglishName");
            }

            // optJSONObject returns null when AdministrativeArea is missing, so getString then
            // throws a NullPointerException, which is caught below, and null is returned.
            String state = locationObject.optJSONObject("AdministrativeArea").getString("ID");

            if (city == null || city.isEmpty() || state == null || state.isEmpty()) {
                return cityName;
            }
            cityName = city + "," + state;
        } catch (UnsupportedEncodingException ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        } catch (JSONException ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        } catch (NullPointerException ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        } catch (Exception ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        }

        return cityName;
    }

    /**
     * Resolves the geoposition to the service's location key and stores the parsed location under
     * LOCATION in the given JSON when the LocationModel is valid. Returns "" for an empty reply,
     * null for an invalid location, and otherwise the key.
     */
    public String getLocationFromGeocode(String latloangeocode, JSONObject weather) {
        String locationCode = "";
        String Error = "ERROR:  ";
        try {
            String url = Weather.GEO_POSITION_URL + latloangeocode
                    + "&apikey=YOUR_ACCUWEATHER_API_KEY"
                    + "&language=" + Locale.getDefault().getLanguage();
            String locationResponse = Weather.processGetRequest(url);
            if (locationResponse == null || locationResponse.isEmpty()) {
                return locationCode;
            }
            JSONObject locationObject = new JSONObject(locationResponse);
            // The key is read first, so a parse failure further down is caught and this key is
            // still returned, without a LOCATION entry.
            locationCode = locationObject.getString("Key");
            String postalCode = locationObject.getString("PrimaryPostalCode");

            String city = locationObject.getString("LocalizedName");
            if (city == null || city.isEmpty()) {
                city =locationObject.getString("EnglishName");
            }

            String stateId = locationObject.optJSONObject("AdministrativeArea").getString("ID");
            String state = locationObject.optJSONObject("AdministrativeArea").getString("LocalizedName");

            String countryId = locationObject.optJSONObject("Country").getString("ID");
            String country = locationObject.optJSONObject("Country").getString("LocalizedName");


            LocationModel location = new LocationModel();
            JSONObject locationJson = location.obj();
            locationJson.put(LocationModel.Location_Key.TEXT_CITY.name(), city);
            locationJson.put(LocationModel.Location_Key.TEXT_LOCATION_CODE.name(), locationCode);
            locationJson.put(LocationModel.Location_Key.TEXT_STATE_ID.name(), stateId);
            locationJson.put(LocationModel.Location_Key.TEXT_STATE.name(), state);
            locationJson.put(LocationModel.Location_Key.TEXT_COUNTRY_ID.name(), countryId);
            locationJson.put(LocationModel.Location_Key.TEXT_COUNTRY.name(), country);
            locationJson.put(LocationModel.Location_Key.TEXT_POSTAL_CODE.name(), postalCode);
            if(location.isValid()) {
                weather.put(AWWeatherModel.Key.LOCATION.name(), locationJson);
            } else {
                locationCode = null;
            }

        } catch (UnsupportedEncodingException ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        } catch (JSONException ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        } catch (NullPointerException ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        } catch (Exception ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        }

        return locationCode;
    }

    /**
     * Fills CURRENT_TEMP, REALFEEL_TEMP, WEATHER_TEXT and WEATHER_ICON from the first element of
     * the current-conditions array, using the Imperial values. An empty reply leaves the JSON
     * untouched.
     */
    public void getCurrentWeather(String location, JSONObject weather) {
        String Error = "ERROR:  ";

        try {
            String url = Weather.CURRENT_CONDITION_URL + location + ".json?apikey=YOUR_ACCUWEATHER_API_KEY" +
                    "&language=" + Locale.getDefault().getLanguage() + "&details=true";
            String weatherResponse = Weather.processGetRequest(url);
            if (weatherResponse == null || weatherResponse.isEmpty()) {
                return;
            }
            JSONArray weatherListObject = new JSONArray(weatherResponse);
            // optJSONObject gives null for an empty array, so the next read throws a
            // NullPointerException, which is caught below.
            JSONObject currentWeatherObject = weatherListObject.optJSONObject(0);

            // Each value is stored as soon as it is read, so earlier ones survive a later parse failure
            int temp = currentWeatherObject.optJSONObject("Temperature").optJSONObject("Imperial").getInt("Value");
            weather.put(AWWeatherModel.Key.CURRENT_TEMP.name(), temp);
            int realFeel = currentWeatherObject.optJSONObject("RealFeelTemperature").optJSONObject("Imperial").getInt("Value");
            weather.put(AWWeatherModel.Key.REALFEEL_TEMP.name(), realFeel);

            String weatherText = currentWeatherObject.getString("WeatherText");
            weather.put(AWWeatherModel.Key.WEATHER_TEXT.name(), weatherText);
            int weatherIcon = currentWeatherObject.getInt("WeatherIcon");
            weather.put(AWWeatherModel.Key.WEATHER_ICON.name(), weatherIcon);

        } catch (UnsupportedEncodingException ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        } catch (NullPointerException ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        } catch (Exception ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        }

    }

    /**
     * Builds one DayWeatherModel for each DailyForecasts entry and stores the list as
     * ARRAY_DAYS_WEATHER only after every entry is valid. Returns false for an empty reply or at
     * the first invalid day, storing nothing; every other exit, including a caught exception,
     * returns true.
     */
    public boolean addDayWeather(String location, String day, JSONObject weather) {

        String Error = "ERROR:  ";
        boolean details = false;
        try {
            // The day value ("1day/" or "5day/") comes before the location key in the path;
            // metric=false is sent, and each temperature's Unit is stored next to its value.
            String url = Weather.DAY_FORECAST_URL + day + location
                    + "?" + "apikey=YOUR_ACCUWEATHER_API_KEY"
                    + "&language=" + Locale.getDefault().getLanguage()
                    + "&details=" + details
                    + "&metric=false";
            String weatherResponse = Weather.processGetRequest(url);
            if (weatherResponse == null || weatherResponse.isEmpty()) {
                return false;
            }

            JSONObject weatherList = new JSONObject(weatherResponse);
            JSONArray daysWeatherlist = weatherList.getJSONArray("DailyForecasts");

            JSONArray dayforecastArray = new JSONArray();
            for (int i = 0; i < daysWeatherlist.length(); i++) {

                DayWeatherModel dayweather = new DayWeatherModel();
                JSONObject dayForecast = dayweather.obj();
                JSONObject dayWeatherList = daysWeatherlist.optJSONObject(i);
                Calendar cal = Calendar.getInstance();
                String dateString = dayWeatherList.getString("Date");
                String pattern = "yyyy-MM-dd'T'HH:mm:ss";
                // The pattern has no zone and parse reads from the start of the string, so any
                // trailing offset in Date is ignored and the time is taken in the default time
                // zone.
                cal.setTime(new SimpleDateFormat(pattern, Locale.US).parse(dateString));

                // Day and month names follow the device locale, while the date itself was parsed
                // with Locale.US so its digits parse the same everywhere.
                dayForecast.put(DayWeatherModel.Day_Key.DAY.name(), cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
                dayForecast.put(DayWeatherModel.Day_Key.DATE.name(), cal.get(Calendar.DATE));
                dayForecast.put(DayWeatherModel.Day_Key.MONTH.name(), cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
                dayForecast.put(DayWeatherModel.Day_Key.LOW_TEMP.name(), dayWeatherList.getJSONObject("Temperature").getJSONObject("Minimum").getInt("Value"));
                dayForecast.put(DayWeatherModel.Day_Key.LOW_TEMP_UNIT.name(), dayWeatherList.getJSONObject("Temperature").getJSONObject("Minimum").getString("Unit"));
                dayForecast.put(DayWeatherModel.Day_Key.HIGH_TEMP.name(), dayWeatherList.getJSONObject("Temperature").getJSONObject("Maximum").getInt("Value"));
                dayForecast.put(DayWeatherModel.Day_Key.HIGH_TEMP_UNIT.name(), dayWeatherList.getJSONObject("Temperature").getJSONObject("Maximum").getString("Unit"));

                dayForecast.put(DayWeatherModel.Day_Key.DAY_ICON.name(), dayWeatherList.getJSONObject("Day").getInt("Icon"));
                dayForecast.put(DayWeatherModel.Day_Key.DAY_PHRASE.name(), dayWeatherList.getJSONObject("Day").getString("IconPhrase"));

                dayForecast.put(DayWeatherModel.Day_Key.NIGHT_ICON.name(), dayWeatherList.getJSONObject("Night").getInt("Icon"));
                dayForecast.put(DayWeatherModel.Day_Key.NIGHT_PHRASE.name(), dayWeatherList.getJSONObject("Night").getString("IconPhrase"));

                if(!dayweather.isValid()) {
                    return false;
                }
                dayforecastArray.put(dayForecast);
            }

            // The array is built on the side and stored with a single put, so a failure partway
            // through the loop never leaves a partial forecast in the model.
            weather.put(AWWeatherModel.Key.ARRAY_DAYS_WEATHER.name(), dayforecastArray);

        } catch (UnsupportedEncodingException ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        } catch (NullPointerException ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        } catch (Exception ex) {
            Log.e("WeatherApp", Error + ex.getMessage());
        }
        return true;
    }

}
