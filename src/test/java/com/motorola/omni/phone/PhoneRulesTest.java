package com.motorola.omni.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.motorola.ccc.sso.Flow;
import com.motorola.omni.cloudconnector.CloudConnector;
import com.motorola.omni.cloudconnector.DatabaseHelper;
import com.motorola.omni.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The phone-side rules: the age from a birth month, the relay's offline queue. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRulesTest {

    private static int ageBornMonthsAgo(int months) {
        Calendar born = Calendar.getInstance();
        born.add(Calendar.MONTH, -months);
        return Utils.getAgeFromMonthYear(born.get(Calendar.MONTH), born.get(Calendar.YEAR));
    }

    @Test
    public void ageIsRoundedToTheNearestBirthday() {
        assertEquals(30, ageBornMonthsAgo(30 * 12));
        assertEquals(30, ageBornMonthsAgo(30 * 12 + 2));
        assertEquals(31, ageBornMonthsAgo(30 * 12 + 8));
    }

    private static int queued(Application app) {
        Cursor c = DatabaseHelper.getInstance(app).query("OmniDaily", new String[] {"items"}, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private static String day(long timeStamp) throws Exception {
        return new JSONArray().put(new JSONObject().put("steps", 100).put("calories", 5)
                .put("timeStamp", timeStamp)).toString();
    }

    @Test
    public void postsMadeOfflineAreSentWithTheFirstOneOnline() throws Exception {
        Application app = Flow.start();
        String user = Flow.signUpHere(app, "olly@example.com").getUserId();
        CloudRelayTest.provision(app);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int i = 1; i <= 2; i++) {
            CloudConnector.sendOmniDailyDataToCloud(app, day(i));
            int expected = i;
            Flow.waitFor("queued post " + i, () -> queued(app) == expected);
        }

        shadowOf(cm).setActiveNetworkInfo(online);
        CloudConnector.sendOmniDailyDataToCloud(app, day(3));
        Flow.waitFor("three days in the cloud", () -> {
            try {
                return CloudRelayTest.cloudDays(user).length() == 3;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(0, queued(app));
    }
}
