/*
 * Plays the watch setup wizard against SetupDefaultsReceiver. The OEM_SETUP action goes out as an
 * ordered broadcast whose final receiver captures the result extras the receiver set along the
 * way. The test then checks the companion package and its name, a default face class ending in
 * Activity, Dials3Activity first among the promoted faces, two retail slides and a nonzero product
 * image resource.
 */
package com.motorola.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.motorola.transport.TransportHandlerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The watch's setup wizard asks the app for its defaults: the companion package, the default and
 * promoted faces and the setup pictures; the default face's settings are stored.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupDefaultsReceiverTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TransportHandlerTest.watch();
    }

    @Test
    public void answersTheSetupWizard() {
        // A one-element array lets the anonymous final receiver hand its Bundle back to the test
        // method, since a local variable it captures must be effectively final.
        final Bundle[] result = new Bundle[1];
        mApp.sendOrderedBroadcast(new Intent("com.google.android.clockwork.action.OEM_SETUP")
                        .setClass(mApp, SetupDefaultsReceiver.class), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // getResultExtras(true) makes an empty Bundle when none was set, so
                        // result[0] is not null once this receiver has run.
                        result[0] = getResultExtras(true);
                    }
                }, null, 0, null, null);
        // The ordered broadcast runs on the main looper; idling it runs SetupDefaultsReceiver and
        // then this final receiver before the extras are read.
        shadowOf(Looper.getMainLooper()).idle();

        Bundle extras = result[0];
        assertEquals("com.motorola.targetnotif", extras.getString("oem_companion_pkg"));
        ComponentName face = extras.getParcelable("default_watchface");
        // The class name doubles as the failure message, so a failing run shows which face was
        // chosen.
        assertTrue(face.getClassName(), face.getClassName().endsWith("Activity"));
        Parcelable[] promoted = extras.getParcelableArray("promoted_watchfaces");
        assertEquals(Dials3Activity.class.getName(), ((ComponentName) promoted[0]).getClassName());
        assertEquals(2, extras.getIntArray("extra_retail_slides").length);
        assertTrue(extras.getInt("product_image_resid") != 0);
        assertEquals(mApp.getString(com.motorola.targetnotif.R.string.companion_app),
                extras.getString("oem_companion_name"));
    }
}
