/*
 * Checks the watch-to-phone link from the watch side, using a simulated wearable network in which
 * a fake phone peer records the data items it gets. The first test seeds a steps row and two heart
 * rate rows, runs the upload service twice, reads what the phone received after each run, then
 * checks when the next upload alarm fires. The second test hands a profile intent to the profile
 * service and reads back the stored profile and the heart rate zone bound that follows from it.
 * setUp gives each test a fresh database and a reset network.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableNetwork;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Job 5: the upload service puts the day's totals and heart rate readings where the phone picks
 * them up, and the profile service takes the profile the phone sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLinkTest {
    private Application mContext;
    private Database mDb;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // watch() drops the database singleton before creating it, so rows from an earlier test
        // never leak into this one.
        mDb = OmniTestSupport.watch(mContext);
        WearableNetwork.reset();
    }

    /** The data items on the wellness path that reach the phone, by table name. */
    private final Map<String, DataMap> mPhoneItems = new HashMap<>();

    /** The phone, keeping the wellness data items it gets. */
    private void connectPhone() {
        WearableNetwork.reset();
        mPhoneItems.clear();
        // The peer ignores messages; only data items matter to these tests.
        WearableNetwork.connectPeer(mContext, "phone", "Phone", new WearableNetwork.Peer() {
            @Override
            public void onMessageReceived(Context context, MessageEvent messageEvent) {
            }

            @Override
            public void onDataChanged(Context context, DataEventBuffer dataEvents) {
                for (DataEvent event : dataEvents) {
                    DataItem item = event.getDataItem();
                    // Only items under the wellness action path are kept; any other data item the
                    // watch publishes is skipped.
                    if (item.getUri().getPath().startsWith("/com.motorola.omni.ACTION_HANDLE_DATA/")) {
                        DataMap map = DataMap.fromByteArray(item.getData());
                        // Keyed by table name, so a later item for the same table replaces the
                        // earlier one and a test sees the latest item per table.
                        mPhoneItems.put(map.getString("tableName"), map);
                    }
                }
            }
        });
    }

    private Map<String, DataMap> wellnessItems() {
        // Runs whatever is queued on the main looper before the map is read, so deliveries posted
        // there are counted.
        shadowOf(Looper.getMainLooper()).idle();
        return mPhoneItems;
    }

    @Test
    public void uploadSendsTodaysTotalsAndNewHeartRateReadingsToThePhone() throws Exception {
        long now = System.currentTimeMillis();
        OmniTestSupport.stepsRow(mDb, now, 2400, 15, 1);
        OmniTestSupport.heartRateRow(mDb, now - 60000, 77);
        // A 0 bpm reading; the test expects it left out, so only the 77 bpm reading is sent.
        OmniTestSupport.heartRateRow(mDb, now - 30000, 0);
        // The phone connects after the rows exist and before the upload, and connectPhone clears
        // anything received earlier.
        connectPhone();

        Robolectric.buildIntentService(UploaderService.class,
                new Intent(mContext, UploaderService.class)).create().handleIntent();

        Map<String, DataMap> items = wellnessItems();
        DataMap daily = items.get("OmniDaily");
        assertNotNull(daily);
        assertEquals("post", daily.getString("httpMethod"));
        JSONArray days = new JSONArray(daily.getString("items"));
        assertEquals(1, days.length());
        assertEquals(2400, days.getJSONObject(0).getInt("steps"));
        assertEquals(15, days.getJSONObject(0).getInt("healthyMinutes"));
        JSONArray readings = new JSONArray(items.get("HRPeriodic").getString("items"));
        assertEquals(1, readings.length());
        assertEquals(77, readings.getJSONObject(0).getInt("heartRate"));
        assertEquals(now - 60000, readings.getJSONObject(0).getLong("timeStamp"));

        // Readings already sent are not sent again; the next upload is an hour away.
        connectPhone();
        Robolectric.buildIntentService(UploaderService.class,
                new Intent(mContext, UploaderService.class)).create().handleIntent();
        assertEquals(null, wellnessItems().get("HRPeriodic"));
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Time from now until the next scheduled alarm fires.
        long next = shadowOf(am).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        // One hour, with a minute of slack for the time the test itself takes.
        assertEquals(60 * 60 * 1000, next, 60 * 1000);
    }

    @Test
    public void profileFromThePhoneSetsTheProfileAndTheZones() {
        Intent intent = new Intent(mContext, UserProfileService.class)
                .putExtra(UserProfileService.EXTRA_AGE, 50)
                .putExtra(UserProfileService.EXTRA_GENDER, Utils.PROFILE_GENDER_FEMALE)
                .putExtra(UserProfileService.EXTRA_HEIGHT, 160)
                .putExtra(UserProfileService.EXTRA_WEIGHT, 55);
        // handleIntent runs the service's work on the test thread, so the asserts below see its
        // results.
        Robolectric.buildIntentService(UserProfileService.class, intent).create().handleIntent();

        assertEquals(50, Utils.getUserProfile(mContext, Utils.PROFILE_AGE));
        assertEquals(Utils.PROFILE_GENDER_FEMALE, Utils.getUserProfile(mContext, Utils.PROFILE_GENDER));
        assertEquals(160, Utils.getUserProfile(mContext, Utils.PROFILE_HEIGHT));
        assertEquals(55, Utils.getUserProfile(mContext, Utils.PROFILE_WEIGHT));
        // 170 for age 50 here and 180 for age 40 in the rules test both fit 220 minus the age.
        assertEquals(170f, HeartUtils.HR_ACTIVE_UPPERBOUND, 0.01f);
    }
}
