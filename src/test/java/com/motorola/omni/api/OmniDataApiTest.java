/*
 * Checks the two read paths other apps use for wellness data: the content provider for the steps
 * table and the bound AIDL service. Each test writes a row into a fresh database, then reads it
 * back through the provider or through the interface built from the service's onBind result,
 * comparing with what was written. The provider is also checked to return null for a path it does
 * not serve.
 */
package com.motorola.omni.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.motorola.omni.Database;
import com.motorola.omni.OmniTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * Job 6: watch faces and other apps read the wellness data through the provider and the bound
 * service.
 */
@RunWith(RobolectricTestRunner.class)
public class OmniDataApiTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        OmniTestSupport.watch(mContext);
    }

    /**
     * Unlike the shared helper, calories and distance are set directly so each history can be told
     * apart.
     */
    private static ContentValues stepsRow(long ts, int steps, int calories, int distance, int minutes) {
        ContentValues values = new ContentValues();
        values.put("timestamp", ts);
        values.put("steps", steps);
        values.put("calories", calories);
        values.put("distance", distance);
        values.put("healthy_minutes", minutes);
        values.put("fresh_boot", 1);
        return values;
    }

    @Test
    public void providerServesTheStepsTableAndRejectsOtherPaths() {
        long now = System.currentTimeMillis();
        Database.getInstance(mContext).insert("steps", stepsRow(now, 4321, 210, 3000, 12));

        // Projection and selection reach the provider; "steps > 0" keeps the one row inserted.
        Cursor c = mContext.getContentResolver().query(
                Uri.parse("content://com.motorola.omni.watchface/steps"),
                new String[] { "timestamp", "steps" }, "steps > 0", null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(4321, c.getInt(c.getColumnIndex("steps")));
        assertEquals(now, c.getLong(c.getColumnIndex("timestamp")));
        c.close();

        // A path other than steps yields a null cursor.
        assertNull(mContext.getContentResolver().query(
                Uri.parse("content://com.motorola.omni.watchface/heart_rate"), null, null, null, null));
    }

    @Test
    public void boundServiceReturnsHistoriesGoalsAndProfile() throws Exception {
        long now = System.currentTimeMillis();
        Database.getInstance(mContext).insert("steps", stepsRow(now, 5000, 300, 4000, 25));
        // commit writes synchronously, so the age is stored before the service reads it.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("age", 40).commit();

        OmniDataService service = Robolectric.buildService(OmniDataService.class).create().get();
        // The binder comes straight from onBind in the same process, so asInterface gives the
        // local object and calls run without IPC.
        IOmniDataService api = IOmniDataService.Stub.asInterface(
                service.onBind(new Intent("com.motorola.omni.api.IOmniDataService")));

        // Two days, newest first: today's 5000, then 0 for yesterday, which has no row.
        assertArrayEquals(new int[] { 5000, 0 }, api.getDailyStepsHistory(now, 2));
        assertArrayEquals(new int[] { 300 }, api.getDailyCaloriesHistory(now, 1));
        assertArrayEquals(new int[] { 25 }, api.getDailyHealthyMinutesHistory(now, 1));
        assertArrayEquals(new int[] { 4000 }, api.getDailyDistanceHistory(now, 1));
        assertTrue(api.isMicroAppEnabled());
        assertEquals(10000, api.getStepsGoal());
        assertEquals(7620, api.getDistanceGoal());
        assertEquals(500, api.getCaloriesGoal());
        assertEquals(30, api.getHeartActivityGoal());
        // gender, age, height, weight; unset fields have the defaults.
        assertArrayEquals(new int[] { 1, 40, 178, 91 }, api.getUserProfile());
    }
}
