/*
 * Checks the weather pipeline against a local cloud stub server. The client's reply becomes a
 * valid model, and the complication data reads its temperature, city and five-day forecast from
 * it. Storing the model marks the current location as freshly updated. Another test asks for an
 * unknown place and expects no model. The last test backdates the stored location fix by 11 hours
 * and expects the provider to answer a single request with an update of status 3. Each test first
 * clears the static weather manager and preferences cache by reflection, then starts the stub.
 */
package com.motorola.loop.dataProviders.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.motorola.cloudstub.CloudServer;
import com.motorola.loop.data.complications.ComplicationData;
import com.motorola.loop.data.complications.WeatherComplicationData;
import com.motorola.loop.dataProviders.IDataProviderClient;
import com.motorola.loop.dataProviders.Preferences;
import com.motorola.loop.dataProviders.weather.model.AWWeatherModel;
import com.motorola.transport.TransportHandlerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the weather jobs rest on: the service's replies are parsed into one model, stored,
 * and fresh for 15 minutes; a location fix older than 10 hours is not used.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {
    private Application mApp;

    /** A new weather manager and preferences cache for each test's application. */
    public static void resetWeatherManager() throws Exception {
        // Sets both static fields to null by reflection, so the next use does not see an instance
        // left from an earlier test's application. It is public and static because other test
        // classes call it too.
        java.lang.reflect.Field f = com.motorola.loop.complications.WeatherDataManager.class
                .getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        f = Preferences.class.getDeclaredField("sPref");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // The statics are cleared before the stub server starts and the application is fetched.
        resetWeatherManager();
        CloudServer.start();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void repliesParsedStoredAndFresh() {
        // The latitude,longitude string and the path fragment go to the stub server; the
        // assertions below rely on its canned Chicago reply.
        AWWeatherModel model = new AWClient().getAwWeatherFromLocation("41.88,-87.63", "5day/");
        assertNotNull(model);
        assertTrue(model.isValid());

        WeatherComplicationData data = new WeatherComplicationData();
        // 1000L is passed as the timestamp; the last assertion in this block checks it comes back
        // as the current condition's time stamp.
        data.setWeather(model, 1000L);
        assertEquals(68, (int) data.getCurrentTemperature());
        assertEquals("Chicago", data.getLocation().cityName);
        assertEquals(5, data.getDayForecasts().size());
        assertEquals(72, (int) data.getDayForecasts().get(0).highTemp);
        assertEquals("F", data.getDayForecasts().get(0).lowTempUnit);
        assertEquals(Long.valueOf(1000L), data.getCurrentWeatherCondition().timeStamp);

        // Before storing, the location has no recent update. Once updateCurrentWeatherConditions
        // returns true it does, and the stored row's model gives back the same 68 degrees under
        // the CURRENT_TEMP key.
        assertFalse(WeatherService.wasUpdatedRecently(mApp, "current_location"));
        assertTrue(Weather.updateCurrentWeatherConditions(mApp, model,
                new double[] {41.88, -87.63}));
        assertTrue(WeatherService.wasUpdatedRecently(mApp, "current_location"));
        assertEquals(68, Weather.getConditionsRowForLocation(mApp, "current_location").model
                .obj().optInt(AWWeatherModel.Key.CURRENT_TEMP.name()));
    }

    @Test
    public void unknownPlaceGivesNoModel() {
        // An unknown location key makes the client return null instead of a model.
        assertNull(new AWClient().getAwWeather("999999", null, null));
    }

    @Test
    public void fixOlderThanTenHoursIsStale() throws Exception {
        Preferences.setLastLocation(mApp, 41.88, -87.63);
        SharedPreferences prefs = Preferences.getAppSharedPreferences(mApp);
        // Backdates the fix by 11 × 3600 × 1000 = 39,600,000 ms, one hour past the 10-hour limit;
        // commit writes synchronously, so the provider reads the new value.
        prefs.edit().putLong(Preferences.KEY_LAST_LOCATION_TIMESTAMP,
                System.currentTimeMillis() - 11 * 3600 * 1000L).commit();

        final List<ComplicationData> got = new ArrayList<>();
        WeatherDataProvider provider = new WeatherDataProvider(mApp);
        // the provider holds its client weakly; the test keeps it
        IDataProviderClient client = new IDataProviderClient() {
            @Override
            public void onUpdate(ComplicationData data) {
                got.add(data);
            }

            @Override
            public void onStart(int error_code, ComplicationData.Type type) {
            }

            @Override
            public void onStop(int error_code, ComplicationData.Type type) {
            }
        };
        // The update comes back asynchronously, so pump is given the condition that the client's
        // list is no longer empty.
        provider.requestSingleUpdate(new WeatherRequest(), client);
        TransportHandlerTest.pump(() -> !got.isEmpty());
        // The first update's status must be 3, the value this test expects for a stale fix.
        assertEquals(3, got.get(0).getStatus());
        // Using client after the update keeps the local variable live to the end of the test.
        assertNotNull(client);
    }
}
