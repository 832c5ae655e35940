/*
 * Robolectric test that a connected watch reporting the classic face gets today's accepted
 * calendar events. A stub provider under the calendar instances authority serves two instances,
 * one of them declined. setUp clears three static flags of CalendarDataReceiver before each run.
 * The test connects a watch peer and sends it a face message. It then pumps the transport,
 * creating any MotoProxyIntentService starts by hand, until a message appears on the calendar
 * path. Finally it deserializes the event list carried in that message.
 */
package com.motorola.motoproxy.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Instances;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableNetwork;
import com.motorola.loop.ReadOnlyProvider;
import com.motorola.motoproxy.MotoProxyIntentService;
import com.motorola.motoproxylib.CalendarDataItem;
import com.motorola.transport.TransportHandlerTest;
import com.motorola.transport.WatchLink;
import com.motorola.watchstub.WatchPeer;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarDataReceiverTest {
    /**
     * The message path on which the watch receives the serialized event list.
     */
    private static final String CALENDAR_PATH = "/com.motorola.loop.calendar";

    /** Today's instances, one of them declined. */
    public static class Calendar extends ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            // Rows are positional, so the caller's projection must have exactly six columns.
            // MatrixCursor.addRow rejects a row of any other length. The selection, arguments and
            // sort order are ignored, so every query gets both rows.
            MatrixCursor c = new MatrixCursor(projection);
            // Both instances start now and end 3,600,000 ms, one hour, later. They differ only in
            // event id and attendee status.
            long now = System.currentTimeMillis();
            c.addRow(new Object[] {1L, 10L, now, now + 3600000L, 0,
                    Attendees.ATTENDEE_STATUS_ACCEPTED});
            c.addRow(new Object[] {1L, 11L, now, now + 3600000L, 0,
                    Attendees.ATTENDEE_STATUS_DECLINED});
            return c;
        }
    }

    @Rule
    public final WatchLink link = new WatchLink();

    @Before
    public void setUp() throws Exception {
        // These flags are static and outlive a single test, so each one is set back to false
        // before the face message arrives.
        for (String name : new String[] {"mIsClassicWatchFace", "mIsDeviceConnected",
                "mIsWatchFaceInitialized"}) {
            Field f = CalendarDataReceiver.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, false);
        }
        // Registers the stub under the authority of the instances URI, so the receiver's calendar
        // queries reach it.
        Robolectric.setupContentProvider(Calendar.class, Instances.CONTENT_URI.getAuthority());
    }

    /** Runs the services the app started, as the system would. */
    private static void runStartedServices(Application app) {
        // Drains the queue of service intents the app has started. Only MotoProxyIntentService
        // intents are created and given one start command, with flags 0 and start id 1. Any other
        // started service is dropped.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (MotoProxyIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(MotoProxyIntentService.class, intent).create()
                        .startCommand(0, 1);
            }
        }
    }

    /** A watch that shows the classic face gets today's accepted events. */
    @Test
    @SuppressWarnings("unchecked")
    public void classicFaceGetsTodaysEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final WatchPeer watch = link.connect();
        // Lets the link's pending transport work run before the face message is sent. The
        // condition never holds, so the pump stops only at its limit of 20.
        TransportHandlerTest.pump(() -> false, 20);
        DataMap face = new DataMap();
        face.putString("watchface", "Classic");
        // The face report arrives from the watch node on the inner watch-face path, carrying
        // watchface=Classic in a DataMap.
        WearableNetwork.receiveMessage(app, WatchLink.NODE, "/com.motorola.loop.watchface.inner",
                face.toByteArray());
        // Each round first runs the services the message triggered, then checks whether the watch
        // has received a calendar message.
        TransportHandlerTest.pump(() -> {
            runStartedServices(app);
            return watch.lastMessage(CALENDAR_PATH) != null;
        });

        MessageEvent sent = watch.lastMessage(CALENDAR_PATH);
        assertNotNull(sent);
        // The message data is a DataMap whose calendar_events entry holds a Java-serialized list
        // of CalendarDataItem.
        byte[] events = DataMap.fromByteArray(sent.getData()).getByteArray("calendar_events");
        List<CalendarDataItem> items = (List<CalendarDataItem>) new ObjectInputStream(
                new ByteArrayInputStream(events)).readObject();
        // Of the stub's two instances, only the accepted event 10 is sent. The declined event 11
        // is left out.
        assertEquals(1, items.size());
        assertEquals(10L, items.get(0).eventId);
    }
}
