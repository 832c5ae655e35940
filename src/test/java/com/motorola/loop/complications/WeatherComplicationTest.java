/*
 * Stands in for the watch's complication system around the weather provider. A recording slot
 * keeps every ComplicationData delivered for the face. runStartedServices creates each of the
 * app's started services once and feeds it its start intents, and pump repeats looper idling and
 * service runs until a condition holds. The test activates slot 7, feeds a location fix and waits
 * for a temperature. It then follows the tap into the forecast screen, picks a unit in the config
 * screen, and checks the face's text and the weather content provider.
 */
package com.motorola.loop.complications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.motorola.targetnotif.R;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationProviderService;
import android.support.wearable.complications.ComplicationSystem;

import com.motorola.cloudstub.CloudServer;
import com.motorola.loop.dataProviders.Preferences;
import com.motorola.loop.dataProviders.weather.WeatherRulesTest;
import com.motorola.transport.TransportHandlerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The weather complication as the watch's complication system runs it: activated in a face's
 * slot, it starts the location and weather services, fetches from the weather stand-in and
 * sends the temperature to the face; its tap opens the forecast, and its unit is set per
 * complication.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherComplicationTest {
    static final ComponentName FACE =
            new ComponentName("com.motorola.targetnotif", "com.motorola.loop.Dials3Activity");

    private Application mApp;
    /**
     * Controllers are kept by service class name for the whole test, so a service started again
     * gets the new intent on its existing instance instead of being created anew.
     */
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();

    /** A face slot as the complication system sees it. */
    static class Slot implements ComplicationSystem.Slot {
        /**
         * Every delivery in arrival order, whatever the slot id; the test reads the last entry as
         * the face's current data.
         */
        final List<ComplicationData> received = new ArrayList<>();

        @Override
        public ComponentName getWatchFace() {
            return FACE;
        }

        @Override
        public void deliver(int slotId, ComplicationData data) {
            received.add(data);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The cloud server and the shared transport and weather state are reset first so that
        // state left by other tests does not carry in.
        CloudServer.start();
        TransportHandlerTest.resetTransport();
        WeatherRulesTest.resetWeatherManager();
        mApp = RuntimeEnvironment.getApplication();
        // Makes the app run as on a watch, with fine location granted, before any service starts.
        shadowOf(mApp.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Plays the system's part for services: runs every service the app started. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            ComponentName cn = intent.getComponent();
            // Starts with no component, or aimed at another package, are dropped, since only this
            // app's classes can be built here.
            if (cn == null || !mApp.getPackageName().equals(cn.getPackageName())) {
                continue;
            }
            ServiceController<? extends Service> c = mServices.get(cn.getClassName());
            if (c == null) {
                c = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(cn.getClassName()), intent).create();
                mServices.put(cn.getClassName(), c);
            }
            // Every start uses id 1; setting the intent on the controller lets onStartCommand see
            // this start's extras.
            c.withIntent(intent).startCommand(0, 1);
        }
    }

    private void pump(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of 10 ms plus the work done. It returns without failing when the rounds
        // run out, so callers assert afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            Thread.sleep(10);
        }
    }

    @Test
    public void weatherReachesTheFaceAndTheStore() throws Exception {
        final Slot slot = new Slot();
        // Slot 7 of FACE is mapped to the weather provider, and the recording slot is registered
        // before activation so it receives the deliveries.
        ComplicationSystem.setProvider(FACE, 7, new ComponentName(mApp,
                WeatherComplicationProvider.class).flattenToString());
        ComplicationSystem.register(slot);

        Intent activate = new Intent(ComplicationProviderService.ACTION_COMPLICATION_ACTIVATED)
                .setComponent(new ComponentName(mApp, WeatherComplicationProvider.class))
                .putExtra(ComplicationProviderService.EXTRA_COMPLICATION_ID, 7)
                .putExtra(ComplicationProviderService.EXTRA_DATA_TYPE,
                        ComplicationData.TYPE_SHORT_TEXT);
        // The activation goes through startService so that runStartedServices delivers it. The
        // first delivery is empty data because nothing has been fetched yet.
        mApp.startService(activate);
        runStartedServices();
        // no weather yet
        assertEquals(ComplicationData.TYPE_NO_DATA, slot.received.get(0).getType());

        // the watch gets a fix in Chicago
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(41.88);
        fix.setLongitude(-87.63);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // The fix is simulated again each round until the app stores it, so a listener registered
        // in a later round still receives one.
        pump(() -> {
            shadowOf(lm).simulateLocation(fix);
            return Preferences.getLastLocation(mApp) != null;
        });

        // Waits until the latest delivery has non-empty short text, which comes only once weather
        // has arrived.
        pump(() -> {
            ComplicationData d = slot.received.get(slot.received.size() - 1);
            return d.getShortText() != null && d.getShortText().getText(mApp, 0).length() > 0;
        });
        ComplicationData last = slot.received.get(slot.received.size() - 1);
        assertEquals(ComplicationData.TYPE_SHORT_TEXT, last.getType());
        String text = String.valueOf(last.getShortText().getText(mApp, 0));
        // Both 68° and 20° are accepted because the unit is only chosen further down; 20° is the
        // text the Celsius choice must produce.
        assertTrue(text, text.equals("68°") || text.equals("20°"));
        assertNotNull(last.getTapAction());

        // the tap opens the 5-day forecast
        last.getTapAction().send();
        // The tap's start is recorded rather than run, so the forecast activity is built from the
        // recorded intent.
        Intent open = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WeatherForecastActivity.class.getName(), open.getComponent().getClassName());
        final WeatherForecastActivity forecast =
                Robolectric.buildActivity(WeatherForecastActivity.class, open).setup().get();
        final RecyclerView days = (RecyclerView) forecast.findViewById(R.id.forecast_list);
        // five days come back; the screen lists the four after today
        pump(() -> days.getAdapter().getItemCount() == 4);
        assertEquals(4, days.getAdapter().getItemCount());

        // Celsius for this complication
        Intent config = new Intent("com.motorola.loop.providerconfig.CONFIG_WEATHER")
                .putExtra("android.support.wearable.complications.EXTRA_CONFIG_COMPLICATION_ID", 7);
        ConfigWeatherActivity units =
                Robolectric.buildActivity(ConfigWeatherActivity.class, config).setup().get();
        RecyclerView list = (RecyclerView) units.findViewById(R.id.wearable_list);
        // Measured and laid out by hand so the layout manager has row views to find; 800 px is
        // tall enough to reach position 1.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 800);
        // Row 1 is the Celsius choice, as the 20° expected below shows, and picking it closes the
        // screen.
        list.getLayoutManager().findViewByPosition(1).performClick();
        assertTrue(units.isFinishing());
        // Asks for a fresh delivery to slot 7 so the saved unit shows on the face.
        ComplicationUtils.updateComplication(mApp, 7);
        pump(() -> "20°".contentEquals(slot.received.get(slot.received.size() - 1)
                .getShortText().getText(mApp, 0)));
        assertEquals("20°", String.valueOf(
                slot.received.get(slot.received.size() - 1).getShortText().getText(mApp, 0)));

        // The fetched conditions are also kept in the weather content provider, and at least one
        // row must be there.
        Cursor c = mApp.getContentResolver().query(
                Uri.parse("content://com.motorola.loop.dataProviders.weather/conditions"),
                null, null, null, null);
        assertNotNull(c);
        assertTrue(c.moveToFirst());
        c.close();
        // Unregistered so the slot receives no deliveries from later tests.
        ComplicationSystem.unregister(slot);
    }
}
