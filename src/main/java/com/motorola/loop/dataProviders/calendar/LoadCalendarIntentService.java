/*
 * Runs calendar queries off the main thread on behalf of CalendarDataProvider. sendActionUpdate
 * starts the service and puts the caller's ResultReceiver in an extra. IntentService handles these
 * intents one at a time on its worker thread, and onHandleIntent passes the receiver on to
 * updateCalendarData. If READ_CALENDAR is granted, that method reads event instances from the
 * wearable calendar for the next 24 hours and skips declined ones. It then sends the rest back as
 * a CalendarComplicationData with RESULT_UPDATE_SUCCESS.
 */
package com.motorola.loop.dataProviders.calendar;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.support.wearable.provider.WearableCalendarContract;

import com.motorola.loop.data.complications.CalendarComplicationData;
import com.motorola.loop.events.CalendarDataItem;
import com.motorola.loop.utils.Log;

import java.util.ArrayList;

public class LoadCalendarIntentService  extends IntentService {
    private static final String TAG = CalendarDataProvider.TAG;

    static final String ACTION_UPDATE_CALENDAR_DATA = "com.motorola.loop.intent.action.UPDATE_CALENDAR_DATA";
    static final String EXTRA_RESULT_RECEIVER = "com.motorola.loop.intent.extra.RESULT_RECEIVER";

    /**
     * Keeps only calendars whose account name equals their own owner-account column, which is a
     * column-to-column comparison rather than a bound value. The calendars must also be visible
     * and sync events, and the two placeholders take their values from SelectionArgs.
     */
    private static final String SelectionString = "("
            + "( " + CalendarContract.Calendars.ACCOUNT_NAME + " = ownerAccount )"
            + " AND ( " + CalendarContract.Calendars.VISIBLE + " = ?)"
            + " AND ( " + CalendarContract.Calendars.SYNC_EVENTS +" = ?)"
            + ")";

    /**
     * These values bind in order to VISIBLE and SYNC_EVENTS, and their count must match the number
     * of placeholders in SelectionString.
     */
    private static final String[] SelectionArgs = new String[]{
            "1",
            "1"
    };

    /**
     * The columns are read from each row by name lookups below, so their order here does not
     * matter.
     */
    private static final String[] CALENDAR_PROJECTION = new String[] {
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.SELF_ATTENDEE_STATUS
    };

    /**
     * Requests from several triggers queue up in the IntentService, and each one runs a full query
     * in turn.
     */
    static void sendActionUpdate(Context context, ResultReceiver updateReceiver) {
        Intent i = new Intent(context, LoadCalendarIntentService.class);
        i.setAction(ACTION_UPDATE_CALENDAR_DATA);
        i.putExtra(EXTRA_RESULT_RECEIVER, updateReceiver);
        context.startService(i);
    }

    public LoadCalendarIntentService() {
        // IntentService uses this name for its worker thread.
        super("LoadCalendarIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            Log.d(TAG, "onHandleIntent: " + action);
            switch (action) {
                case ACTION_UPDATE_CALENDAR_DATA: {
                    // A missing extra yields null, which updateCalendarData treats as nothing to
                    // do.
                    ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
                    updateCalendarData(resultReceiver);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void updateCalendarData(ResultReceiver resultReceiver) {
        // Without a receiver there is nowhere to send the result, so the query is skipped
        // entirely.
        if (resultReceiver == null) {
            return;
        }

        final Context context = getApplicationContext();

        // Without READ_CALENDAR nothing is sent back, so the provider gets no update from this
        // request.
        if(ContextCompat.checkSelfPermission (context,android.Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG,"Calendar permissions not granted");
            return;
        }

        // Fetch will try to find everything in the next 24 hours.
        long beginTime = System.currentTimeMillis();
        // 24*60*60*1000 is 86,400,000 ms, which is one day and fits in an int. For example, a
        // beginTime of 1,000,000 gives an endTime of 87,400,000.
        long endTime = beginTime + (24*60*60*1000);

        final Uri.Builder builder =
                WearableCalendarContract.Instances.CONTENT_URI.buildUpon();
        // The instances URI takes the time range as two appended ids, start first and then end, so
        // the order of these two appends matters.
        ContentUris.appendId(builder, beginTime);
        ContentUris.appendId(builder, endTime);
        // If query returns null, the block below is skipped and no result is sent.
        final Cursor cursor = context.getContentResolver()
                .query(builder.build(), CALENDAR_PROJECTION,
                        SelectionString, SelectionArgs, null);

        if (cursor != null) {
            final int indexCalendarId = cursor.getColumnIndex(
                    CalendarContract.Instances.CALENDAR_ID);
            final int indexEventId = cursor.getColumnIndex(
                    CalendarContract.Instances.EVENT_ID);
            final int indexEventBegin = cursor.getColumnIndex(
                    CalendarContract.Instances.BEGIN);
            final int indexEventEnd = cursor.getColumnIndex(
                    CalendarContract.Instances.END);
            final int indexEventAllDay = cursor.getColumnIndex(
                    CalendarContract.Instances.ALL_DAY);
            final int indexAttendeeStatus = cursor.getColumnIndex(
                    CalendarContract.Instances.SELF_ATTENDEE_STATUS);

            // The row count is only an upper bound, because declined rows leave the final list
            // shorter.
            ArrayList<CalendarDataItem> calendarDataItems =
                    new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                // ignore if the invitation is declined
                final int attendeeStatus = cursor.getInt(indexAttendeeStatus);
                // Only declined instances are skipped. Every other status, including no response,
                // is kept.
                if (attendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) {
                    continue;
                }
                final CalendarDataItem calendarItem = new CalendarDataItem();
                calendarItem.id = cursor.getLong(indexCalendarId);
                calendarItem.eventId = cursor.getLong(indexEventId);
                calendarItem.begin = cursor.getLong(indexEventBegin);
                calendarItem.end = cursor.getLong(indexEventEnd);
                // allDay stores the raw int from the column, not a boolean.
                calendarItem.allDay = cursor.getInt(indexEventAllDay);

                calendarDataItems.add(calendarItem);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }

            Log.d(TAG, "Total calendar events in next 24 hours: " + calendarDataItems.size());

            // An empty list is still sent, so the client learns that the window has no events.
            CalendarComplicationData complicationData = new CalendarComplicationData();
            complicationData.setCalendarData(calendarDataItems);
            Bundle resultData = new Bundle();
            resultData.putParcelable(CalendarDataProvider.CalendarUpdateReceiver.KEY_CALENDAR_DATA, complicationData);
            // Once a cursor was obtained, this is always sent with RESULT_UPDATE_SUCCESS.
            // CalendarUpdateReceiver then reads the data back by KEY_CALENDAR_DATA.
            resultReceiver.send(CalendarDataProvider.CalendarUpdateReceiver.RESULT_UPDATE_SUCCESS, resultData);
        }
    }
}
