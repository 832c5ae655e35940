/*
 * Makes the cloud stub fail the next request, then sends once. The listener must get
 * INTERNAL_ERROR, and no message may be stored for the phone.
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

/** Job 12's error path: the cloud has an error on the send; the send is not retried. */
@RunWith(RobolectricTestRunner.class)
public class NotifServerErrorTest extends AccountTest {

    @Test
    public void aCloudErrorOnTheSendReachesTheListener() throws Exception {
        Application app = Flow.start();
        String phone = NotifClientTest.registered(app, "kay@example.com");

        // Only the next request fails, with HTTP 403 and the INTERNAL_ERROR code. A retried send
        // would succeed and store a message, which the zero count rules out.
        NotificationApi.failNext(403, "INTERNAL_ERROR", "store down");
        assertEquals(NotifResult.ErrorCode.INTERNAL_ERROR, NotifClientTest.send(app, phone).getErrorCode());
        assertEquals(0, NotificationApi.messagesFor(phone).size());
    }
}
