/*
 * End-to-end Robolectric test of the notification client against the cloud stubs. An account is
 * signed up and verified, and the phone is registered. The client then registers an app type and
 * sends a payload to the phone through SendNotifChannel. A new-notification broadcast makes the
 * client pull the payload back. The Listener's static lists collect every callback, and
 * Flow.waitFor polls them. The registered and send helpers here are reused by the other
 * notification tests.
 */
package com.motorola.notification.client;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.motorola.blur.service.blur.CCEUtils;
import com.motorola.ccc.sso.AccountTest;
import com.motorola.ccc.sso.Flow;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.cloudstub.NotificationApi;
import com.motorola.notification.client.channel.SendNotifChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job 12: the notification client registers, sends through the cloud and pulls. One test a class:
 * the cloud core keeps its state in singletons, as a process would.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifClientTest extends AccountTest {
    /** The program's app type (omni RegisterManager), which the manifest's receiver lists. */
    static final String APP_TYPE = "YOUR_REGISTRATION_KEY";

    /** The app's listener, as the wellness app's OmniNotifListener would be. */
    public static class Listener extends NotifListener {
        /**
         * Static because the client is given the listener class and makes its own instance, so the
         * test cannot hold it. Copy-on-write lists let callbacks add entries while the test polls
         * them. Nothing clears the lists, so readers take index 0 as the first result.
         */
        static final List<NotifResult> sRegistered = new CopyOnWriteArrayList<>();
        static final List<JSONObject> sReceived = new CopyOnWriteArrayList<>();
        static final List<NotifResult> sSent = new CopyOnWriteArrayList<>();

        /**
         * The client builds the listener itself, so it needs this public constructor with no
         * arguments.
         */
        public Listener() {
            super("Listener");
        }

        @Override
        public void onMsgReceived(String appType, JSONObject messageObject) {
            // Messages for any other app type are not recorded.
            if (APP_TYPE.equals(appType)) {
                sReceived.add(messageObject);
            }
        }

        @Override
        public void onRegistered(String appType, NotifResult result) {
            sRegistered.add(result);
        }

        @Override
        public void onSendMsgResp(int msgId, NotifResult result) {
            sSent.add(result);
        }
    }

    /** A verified account on a registered phone, whose app has registered; the phone's id. */
    static String registered(Application app, String email) throws Exception {
        // Order matters here. The phone must have a device id before the app registers, so the
        // helper waits for a non-empty id first. The returned id is then used as the send target.
        MotoAccount account = Flow.signUpHere(app, email);
        Flow.verify(app, account);
        Flow.waitFor("the phone's registration", () -> !CCEUtils.getDeviceID(app).isEmpty());
        NotifClientFactory.getNotifClient(app, "omni", "omni-secret", Listener.class)
                .register(APP_TYPE, "type-secret");
        Flow.waitFor("the app's registration", () -> !Listener.sRegistered.isEmpty());
        // Fails the calling test at once if the app's registration reported an error.
        assertEquals(NotifResult.ErrorCode.NONE, Listener.sRegistered.get(0).getErrorCode());
        return CCEUtils.getDeviceID(app);
    }

    static NotifResult send(Application app, String... devices) throws Exception {
        // Starts the channel service directly with message id 7, sending the payload steps:100 to
        // the given devices. It returns the first send result recorded in the process.
        app.startService(new Intent(app, SendNotifChannel.class).putExtra("msgid", 7)
                .putExtra("appid", "omni").putExtra("toDevices", devices).putExtra("pkgName", "x")
                .putExtra("appType", APP_TYPE).putExtra("payload", "steps:100"));
        Flow.waitFor("the send result", () -> !Listener.sSent.isEmpty());
        return Listener.sSent.get(0);
    }

    @Test
    public void aNotificationSentThroughTheCloudIsPulled() throws Exception {
        Application app = Flow.start();
        String phone = registered(app, "hal@example.com");

        assertEquals(NotifResult.ErrorCode.NONE, send(app, phone).getErrorCode());
        // The cloud stub holds exactly one stored message for the phone after the send.
        assertEquals(1, NotificationApi.messagesFor(phone).size());

        // The broadcast carries the app type as its category. The pulled message must carry the
        // sent payload under "payload".
        app.sendBroadcast(new Intent("com.motorola.notification.NEW_NOTIFICATION").addCategory(APP_TYPE));
        Flow.waitFor("the pulled message", () -> !Listener.sReceived.isEmpty());
        assertEquals("steps:100", Listener.sReceived.get(0).getString("payload"));
    }
}
