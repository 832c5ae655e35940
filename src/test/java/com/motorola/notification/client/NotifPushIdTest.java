/*
 * After registration, reads the push id the client saved under "gcmid" in its preferences. It
 * polls the provisioning stub until the phone's device record carries that id as
 * gcmRegistrationId. The record must also show exactly one login.
 */
package com.motorola.notification.client;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.motorola.ccc.sso.AccountTest;
import com.motorola.ccc.sso.Flow;
import com.motorola.cloudstub.ProvisioningApi;
import com.motorola.notification.client.impl.NotifFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: the push registration id the client gets goes to the cloud's record of the phone. */
@RunWith(RobolectricTestRunner.class)
public class NotifPushIdTest extends AccountTest {

    @Test
    public void theRegistrationIdReachesTheCloudsDeviceRecord() throws Exception {
        Application app = Flow.start();
        String phone = NotifClientTest.registered(app, "joe@example.com");
        // Read once, right after registration. The polling below compares the cloud's value
        // against this copy.
        String gcmId = NotifFactory.getPreferences(app).getString("gcmid", "");

        Flow.waitFor("the id on the cloud", () -> gcmId.equals(
                ProvisioningApi.device(phone).deviceInfo.optString("gcmRegistrationId")));
        assertEquals(1, ProvisioningApi.device(phone).logins);
    }
}
