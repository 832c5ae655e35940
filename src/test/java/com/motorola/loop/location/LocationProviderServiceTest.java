/*
 * Binds a fake companion location service, a Messenger on the main looper, to the location intent.
 * The application reports both watch features and holds fine location permission. Starting the
 * location provider service should send the fake a message; the fake answers each message whose
 * what is 1 with a fix sent back to msg.replyTo. The test then waits until a last location is
 * stored and checks it matches the fix within 0.001 degrees.
 */
package com.motorola.loop.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.motorola.loop.dataProviders.Preferences;
import com.motorola.loop.dataProviders.weather.WeatherRulesTest;
import com.motorola.transport.TransportHandlerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * On a watch paired through the China companion, fixes come from the companion's location
 * service instead of Play services; each fix is kept as the watch's last location.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationProviderServiceTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Both features are set so the service takes the companion path; transport and weather
        // statics are reset so that state from earlier tests does not carry over.
        shadowOf(mApp.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        shadowOf(mApp.getPackageManager()).setSystemFeature("cn.google", true);
        TransportHandlerTest.resetTransport();
        WeatherRulesTest.resetWeatherManager();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void fixesFromTheCompanionLocationService() throws Exception {
        // the companion's location service answers each subscription with a fix in Shanghai
        Messenger companion = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only messages with what equal to 1 are answered; all others are ignored.
                if (msg.what != 1) {
                    return;
                }
                // The reply carries latitude, longitude, and the current time as its creation
                // time, so the fix is fresh when it arrives.
                Message fix = Message.obtain(null, 3);
                Bundle data = new Bundle();
                data.putDouble("lat_deg", 31.23);
                data.putDouble("lng_deg", 121.47);
                data.putLong("create_time", System.currentTimeMillis());
                fix.setData(data);
                try {
                    // The reply goes to the sender's replyTo Messenger, and a RemoteException
                    // becomes an AssertionError so that a failed send fails the test.
                    msg.replyTo.send(fix);
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
        });
        Intent bind = new Intent("com.google.android.clockwork.home.sogou.LOCATION")
                .setPackage("com.google.android.wearable.app");
        // Binding an intent with this action and package returns the fake's binder under the given
        // component name.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.google.android.wearable.app", "SogouLocationService"),
                companion.getBinder());

        // The start action travels in the intent; startCommand(0, 1) runs onStartCommand with no
        // flags and start id 1.
        Robolectric.buildService(LocationProviderService.class,
                new Intent(LocationProviderService.ACTION_LOCATION_SERVICE_START))
                .create().startCommand(0, 1);
        // The fix arrives by message, so the test waits until Preferences holds a last location.
        TransportHandlerTest.pump(() -> Preferences.getLastLocation(mApp) != null);

        double[] last = Preferences.getLastLocation(mApp);
        assertNotNull(last);
        // last[0] holds latitude and last[1] longitude.
        assertEquals(31.23, last[0], 0.001);
        assertEquals(121.47, last[1], 0.001);
    }
}
