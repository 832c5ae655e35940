package com.motorola.ccc.cce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 7: on a phone of another maker the CCE settings live in the program's own store. */
@RunWith(RobolectricTestRunner.class)
public class CCESettingsTest {

    @Test
    public void settingsAreKeptOnAPhoneOfAnotherMaker() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(CCEUtils.isNonMotoDevice(app));

        CCESettings.insertValue(app, "blur.service.mmapi.cred.deviceID", "dev-42");
        assertEquals("dev-42", CCESettings.getDeviceID(app));
        assertEquals("fallback", CCESettings.getValue(app, "no.such.key", "fallback"));
    }
}
