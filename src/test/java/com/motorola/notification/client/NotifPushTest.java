/*
 * Registers the app, then fakes a push by broadcasting the receive action with the app's package
 * as its category. The payload's appid is the registered app type. The appPayload must reach the
 * listener as the message's "payload" field.
 */
package com.motorola.notification.client;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.motorola.ccc.sso.AccountTest;
import com.motorola.ccc.sso.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: a push message reaches the registered listener. */
@RunWith(RobolectricTestRunner.class)
public class NotifPushTest extends AccountTest {

    @Test
    public void aPushGoesToTheRegisteredListener() throws Exception {
        Application app = Flow.start();
        NotifClientTest.registered(app, "ida@example.com");

        // The listener records only messages for APP_TYPE, so the JSON's appid must equal it.
        // Otherwise the wait below never ends.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("payload", "{\"appid\":\"" + NotifClientTest.APP_TYPE
                        + "\",\"messageid\":\"5\",\"appPayload\":\"hi\"}"));
        Flow.waitFor("the pushed message", () -> !NotifClientTest.Listener.sReceived.isEmpty());
        assertEquals("hi", NotifClientTest.Listener.sReceived.get(0).getString("payload"));
    }
}
