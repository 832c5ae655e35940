/*
 * Tests two phone-side rules: the age worked out from a birth month and year, and the relay's
 * queue for posts made while offline. The queue tests sign up, register the phone, then drop the
 * active network; posts made then are stored in the relay's database, and the test restores the
 * network and checks which later call empties the queue into the cloud. After each test the
 * account flow and two singletons are reset so the next test builds them anew.
 */
package com.motorola.omni.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.blur.service.blur.deviceprovisioning.UserDevice;
import com.motorola.ccc.sso.Flow;
import com.motorola.omni.cloudconnector.CloudConnector;
import com.motorola.omni.cloudconnector.DatabaseHelper;
import com.motorola.omni.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

/** The phone-side rules: the age from a birth month, the relay's offline queue. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRulesTest {

    /** Two tests sign up and register: the next one starts with the account and core singletons unset. */
    @After
    public void forgetSingletons() throws Exception {
        Flow.reset();
        // Clears the static instances by reflection so the next test creates them again.
        ReflectionHelpers.setStaticField(UserDevice.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private static int ageBornMonthsAgo(int months) {
        Calendar born = Calendar.getInstance();
        born.add(Calendar.MONTH, -months);
        // Calendar months start at 0; the month is passed as Calendar gives it.
        return Utils.getAgeFromMonthYear(born.get(Calendar.MONTH), born.get(Calendar.YEAR));
    }

    @Test
    public void ageIsRoundedToTheNearestBirthday() {
        // Exactly 30 years gives 30.
        assertEquals(30, ageBornMonthsAgo(30 * 12));
        // 30 years and 2 months rounds down to 30; 30 years and 8 months rounds up to 31.
        assertEquals(30, ageBornMonthsAgo(30 * 12 + 2));
        assertEquals(31, ageBornMonthsAgo(30 * 12 + 8));
    }

    private static int queued(Application app) {
        // Each queued post is one row in the relay's OmniDaily table.
        Cursor c = DatabaseHelper.getInstance(app).query("OmniDaily", new String[] {"items"}, null);
        try {
            return c.getCount();
        } finally {
            // Closed in finally so the cursor is released even if getCount throws.
            c.close();
        }
    }

    private static String day(long timeStamp) throws Exception {
        // The timestamp argument only makes each posted day distinct.
        return new JSONArray().put(new JSONObject().put("steps", 100).put("calories", 5)
                .put("timeStamp", timeStamp)).toString();
    }

    /** Registers the phone, then takes the network away; returns the network to give back. */
    private static NetworkInfo provisionedOffline(Application app) throws Exception {
        CloudRelayTest.provision(app);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be put back later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        return online;
    }

    @Test
    public void postsMadeOfflineAreSentWithTheFirstOneOnline() throws Exception {
        Application app = Flow.start();
        String user = Flow.signUpHere(app, "olly@example.com").getUserId();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = provisionedOffline(app);
        for (int i = 1; i <= 2; i++) {
            CloudConnector.sendOmniDailyDataToCloud(app, day(i));
            // Copied to an effectively final local so the lambda can use it.
            int expected = i;
            // Each offline post adds one row: 1 after the first, 2 after the second.
            Flow.waitFor("queued post " + i, () -> queued(app) == expected);
        }

        shadowOf(cm).setActiveNetworkInfo(online);
        // The first post made online sends the two queued ones as well, so the cloud ends with
        // three.
        CloudConnector.sendOmniDailyDataToCloud(app, day(3));
        Flow.waitFor("three days in the cloud", () -> {
            try {
                return CloudRelayTest.cloudDays(user).length() == 3;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The queue is emptied by that send.
        assertEquals(0, queued(app));
    }

    /** A get made online while posts are queued leaves them for the next post to send. */
    @Test
    public void aGetMadeOnlineKeepsThePostsQueuedOffline() throws Exception {
        Application app = Flow.start();
        String user = Flow.signUpHere(app, "gina@example.com").getUserId();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = provisionedOffline(app);
        CloudConnector.sendOmniDailyDataToCloud(app, day(1));
        Flow.waitFor("queued post", () -> queued(app) == 1);

        shadowOf(cm).setActiveNetworkInfo(online);
        // The relay's work is taken as finished once no thread named CloudConnector is alive.
        BooleanSupplier sent = () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("CloudConnector"));
        CloudConnector.getOmniDailyDataFromCloud(app, "0", "10");
        // The get runs online but leaves the queued post in place.
        Flow.waitFor("the get sent", sent);
        CloudConnector.sendOmniDailyDataToCloud(app, day(2));
        Flow.waitFor("the post sent", sent);
        // The second post sends the queued day too: two days in the cloud and none left queued.
        assertEquals(2, CloudRelayTest.cloudDays(user).length());
        assertEquals(0, queued(app));
    }
}
