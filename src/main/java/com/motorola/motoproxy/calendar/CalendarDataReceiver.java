/*
 * Packages the phone's calendar instances from the 12 hours before to the 12 hours after now into
 * a Wearable data request, and decides when that data should be refreshed. Static flags hold the
 * last known watch face type, the device connection state and whether the watch face state is
 * initialized. Those flags persist across receiver instances and are read by every entry point.
 * updateWatchFace, onConnected and onReceive each update or check the flags. When a refresh is
 * due, they start the intent service with an explicit intent, and that service is what calls
 * updateCalendarEvents. The two preference methods load and store the watch face type, so it
 * survives a restart.
 */
package com.motorola.motoproxy.calendar;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri.Builder;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.motoproxy.MotoProxyIntentService;
import com.motorola.motoproxylib.CalendarDataItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarDataReceiver extends BroadcastReceiver {

    /**
     * Values are read by column name through getColumnIndex, so the order of this array does not
     * matter, but each name read below must stay listed here.
     */
    private final static String[] CALENDAR_PROJECTION = new String[] {
            Instances.CALENDAR_ID,
            Instances.EVENT_ID,
            Instances.BEGIN,
            Instances.END,
            Instances.ALL_DAY,
            Instances.SELF_ATTENDEE_STATUS
    };

    /**
     * Bound in order to the two placeholders in the query's selection, requiring visible = 1 and
     * sync_events = 1.
     */
    private final static String[] SelectionArgs = { "1", "1" };

    /**
     * True when the last watch face name seen was Classic or ClassicDark, or the value loaded from
     * preferences.
     */
    private static boolean mIsClassicWatchFace;
    /**
     * Set only by onConnected; a calendar refresh is requested only while this and
     * mIsClassicWatchFace are both true.
     */
    private static boolean mIsDeviceConnected;
    /**
     * Set true by loadSavedWatchFace or the first qualifying updateWatchFace. Until then, provider
     * changes trigger initial detection instead of a calendar refresh.
     */
    private static boolean mIsWatchFaceInitialized;

    /**
     * Locale.US keeps month abbreviations in English; 14:05 on 3 March formats as "02:05 03,Mar",
     * in a 12-hour form with no AM/PM marker.
     */
    private final static DateFormat DATA_FORMAT_INSTANCE = new SimpleDateFormat("hh:mm dd,MMM",
            Locale.US);

    /**
     * Returns null when the provider query yields no cursor or serialization fails; otherwise
     * returns an unsent request that the caller must hand to the data API.
     */
    public static PutDataRequest updateCalendarEvents(Context context) {
        long currentTime = System.currentTimeMillis();
        // The window spans 24 hours centered on now; at 15:00 it runs from 03:00 today to 03:00
        // tomorrow.
        long startTime = currentTime - DateUtils.HOUR_IN_MILLIS * 12;
        long endTime = currentTime + DateUtils.HOUR_IN_MILLIS * 12;

        Builder builder = Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the window as two path segments, begin first and then end, both
        // in epoch milliseconds.
        ContentUris.appendId(builder, startTime);
        ContentUris.appendId(builder, endTime);

        List<CalendarDataItem> calendarData = getCalendarDataEvents(context, builder);
        PutDataRequest request = null;
        if (calendarData != null) {
            request = sendCalendarEvents(calendarData);
        }

        return request;
    }

    /**
     * Writes the whole list with Java serialization into one byte array, so the reader must
     * deserialize it with a compatible CalendarDataItem class.
     */
    private static PutDataRequest sendCalendarEvents(List<CalendarDataItem> calendarData) {
        PutDataRequest request = null;
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        ObjectOutputStream outToDataStore = null;

        try {
            outToDataStore = new ObjectOutputStream(dataStream);
            outToDataStore.writeObject(calendarData);

            Builder builder = new Builder();
            // The path is a single fixed segment, so each update replaces the calendar item at the
            // same path rather than adding a new one.
            builder.appendPath("com.motorola.loop.calendar");

            PutDataMapRequest dataMapRequest = PutDataMapRequest.create(builder.build().getPath());
            DataMap dataMap = dataMapRequest.getDataMap();
            byte[] bytes = dataStream.toByteArray();
            dataMap.putByteArray("calendar_events", bytes);
            request = dataMapRequest.asPutDataRequest();
        } catch (IOException e) {
            Log.d("MotoProxyCalendar", "IOException for sendCalendarEvents, e:" + e);
        }

        return request;
    }

    private static List<CalendarDataItem> getCalendarDataEvents(Context context,
            Builder uriBuilder) {
        ContentResolver contentResolver = context.getContentResolver();
        List<CalendarDataItem> calendarDataItems = null;
        // Matching account_name to ownerAccount keeps only calendars owned by their own account;
        // the window comes from the URI, so no time condition is needed here.
        Cursor calendarEventCursor = contentResolver.query(uriBuilder.build(), CALENDAR_PROJECTION,
                "(( account_name = ownerAccount ) AND ( visible = ?) AND ( sync_events = ?))",
                SelectionArgs, null);

        if (calendarEventCursor != null) {
            int indexCalendarId = calendarEventCursor
                    .getColumnIndex(Instances.CALENDAR_ID);
            int indexEventId = calendarEventCursor.getColumnIndex(Instances.EVENT_ID);
            int indexBegin = calendarEventCursor.getColumnIndex(Instances.BEGIN);
            int indexEnd = calendarEventCursor.getColumnIndex(Instances.END);
            int indexAllDay = calendarEventCursor.getColumnIndex(Instances.ALL_DAY);
            int indexAttendeeStatus = calendarEventCursor
                    .getColumnIndex(Instances.SELF_ATTENDEE_STATUS);
            // The capacity is the row count, but declined rows are skipped, so the list may end up
            // shorter; an empty cursor gives an empty list, which is still serialized and sent.
            calendarDataItems = new ArrayList<CalendarDataItem>(calendarEventCursor.getCount());

            while (calendarEventCursor.moveToNext()) {
                CalendarDataItem item = new CalendarDataItem();
                item.id = calendarEventCursor.getLong(indexCalendarId);
                item.eventId = calendarEventCursor.getLong(indexEventId);
                item.begin = calendarEventCursor.getLong(indexBegin);
                item.end = calendarEventCursor.getLong(indexEnd);
                item.allDay = calendarEventCursor.getInt(indexAllDay);
                int selfAttendeeStatus = calendarEventCursor.getInt(indexAttendeeStatus);
                // Events the user declined are left out of the data but still logged as
                // "Ignored:"; every other status, including no response, is included.
                if (selfAttendeeStatus != Attendees.ATTENDEE_STATUS_DECLINED) {
                    calendarDataItems.add(item);
                    dumpCalendarEvent("Added:", item.eventId, item.begin, item.end,
                            selfAttendeeStatus);
                } else {
                    dumpCalendarEvent("Ignored:", item.eventId, item.begin, item.end,
                            selfAttendeeStatus);
                }
            }

            if (!calendarEventCursor.isClosed()) {
                calendarEventCursor.close();
            }
        }
        return calendarDataItems;
    }

    /**
     * Acts only on data at the inner watch face path that carries a non-empty "watchface" name,
     * and ignores everything else. On the first qualifying call it starts initial detection. Later
     * calls request a calendar refresh when the face is classic and a device is connected.
     */
    public static void updateWatchFace(PutDataRequest request, Context context) {
        DataMap dataMap = DataMap.fromByteArray(request.getData());
        if (dataMap != null) {
            String watchFaceName = dataMap.getString("watchface");
            String dataPath = request.getUri().getPath();
            if (!TextUtils.isEmpty(dataPath)
                    && dataPath.equalsIgnoreCase("/com.motorola.loop.watchface.inner")
                    && !TextUtils.isEmpty(watchFaceName)) {
                // The match ignores case, so "classicdark" counts as classic but "Classic Analog"
                // does not.
                boolean isClassicWatchFace = watchFaceName
                        .equalsIgnoreCase("Classic")
                        || watchFaceName.equalsIgnoreCase("ClassicDark");
                // A save is requested only when the type flips; for example, a stored false
                // followed by "Classic" triggers a save, while a second "Classic" does not.
                boolean shouldSaveWatchFace = (mIsClassicWatchFace != isClassicWatchFace);
                if (shouldSaveWatchFace) {
                    // ask the intent service to persist the watch face type
                    if (Log.isLoggable("MotoProxyCalendar", Log.DEBUG)) {
                        Log.d("MotoProxyCalendar", "updateWatchFace: save watch face:"
                                + mIsClassicWatchFace);
                    }

                    Intent saveIntent = new Intent(
                            "com.motorola.motoproxy.MotoProxyIntentService.SAVE_WATCH_FACE");
                    saveIntent.setClassName(context.getPackageName(), MotoProxyIntentService.class.getName());
                    context.startService(saveIntent);
                }
                mIsClassicWatchFace = isClassicWatchFace;
                if (Log.isLoggable("MotoProxyCalendar", Log.DEBUG)) {
                    Log.d("MotoProxyCalendar", "updateWatchFace: classic type:"
                            + mIsClassicWatchFace);
                }

                // The first qualifying call marks the state initialized and starts initial
                // detection instead of a refresh, even if the face is classic and a device is
                // connected.
                if (!mIsWatchFaceInitialized) {
                    mIsWatchFaceInitialized = true;
                    detectInitialStatus(context);
                } else if (mIsClassicWatchFace && mIsDeviceConnected) {
                    updateCalendar(context);
                }
            }
        }
    }

    /**
     * Records the link state first, so the refresh check below sees the new value. When no watch
     * face data has arrived yet, it falls back to the saved preference.
     */
    public static void onConnected(boolean connected, Context context) {
        if (Log.isLoggable("MotoProxyCalendar", Log.DEBUG)) {
            Log.d("MotoProxyCalendar", "device set connected:" + connected);
        }
        mIsDeviceConnected = connected;

        if (!mIsWatchFaceInitialized) {
            // loadSavedWatchFace also sets the initialized flag, so later provider changes go
            // straight to the refresh check instead of initial detection.
            loadSavedWatchFace(context);
        }

        if (mIsClassicWatchFace && mIsDeviceConnected) {
            updateCalendar(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only this action is handled; any other broadcast delivered here is ignored.
        if (action != null && action.equals("android.intent.action.PROVIDER_CHANGED")) {
            if (Log.isLoggable("MotoProxyCalendar", Log.DEBUG)) {
                Log.d("MotoProxyCalendar", "Calendar data changed: connected:"
                        + mIsDeviceConnected + ", watch face classic:" + mIsClassicWatchFace);
            }

            // Before initialization the watch face type is unknown, so initial detection is
            // requested instead of a possibly unneeded calendar push.
            if (!mIsWatchFaceInitialized) {
                detectInitialStatus(context);
            } else if (mIsClassicWatchFace && mIsDeviceConnected) {
                updateCalendar(context);
            }
        }
    }

    /**
     * Sends an explicit intent by class name within this app's own package, so only that service
     * receives the update request.
     */
    private static void updateCalendar(Context context) {
        Intent calendarIntent = new Intent(
                "com.motorola.motoproxy.MotoProxyIntentService.UPDATE_CALENDAR");
        calendarIntent.setClassName(context.getPackageName(), MotoProxyIntentService.class.getName());
        context.startService(calendarIntent);
        if (Log.isLoggable("MotoProxyCalendar", Log.DEBUG)) {
            Log.d("MotoProxyCalendar", "update calendar: start intent service");
        }
    }

    private static void dumpCalendarEvent(String header, long id, long begin, long end,
            int selfAttendeeStatus) {
        // The dates are formatted only when debug logging is enabled, which avoids the formatting
        // cost for every row otherwise.
        if (Log.isLoggable("MotoProxyCalendar", Log.DEBUG)) {
            String beginTime = DATA_FORMAT_INSTANCE.format(new Date(begin));
            String endTime = DATA_FORMAT_INSTANCE.format(new Date(end));
            Log.d("MotoProxyCalendar", header + "event id:" + id + ",status:"
                    + selfAttendeeStatus + ",begin:" + beginTime + ",end:" + endTime);
        }
    }

    public static boolean isInitialized() {
        return mIsWatchFaceInitialized;
    }

    public static void detectInitialStatus(Context context) {
        // A null context is ignored silently, and no detection is started.
        if (context != null) {
            Intent initialIntent = new Intent(
                    "com.motorola.motoproxy.MotoProxyIntentService.INITIAL_DETECT");
            initialIntent.setClassName(context.getPackageName(), MotoProxyIntentService.class.getName());
            context.startService(initialIntent);
        }
    }

    /**
     * Returns false when nothing was ever saved. Marks the state initialized even in that case, so
     * a default value counts as known.
     */
    public static void loadSavedWatchFace(Context context) {
        mIsClassicWatchFace = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("preference_watch_face_classic", false);
        if (Log.isLoggable("MotoProxyCalendar", Log.DEBUG)) {
            Log.d("MotoProxyCalendar", "load watch face=" + mIsClassicWatchFace);
        }
        mIsWatchFaceInitialized = true;
    }

    public static void saveWatchFace(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("preference_watch_face_classic", mIsClassicWatchFace);
        // apply() commits to memory right away and writes to disk in the background, without
        // reporting failure.
        editor.apply();
        if (Log.isLoggable("MotoProxyCalendar", Log.DEBUG)) {
            Log.d("MotoProxyCalendar", "save watch face=" + mIsClassicWatchFace);
        }
    }
}
