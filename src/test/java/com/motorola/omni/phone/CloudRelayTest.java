/*
 * Runs the phone-side relay between watch and cloud end to end against a local cloud server. A
 * user signs up, the phone is registered, cloud sync is switched on in the connector screen and a
 * watch peer connects; the watch then posts one day and later asks for a time range. cloudDays
 * reads the server directly with the phone's session token, provision waits for registration, and
 * fromWatch hands the relay data maps as the watch's upload would send them.
 */
package com.motorola.omni.phone;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableNetwork;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.ccc.sso.Flow;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.cloudstub.CloudServer;
import com.motorola.omni.ui.CloudConnectorActivity;
import com.motorola.watchstub.WatchPeer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Job 8: with cloud sync turned on, the watch's daily totals go through the phone to the cloud,
 * and the watch's request for a time range comes back with them.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudRelayTest {

    /** The user's days as the cloud keeps them, asked with the phone's device session. */
    static JSONArray cloudDays(String userId) throws Exception {
        // The stub server listens on localhost; the user id selects whose days come back.
        URLConnection c = new URL("http://127.0.0.1:" + CloudServer.PORT
                + "/v1/omni/omnidaily?userid=" + userId).openConnection();
        // An empty token is sent if no session token has been stored yet.
        c.setRequestProperty("Authorization", "OAuth oauth_token=\"" + config(RuntimeEnvironment.getApplication())
                .getString(Configuration.MMAPI_SESSION_TOKEN.dbName(), "") + "\"");
        try (InputStream in = c.getInputStream()) {
            // The reply is a JSON object whose items array holds the days.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items");
        }
    }

    private static SharedPreferences config(Application app) {
        return app.getSharedPreferences("blur_services_config", 0);
    }

    /** The user's Moto ID is verified and registers the phone: CCE's settings store holds its device id. */
    static void provision(Application app) throws Exception {
        Flow.verify(app, MotoAccountManager.get(app).getAccount());
        // Registration runs in the background; the device id appearing in the settings store marks
        // it done.
        Flow.waitFor("the phone's registration", () -> !config(app)
                .getString(Configuration.MMAPI_DEVICE_ID.dbName(), "").isEmpty());
    }

    /** A wellness data map from the watch, as its upload sends it. */
    private static void fromWatch(Application app, String method, String... extras) {
        DataMap map = new DataMap();
        map.putString("tableName", "OmniDaily");
        map.putString("httpMethod", method);
        // extras are key, value pairs; an odd count would index past the end and throw.
        for (int i = 0; i < extras.length; i += 2) {
            map.putString(extras[i], extras[i + 1]);
        }
        // The map arrives as a message from node-1 on the wellness path, as the relay would get it
        // from the watch.
        WearableNetwork.receiveMessage(app, "node-1", ProfileTest.PATH, map.toByteArray());
    }

    @Test
    public void watchDaysGoToTheCloudAndBack() throws Exception {
        Application app = Flow.start();
        MotoAccount account = Flow.signUpHere(app, "wendy@example.com");
        provision(app);
        Activity sync = Robolectric.buildActivity(CloudConnectorActivity.class).setup().get();
        ((CheckBox) ((ViewGroup) sync.findViewById(android.R.id.content)).getChildAt(0)).performClick();
        WatchPeer watch = new WatchPeer("node-1", ProfileTest.ADDRESS, "Moto 360 1A2B", "SER1", "moto360").connect(app);

        long day = 1765800000000L;
        fromWatch(app, "post", "items", new JSONArray().put(new JSONObject().put("steps", 2400)
                .put("calories", 120).put("distance", 1800).put("timeStamp", day)).toString());
        String user = account.getUserId();
        // BooleanSupplier cannot throw checked exceptions, so a failed request is rethrown as an
        // AssertionError.
        Flow.waitFor("the day in the cloud", () -> {
            try {
                return cloudDays(user).length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // A get for the range ending at the posted day's timestamp, which includes that day.
        fromWatch(app, "get", "start_time", Long.toString(day - 1000), "end_time", Long.toString(day));
        Flow.waitFor("the day back on the watch", () -> watch.lastMessage(ProfileTest.PATH) != null);
        JSONArray back = new JSONArray(DataMap.fromByteArray(
                watch.lastMessage(ProfileTest.PATH).getData()).getString("items"));
        assertEquals(1, back.length());
        assertEquals(2400, back.getJSONObject(0).getInt("steps"));
        assertEquals(day, back.getJSONObject(0).getLong("timeStamp"));
        // The day went up with a distance of 1800, but the copy sent back has no distance.
        assertEquals(false, back.getJSONObject(0).has("distance"));
    }
}
