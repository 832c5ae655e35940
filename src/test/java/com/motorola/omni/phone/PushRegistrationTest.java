/*
 * Connects a WatchPeer to the application and looks among the services then started for the one
 * for OmniNotifListener. It checks that this service carries the register action, the app id from
 * CceConstants and the expected appType.
 */
package com.motorola.omni.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.motorola.ccc.sso.Flow;
import com.motorola.omni.cloudconnector.OmniNotifListener;
import com.motorola.omni.util.CceConstants;
import com.motorola.watchstub.WatchPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 9: when the watch connects, the wellness app asks the notification client to register it
 * for push notifications; the client's register request is handed to the wellness listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Test
    public void connectingWatchRegistersTheWellnessAppForPush() throws Exception {
        Application app = Flow.start();
        new WatchPeer("node-1", ProfileTest.ADDRESS, "Moto 360 1A2B", "SER1", "moto360").connect(app);
        // Two passes of the main looper, so work posted while the first pass runs also completes
        // before the started services are read.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();

        Intent register;
        // Skips other started services in the order they were started. If none is for
        // OmniNotifListener, getNextStartedService returns null and the test fails with a
        // NullPointerException rather than an assertion.
        do {
            register = shadowOf(app).getNextStartedService();
        } while (!OmniNotifListener.class.getName().equals(register.getComponent().getClassName()));
        assertEquals("com.motorola.notification.internal.ACTION_REGISTER", register.getAction());
        assertEquals(CceConstants.getAppId(app), register.getStringExtra("appid"));
        assertEquals("YOUR_REGISTRATION_KEY", register.getStringExtra("appType"));
    }
}
