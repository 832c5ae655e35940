package com.motorola.checkin;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.CCEUtils;
import com.motorola.ccc.sso.AccountTest;
import com.motorola.ccc.sso.Flow;
import com.motorola.cloudstub.CheckinApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Check-in starts with the core and gets its settings before the phone is registered; once the
 * user's Moto ID has registered the phone, check-in uploads in the same process.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinAfterSignUpTest extends AccountTest {

    @Test
    public void checkinUploadsOnceThePhoneIsRegistered() throws Exception {
        Application app = Flow.start();
        Flow.verify(app, Flow.signUpHere(app, "kim@example.com"));
        Flow.waitFor("the phone's registration", () -> !CCEUtils.getDeviceID(app).isEmpty());

        // the first checkin, 120 s after the start, then the polling manager's ticks
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        Flow.waitFor("the upload", () -> {
            BSUtils.sendPrivateBroadcast(app, new Intent("com.motorola.checkin.pollingManager"));
            return !CheckinApi.batches().isEmpty();
        });
        assertEquals(CCEUtils.getDeviceID(app), CheckinApi.batches().get(0).deviceId);
    }
}
