/*
 * Checks that checkinStats reaches a content provider at the authority
 * com.motorola.ccc.cce.datausage and invokes its "checkin" method, and that it returns normally
 * when no provider is registered there. The test provider records each call's method name in a
 * static list and answers every other operation with null or 0.
 */
package com.motorola.ccc.datausage;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataUsageUtilsTest {

    /** The system's data-usage statistics provider, as the check-in reaches it. */
    public static class StatisticsProvider extends ContentProvider {
        /**
         * Static so that the test can read it after Robolectric builds the provider itself; it is
         * never cleared, so the final check counts on nothing having been added before
         * registration.
         */
        static final List<String> calls = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            calls.add(method);
            return null;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void checkinAsksTheStatisticsProviderAndSurvivesItsAbsence() {
        // Without the provider the call fails inside and nothing is thrown.
        DataUsageUtils.checkinStats(RuntimeEnvironment.getApplication());

        // Registered only after the first call, so that call ran with nothing at the authority.
        Robolectric.setupContentProvider(StatisticsProvider.class, "com.motorola.ccc.cce.datausage");
        DataUsageUtils.checkinStats(RuntimeEnvironment.getApplication());
        // Exactly one entry: the call before registration added none, and the call after it added
        // "checkin".
        assertEquals(List.of("checkin"), StatisticsProvider.calls);
    }
}
