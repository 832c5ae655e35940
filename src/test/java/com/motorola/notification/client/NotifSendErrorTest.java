/*
 * Sends to the registered phone plus an id that belongs to no device of the user. The result must
 * be PARTIAL_ERROR, yet the phone's copy is still stored exactly once.
 */
package com.motorola.notification.client;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.motorola.ccc.sso.AccountTest;
import com.motorola.ccc.sso.Flow;
import com.motorola.cloudstub.NotificationApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12's error path: the cloud refuses a target that is no device of the user. */
@RunWith(RobolectricTestRunner.class)
public class NotifSendErrorTest extends AccountTest {

    @Test
    public void aSendToADeviceOfNoOneElseIsPartial() throws Exception {
        Application app = Flow.start();
        String phone = NotifClientTest.registered(app, "jon@example.com");

        // A partial error means the unknown target is refused while the known one is delivered, as
        // the stored count below confirms.
        assertEquals(NotifResult.ErrorCode.PARTIAL_ERROR,
                NotifClientTest.send(app, phone, "dev-unknown").getErrorCode());
        assertEquals(1, NotificationApi.messagesFor(phone).size());
    }
}
