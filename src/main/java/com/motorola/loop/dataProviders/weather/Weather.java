/*
 * Defines the content-provider contract for a locations table and a conditions table, HTTP helpers
 * that fetch text from the weather service, and static methods that cache and read weather through
 * the ContentResolver. On the network side, processGetRequest sends a GET that accepts gzip, and
 * request turns the response body into a string. On the storage side,
 * updateCurrentWeatherConditions takes the location out of a weather model and upserts the row
 * flagged as the current location. It then upserts that location's conditions row, and only after
 * both succeed does it save the coordinates in Preferences. The readers first turn the alias
 * "current_location" into the code stored on the flagged locations row, then query the conditions
 * table by that code.
 */
package com.motorola.loop.dataProviders.weather;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.motorola.loop.dataProviders.Preferences;
import com.motorola.loop.dataProviders.weather.model.AWWeatherModel;
import com.motorola.loop.dataProviders.weather.model.LocationModel;
import com.motorola.loop.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Weather {
    public static final String AUTHORITY = "com.motorola.loop.dataProviders.weather";
    /**
     * The weather service's base URL is a setting: the system property "weather.service.url",
     * by default the loopback weather service at 127.0.0.1:8089.
     */
    public static final String ACCUWEATHER_URL =
            System.getProperty("weather.service.url", "http://127.0.0.1:8089/weather/");
    /**
     * Each endpoint is the base URL plus a path, and each ends so that a value (a search query, a
     * location key, or a forecast length such as FIVE_DAY) can be appended directly.
     */
    public static final String LOCATION_URL = ACCUWEATHER_URL + "locations/v1/search?q=";
    public static final String GEO_POSITION_URL = ACCUWEATHER_URL + "locations/v1/cities/geoposition/search.json?q=";
    public static final String CURRENT_CONDITION_URL = ACCUWEATHER_URL + "currentconditions/v1/";
    public static final String DAY_FORECAST_URL = ACCUWEATHER_URL + "forecasts/v1/daily/";
    public static final String API_KEY = "apikey=YOUR_API_KEY";
    public static final String PARTNER_CODE = "partner=YOUR_PARTNER_CODE";
    public static final String FIVE_DAY = "5day/";
    public static final String ONE_DAY = "1day/";
    /**
     * URL_QUES starts a query string and URL_AND separates its parameters.
     */
    public static final String URL_QUES = "?";
    public static final String URL_AND = "&";
    private static final Uri CONTENT_URI = Uri.parse(
            ContentResolver.SCHEME_CONTENT + "://" + Weather.AUTHORITY);
    /**
     * Its value is the same literal that the getters below compare against before they look up the
     * real location code.
     */
    public static final String CURRENT_LOCATION = "current_location";
    public static final String TAG = "WeatherApp";

    /**
     * Returns the body on HTTP 200 and an empty string on any other status. It returns null when
     * execute or reading throws, because every exception is caught and logged here. Each call
     * creates and shuts down its own client.
     */
    static String processGetRequest(String urlString) throws UnsupportedEncodingException {
        String requestResponse = null;
        // Only spaces are percent-encoded, so "q=New York" becomes "q=New%20York". Every other
        // character is sent as given.
        if (urlString.contains(" ")) {
            urlString = urlString.replace(" ", "%20");
        }
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(urlString);
        // Asking for gzip is only a request to the server; request() decompresses only when the
        // response's Content-Encoding header says gzip.
        httpGet.addHeader("Accept-Encoding", "gzip");
        try {
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            // The two failure modes stay distinguishable to the caller: a non-200 status gives "",
            // while an exception leaves requestResponse null.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                requestResponse = request(response);
            } else {
                Log.d(TAG, "HTTP RESPONSE is " + statusCode);
                requestResponse = "";
            }

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "ERROR: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "ERROR: " + e.getMessage());
        } finally {
            // request() has fully read and closed the body before this finally block runs, so
            // shutting down the connection manager here does not cut off the content.
            httpClient.getConnectionManager().shutdown();
        }
        return requestResponse;
    }

    /**
     * Reads the entity line by line and appends "\n" after each line, so the result always ends
     * with a newline. A gzip Content-Encoding, matched case-insensitively, wraps the stream in a
     * decompressor first. Any exception gives the string "Error", which then passes the
     * Unauthorized check unchanged.
     */
    static String request(HttpResponse httpResponse){
        String result = null;
        try {
            InputStream inputStream = httpResponse.getEntity().getContent();
            Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            // Without an explicit charset, InputStreamReader decodes the bytes with the platform
            // default charset.
            BufferedReader buffReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String line = null;
            try {
                while ((line = buffReader.readLine()) != null) {
                    builder.append(line + "\n");
                }
            } finally {
                // Closing the outermost stream also closes the wrapped entity stream when the gzip
                // wrapper is in use.
                inputStream.close();
            }
            result = builder.toString();
            // Only &lt; and &gt; are unescaped; other entities such as &amp; stay as received.
            result = result.replace("&lt;", "<");
            result = result.replace("&gt;",">");
        } catch (Exception e) {
            result = "Error";
            Log.e(TAG, "ERROR: " + e.getMessage());
        }
        // This is a substring match over the whole body, so any response that contains the word
        // anywhere is turned into an empty string.
        if(null != result && result.contains("Unauthorized")){
            Log.e(TAG, "HTTP RESPONSE is Unauthorized");
            result = "";
            return result;
        }
        return result;
    }

    /**
     * Integer arithmetic multiplies before dividing and then truncates toward zero. For example,
     * 100 gives 68*5 = 340, and 340/9 = 37. Likewise, 0 gives -160/9 = -17.
     */
    public static int toCelsius(int farenheit){
        return (farenheit - 32) * 5 / 9;
    }

    /**
     * Column names and URIs for the cached locations; _ID comes from BaseColumns.
     */
    public static final class Locations implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.motorola.loop.weather.locations";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.motorola.loop.weather.locations";
        public static final String TABLE_NAME = "locations";
        public static final String LOCATION_CODE = "location_code";
        public static final String CITY = "city";
        public static final String STATE = "state";
        public static final String LOCATION_JSON = "location_json";
        public static final String IS_CURRENT_LOCATION = "is_current_location";
        /**
         * The UNIQUE pair lets the same location code appear twice, once flagged as current (1)
         * and once not (0), but never twice with the same flag.
         */
        public static final String CREATE_STATEMENT = "create table if not exists " + TABLE_NAME + "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                LOCATION_CODE + " TEXT NOT NULL, " +
                CITY + " TEXT NOT NULL, " +
                STATE + " TEXT NOT NULL, " +
                LOCATION_JSON + " TEXT NOT NULL, " +
                IS_CURRENT_LOCATION + " INTEGER DEFAULT 0, " +
                "UNIQUE (" + LOCATION_CODE + ", " + IS_CURRENT_LOCATION + ") " +
                ");";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(Weather.CONTENT_URI, TABLE_NAME);

    }

    /**
     * Column names and URIs for cached conditions; one row per location code is kept by
     * updateConditionsTable, not by a table constraint.
     */
    public static final class Conditions implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.motorola.loop.weather.conditions";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.motorola.loop.weather.conditions";
        public static final String TABLE_NAME = "conditions";
        public static final String LOCATION_CODE = "location_code";
        public static final String WEATHER_JSON = "weather_json";
        public static final String CURRENT_TEMP = "current_temp";
        public static final String WEATHER_PHRASE = "phrase";
        public static final String WEATHER_ICON = "icon";
        public static final String LAST_UPDATE = "last_update";
        public static final String MAX_TEMP = "max_temp";
        public static final String MIN_TEMP = "min_temp";
        public static final String LANGUAGE_CODE = "language_code";
        /**
         * max_temp and min_temp are nullable and updateConditionsTable never writes them.
         * language_code is also nullable and holds the default locale's language at the time of
         * the write.
         */
        public static final String CREATE_STATEMENT = "create table if not exists " + TABLE_NAME + "(" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                LOCATION_CODE + " TEXT NOT NULL, " +
                WEATHER_JSON + " TEXT NOT NULL, " +
                CURRENT_TEMP + " INTEGER NOT NULL, " +
                WEATHER_PHRASE + " TEXT NOT NULL, " +
                WEATHER_ICON + " INTEGER NOT NULL, " +
                LAST_UPDATE + " INTEGER NOT NULL, " +
                MAX_TEMP + " INTEGER, " +
                MIN_TEMP + " INTEGER, " +
                LANGUAGE_CODE + " TEXT  " +
                ");";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(Weather.CONTENT_URI, TABLE_NAME);
    }

    /**
     * Action and extra names used to build and match intents for weather updates and errors.
     */
    public static final class Intents {
        public static final String ACTION_UPDATE_CONDITIONS = "com.motorola.loop.dataProviders.weather.intent.action.UPDATE_CONDITIONS";
        public static final String ACTION_PERIODIC_UPDATE = "com.motorola.loop.dataProviders.weather.intent.action.PERIODIC_UPDATE";
        public static final String ACTION_UPDATE_CURRENT_LOCATION_CONDITIONS = "com.motorola.loop.dataProviders.weather.intent.action.UPDATE_CURRENT_LOCATION_CONDITIONS";
        public static final String ACTION_START_WEATHER_SERVICE = "com.motorola.loop.dataProviders.weather.intent.action.START_WEATHER_SERVICE";
        public static final String ACTION_STOP_WEATHER_SERVICE = "com.motorola.loop.dataProviders.weather.intent.action.STOP_WEATHER_SERVICE";
        public static final String ACTION_WEATHER_UPDATE = "com.motorola.loop.dataProviders.weather.intent.action.WEATHER_UPDATE";
        public static final String ACTION_WEATHER_ERROR = "com.motorola.loop.dataProviders.weather.intent.action.WEATHER_ERROR";

        public static final String EXTRA_LOCATIONS = "com.motorola.loop.dataProviders.weather.intent.extra.LOCATIONS";
        public static final String EXTRA_LOCATION_CODE = "com.motorola.loop.dataProviders.weather.intent.extra.LOCATION_CODE";
        public static final String EXTRA_ERROR_CODE = "com.motorola.loop.dataProviders.weather.intent.extra.ERROR_CODE";
    }

    /**
     * A plain holder that getConditionsRowForLocation fills from one conditions row. Boxed types
     * leave a field null when it is never set.
     */
    public static class ConditionsRow {
        String locationCode;
        AWWeatherModel model;
        Integer currentTemperature;
        String phrase;
        Integer iconId;
        Long timeStamp;
        String languageCode;

        public String getLocationCode() {
            return locationCode;
        }

        public void setLocationCode(String locationCode) {
            this.locationCode = locationCode;
        }

        public AWWeatherModel getModel() {
            return model;
        }

        public void setModel(AWWeatherModel model) {
            this.model = model;
        }

        public Integer getCurrentTemperature() {
            return currentTemperature;
        }

        public void setCurrentTemperature(Integer currentTemperature) {
            this.currentTemperature = currentTemperature;
        }

        public String getPhrase() {
            return phrase;
        }

        public void setPhrase(String phrase) {
            this.phrase = phrase;
        }

        public Integer getIconId() {
            return iconId;
        }

        public void setIconId(Integer iconId) {
            this.iconId = iconId;
        }

        public Long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(Long timeStamp) {
            this.timeStamp = timeStamp;
        }

        public String getLanguageCode() {
            return languageCode;
        }

        public void setLanguageCode(String languageCode) {
            this.languageCode = languageCode;
        }
    }

    /**
     * The order of steps matters. The location row is written with the current flag set to 1, and
     * the conditions row is written only if that write changed or inserted at least one row.
     * Preferences are updated only when both writes succeed. A model without a usable location
     * makes updateLocationsTable return -1, so the result is false. location must hold at least
     * two elements, and the first two are stored.
     */
    public static boolean updateCurrentWeatherConditions(Context context, AWWeatherModel currentWeather, double[] location) {
        boolean result = false;
        LocationModel location_model = getLocationModel(currentWeather);
        int location_rv, weather_rv;
        location_rv = updateLocationsTable(context, location_model, 1);
        if (location_rv > 0) {
            weather_rv = updateConditionsTable(context, currentWeather);
            if (weather_rv > 0) {
                result = true;
                Preferences.setLastWeatherUpdateLocation(context, location[0], location[1]);
            }
        }
        return result;
    }

    /**
     * Copies the model's LOCATION object into a LocationModel by serializing it to a string and
     * parsing it again. A missing key throws JSONException, which is swallowed, so the result is
     * null.
     */
    static LocationModel getLocationModel(AWWeatherModel currentObs) {
        LocationModel locationModel = null;
        JSONObject obj;
        try {
            obj = currentObs.obj().getJSONObject(AWWeatherModel.Key.LOCATION.name());
            locationModel = new LocationModel(obj.toString());
        } catch (JSONException e) {
        }
        return locationModel;
    }

    /**
     * Returns the location code of the first row flagged is_current_location = 1, or null when
     * there is no such row or the cursor is null. The cursor is closed in both cases.
     */
    static String getLocationCodeForCurrentLocation(Context context) {
        String retVal = null;
        String[] projection = {Locations.LOCATION_CODE};
        Cursor c = context.getContentResolver().query(Locations.CONTENT_URI, projection, Locations.IS_CURRENT_LOCATION + " = ?", new String[] {"1"}, null);
        if (c != null && c.moveToFirst()) {
            retVal = c.getString(0);
        }
        if (c != null) {
            c.close();
        }
        return retVal;
    }

    /**
     * Returns 0 when the code can't be resolved or has no conditions row, so 0 means no cached
     * update. Otherwise it returns the milliseconds value written by updateConditionsTable.
     */
    static long getLastUpdateTimeStampForLocation(Context context, String locationCode) {
        long retVal = 0;
        String[] projection = { Conditions.LAST_UPDATE };
        if (locationCode != null && "current_location".equals(locationCode)) {
            locationCode = getLocationCodeForCurrentLocation(context);
        }

        if (locationCode != null) {
            Cursor c = context.getContentResolver().query(Conditions.CONTENT_URI, projection, Conditions.LOCATION_CODE + " = ?", new String[] {locationCode}, null);
            if (c != null && c.moveToFirst()) {
                retVal = c.getLong(0);
            }
            if (c != null) {
                c.close();
            }
        }
        return retVal;
    }

    /**
     * Rebuilds the model from the stored JSON text of the first matching row, or returns null when
     * nothing is cached for the code.
     */
    public static AWWeatherModel getConditionsForLocation(Context context, String locationCode) {
        AWWeatherModel retVal = null;
        String[] projection = { Conditions.WEATHER_JSON };

        if (locationCode != null && "current_location".equals(locationCode)) {
            locationCode = getLocationCodeForCurrentLocation(context);
        }

        if (locationCode != null) {
            Cursor c = context.getContentResolver().query(Conditions.CONTENT_URI, projection, Conditions.LOCATION_CODE + " = ?", new String[] {locationCode}, null);
            if (c != null && c.moveToFirst()) {
                retVal = new AWWeatherModel(c.getString(0));
            }
            if (c != null) {
                c.close();
            }
        }
 
        return retVal;
    }
    
    
    /**
     * A null projection returns every column, so the indexes are looked up by name. The row is the
     * first one that matches the code.
     */
    public static ConditionsRow getConditionsRowForLocation(Context context, String locationCode) {
         ConditionsRow retVal = null;

        if (locationCode != null && "current_location".equals(locationCode)) {
            locationCode = getLocationCodeForCurrentLocation(context);
        }

        if (locationCode != null) {
            Cursor c = context.getContentResolver().query(Conditions.CONTENT_URI, null, Conditions.LOCATION_CODE + " = ?", new String[] {locationCode}, null);
            if (c != null && c.moveToFirst()) {
                int locationCodeInx = c.getColumnIndex(Conditions.LOCATION_CODE);
                int weatherJsonInx = c.getColumnIndex(Conditions.WEATHER_JSON);
                int currentTempInx = c.getColumnIndex(Conditions.CURRENT_TEMP);
                int weatherPhraseInx = c.getColumnIndex(Conditions.WEATHER_PHRASE);
                int weatherIconInx = c.getColumnIndex(Conditions.WEATHER_ICON);
                int lastUpdateInx = c.getColumnIndex(Conditions.LAST_UPDATE);
                int languageCodeInx = c.getColumnIndex(Conditions.LANGUAGE_CODE);
                retVal = new ConditionsRow();
                retVal.setLocationCode(c.getString(locationCodeInx));
                retVal.setModel(new AWWeatherModel(c.getString(weatherJsonInx)));
                // A NULL language_code column reads back as null through getString.
                retVal.setCurrentTemperature(c.getInt(currentTempInx));
                retVal.setPhrase(c.getString(weatherPhraseInx));
                retVal.setIconId(c.getInt(weatherIconInx));
                retVal.setTimeStamp(c.getLong(lastUpdateInx));
                retVal.setLanguageCode(c.getString(languageCodeInx));
            }
            if (c != null) {
                c.close();
            }
        }
 
        return retVal;
    }
    

    /**
     * Returns -1 when the model is null, invalid, or missing one of the JSON keys. Otherwise it
     * returns the update's row count, or 1 or 0 depending on whether the insert returned a URI.
     */
    static int updateLocationsTable(Context context, LocationModel locationModel, int is_current_location) {
        int retVal = -1;
        if (locationModel != null && locationModel.isValid()) {
            try {
                JSONObject locationObj = locationModel.obj();
                ContentValues values = new ContentValues();
                values.put(Locations.CITY, locationObj.getString(LocationModel.Location_Key.TEXT_CITY.name()));
                values.put(Locations.STATE, locationObj.getString(LocationModel.Location_Key.TEXT_STATE.name()));
                values.put(Locations.LOCATION_CODE, locationObj.getString(LocationModel.Location_Key.TEXT_LOCATION_CODE.name()));
                values.put(Locations.LOCATION_JSON, locationObj.toString());
                values.put(Locations.IS_CURRENT_LOCATION, is_current_location);
                ContentResolver cr = context.getContentResolver();
                String[] projection = {Locations._ID};
                // The existing row is found by the flag = 1, not by location code. When the
                // current city changes, that single flagged row is overwritten in place and no
                // second current row is added.
                Cursor c = cr.query(Locations.CONTENT_URI, projection, Locations.IS_CURRENT_LOCATION + " = ?", new String[] {"1"}, null);
                if (c != null && c.moveToFirst()) {
                    long id = c.getLong(0);
                    retVal = cr.update(Locations.CONTENT_URI, values, Locations._ID + " = ?", new String[] { Long.toString(id) });
                } else {
                    Uri uri = cr.insert(Locations.CONTENT_URI, values);
                    retVal  = (uri == null) ? 0 : 1;

                }
                if (c != null) {
                    c.close();
                }
            } catch (JSONException e) {
                Log.e(TAG, "ERROR: " + e.getMessage());
            }
        }
        
        return retVal;
    }
    
    /**
     * Upserts one conditions row keyed by the location code nested under the model's LOCATION
     * object. It returns -1 on an invalid model or missing key, and otherwise the update count or
     * 1/0 from the insert.
     */
    static int updateConditionsTable(Context context, AWWeatherModel weatherModel) {
        int retVal = -1;
        if (weatherModel != null && weatherModel.isValid()) {
            try {
                JSONObject weatherObj = weatherModel.obj();
                JSONObject locationObj = null;
                String locationCode = null;
                locationObj = weatherObj.getJSONObject(AWWeatherModel.Key.LOCATION.name());
                locationCode = locationObj.getString(LocationModel.Location_Key.TEXT_LOCATION_CODE.name());
                ContentValues values = new ContentValues();
                values.put(Conditions.LOCATION_CODE, locationCode);
                values.put(Conditions.WEATHER_JSON, weatherObj.toString());
                // Temperature, phrase and icon are read as strings. SQLite's INTEGER affinity
                // stores numeric text in the INTEGER columns as integers.
                values.put(Conditions.CURRENT_TEMP, 
                        weatherObj.getString(AWWeatherModel.Key.CURRENT_TEMP.name()));
                values.put(Conditions.WEATHER_PHRASE, 
                        weatherObj.getString(AWWeatherModel.Key.WEATHER_TEXT.name()));
                values.put(Conditions.WEATHER_ICON, 
                        weatherObj.getString(AWWeatherModel.Key.WEATHER_ICON.name()));
                // Stamped with the write time in milliseconds, which
                // getLastUpdateTimeStampForLocation later returns.
                values.put(Conditions.LAST_UPDATE, System.currentTimeMillis());
                values.put(Conditions.LANGUAGE_CODE, Locale.getDefault().getLanguage());

                ContentResolver cr = context.getContentResolver();
                String[] projection = {Conditions._ID};
                // LIKE with a pattern that has no wildcards matches text equal to the code,
                // ignoring ASCII case. The first match is updated; if there is none, a new row is
                // inserted.
                Cursor c = cr.query(Conditions.CONTENT_URI, projection,
                        Conditions.LOCATION_CODE + " LIKE ?",
                        new String[] {locationCode}, null);
                if (c != null && c.moveToFirst()) {
                    long id = c.getLong(0);
                    retVal = cr.update(Conditions.CONTENT_URI, values, Conditions._ID + " = ?", new String[] { Long.toString(id) });
                } else {
                    Uri uri = cr.insert(Conditions.CONTENT_URI, values);
                    retVal  = (uri == null) ? 0 : 1;

                }
                if (c != null) {
                    c.close();
                }
                
            } catch (JSONException e) {
                Log.e(TAG, "ERROR: " + e.getMessage());
            }
        }
        
        return retVal;
    }

}
