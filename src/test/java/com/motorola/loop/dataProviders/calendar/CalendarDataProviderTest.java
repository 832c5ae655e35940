/*
 * Runs the calendar provider against a fake calendar content provider registered under the
 * wearable calendar authority, with calendar read access granted. The test subscribes a face
 * client, drains the services the provider started, and runs the loader service's handler by hand
 * for each one. It then idles the main looper so that posted updates reach the client. Finally it
 * checks that the last update holds only the accepted event and that the query went to an
 * instances URI.
 */
package com.motorola.loop.dataProviders.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import com.motorola.loop.data.complications.CalendarComplicationData;
import com.motorola.loop.data.complications.ComplicationData;
import com.motorola.loop.ReadOnlyProvider;
import com.motorola.loop.dataProviders.IDataProviderClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The calendar data the faces show: the next 24 hours of the watch's calendar, without the
 * events the user declined.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarDataProviderTest {
    /**
     * The Robolectric application, set again in setUp before each test.
     */
    private Application mApp;

    /** The watch's calendar: two events, one of them declined. */
    public static class WatchCalendar extends ReadOnlyProvider {
        /**
         * Static so the test can read, after the query, which URI the provider asked for; each
         * call overwrites it, so it holds only the last query's URI.
         */
        static Uri sLastQuery;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            sLastQuery = uri;
            // Times are relative to the current clock, so both events fall within the next day
            // whenever the test runs. The accepted event runs from 1 h (3600000 ms) to 2 h, and
            // the declined one from 2.5 h (9000000 ms) to 2.75 h (9900000 ms).
            long now = System.currentTimeMillis();
            MatrixCursor c = new MatrixCursor(new String[] {
                    CalendarContract.Instances.CALENDAR_ID, CalendarContract.Instances.EVENT_ID,
                    CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
                    CalendarContract.Instances.ALL_DAY,
                    CalendarContract.Instances.SELF_ATTENDEE_STATUS});
            // Selection and args are ignored and both rows are always returned, so the declined
            // event can only be dropped by the code reading this cursor, not by the query.
            c.addRow(new Object[] {1L, 11L, now + 3600000L, now + 7200000L, 0,
                    CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED});
            c.addRow(new Object[] {1L, 12L, now + 9000000L, now + 9900000L, 0,
                    CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED});
            return c;
        }
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Every query the application makes on this authority lands in the fake above, and the
        // application holds calendar read permission before any test runs.
        Robolectric.setupContentProvider(WatchCalendar.class,
                "com.google.android.wearable.provider.calendar");
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALENDAR);
    }

    @Test
    public void nextDayOfEventsWithoutDeclinedOnes() {
        // Collects every update the client receives, in order; the assertions read only the last
        // one.
        final List<ComplicationData> faceGot = new ArrayList<>();
        CalendarDataProvider provider = new CalendarDataProvider(mApp);
        provider.startDataProvider(mApp);
        provider.subscribeClient(null, new IDataProviderClient() {
            @Override
            public void onUpdate(ComplicationData data) {
                faceGot.add(data);
            }

            @Override
            public void onStart(int error_code, ComplicationData.Type type) {
            }

            @Override
            public void onStop(int error_code, ComplicationData.Type type) {
            }
        });

        // the system runs the loader service for each request
        Intent request;
        // Robolectric records started services without running them, so the loop pops each started
        // intent and runs the loader's onHandleIntent synchronously, skipping other services. It
        // ends when the queue is empty.
        while ((request = shadowOf(mApp).getNextStartedService()) != null) {
            if (LoadCalendarIntentService.class.getName().equals(
                    request.getComponent().getClassName())) {
                Robolectric.buildIntentService(LoadCalendarIntentService.class, request)
                        .create().get().onHandleIntent(request);
            }
        }
        // Idling the main looper delivers anything the loader posted to the main thread, so the
        // client's onUpdate calls have run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        // If no update arrived, the list is empty and get(-1) throws, failing the test here.
        CalendarComplicationData data = (CalendarComplicationData) faceGot.get(faceGot.size() - 1);
        assertEquals(1, data.getCalendarData().size());
        assertEquals(11L, data.getCalendarData().get(0).eventId);
        // The first path segment of the URI the fake recorded must be instances, the table queried
        // by begin and end times.
        assertEquals("instances", WatchCalendar.sLastQuery.getPathSegments().get(0));
    }
}
