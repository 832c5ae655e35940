/*
 * Receives checkin data relayed from another device as a broadcast carrying a wearable
 * PutDataRequest, decodes its DataMap and stores it through the Checkin content provider. The
 * map's checkinDataType picks the path: "events" inserts one row into the checkin event table, and
 * "properties" copies up to three device properties into Checkin properties. The context from
 * onReceive is kept in a field that both handlers read, so it is set before the worker thread
 * starts. An intent with an empty or different action, an extra that is not a PutDataRequest, or a
 * map without a type is dropped, with a log at most.
 */
package com.motorola.checkin.collector;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.checkin.api.Checkin;

/**
 * CheckinDataHandler receives checkin data from the source device.
 * 
 * 
 */
public class CheckinDataHandler extends BroadcastReceiver {

    /**
     * Set on each matching broadcast and read by the handlers on the worker thread; it holds only
     * the latest receiver context.
     */
    private Context mContext;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            Log.e("CWCheckin", "Invalid action of intent received!");
        } else if("com.motorola.motoproxy.APPS.CHECKIN_V1".equals(action)) {

            mContext = context;
            // A missing extra, or one of another type, fails the instanceof check below and is
            // dropped without a log.
            final Parcelable dataObj = intent.getParcelableExtra("data_item_changed");
            if (dataObj instanceof PutDataRequest) {
                final PutDataRequest request = (PutDataRequest) dataObj;
                // The request's byte payload is decoded back into the DataMap that the sender
                // serialized.
                final DataMap dataMap = DataMap.fromByteArray(request.getData());
                Log.d("CWCheckin", "CheckinDataHandler: Checkin data received: " + dataMap);
                Log.d("CWCheckin", "CheckinDataHandler: dataMap=" + dataMap.keySet());

                // Handle Checkin data based on the data type in new thread.
                if (dataMap.containsKey("checkinDataType")) {
                    // A null or unknown type matches neither branch, so the thread then does
                    // nothing.
                    final String checkinDataType = dataMap
                            .getString("checkinDataType");
                    Log.d("CWCheckin", "CheckinDataHandler: checkinDataType=" + checkinDataType);
                    final Thread thread = new Thread() {
                        public void run() {
                            if ("events".equals(checkinDataType)) {
                                onCheckinEventReceived(dataMap);
                            } else if ("properties"
                                    .equals(checkinDataType)) {
                                onCheckinPropertiesReceived(dataMap);
                            }
                        }
                    };
                    thread.start();
                    try {
                        // Joining makes onReceive wait for the thread, so the work still finishes
                        // inside the broadcast call. If the wait is interrupted, it ends early and
                        // the thread keeps running on its own.
                        thread.join();
                    } catch (InterruptedException e) {
                        Log.e("CWCheckin", "CheckinDataHandler: Exception occurs while handle Checkin data: " + e);
                    }
                }
            }
        }
    }

    /**
     * This function is to save the device properties received from host device to local, including
     * DEVICE_PROPERTIES, DEVICE_INFO and SW_VERSION.
     * 
     * @param data
     */
    private void onCheckinPropertiesReceived(DataMap data) {

        // Save property of SW_VERSION.
        if (data.containsKey(Checkin.Properties.Tag.SW_VERSION.name())) {
            // Each property is written only if its key, the enum constant's name such as
            // "SW_VERSION", is present. A map carrying some of the three updates just those
            // properties.
            final String swVersion = data.getString(Checkin.Properties.Tag.SW_VERSION.name());
            Checkin.setProperty(mContext.getContentResolver(), Checkin.Properties.Tag.SW_VERSION,
                    swVersion);
            Log.d("CWCheckin", "CheckinDataHandler: [Property] SW_VERSION"
                    + "=" + swVersion);
        }

        // Save property of DEVICE_PROPERTIES.
        if (data.containsKey(Checkin.Properties.Tag.DEVICE_PROPERTIES.name())) {
            final String deviceProps = data.getString(Checkin.Properties.Tag.DEVICE_PROPERTIES
                    .name());
            Checkin.setProperty(mContext.getContentResolver(),
                    Checkin.Properties.Tag.DEVICE_PROPERTIES, deviceProps);
            Log.d("CWCheckin", "CheckinDataHandler: [Property] DEVICE_PROPERTIES"
                    + "=" + deviceProps);
        }

        // Save property of DEVICE_INFO.
        if (data.containsKey(Checkin.Properties.Tag.DEVICE_INFO.name())) {
            final String deviceInfo = data.getString(Checkin.Properties.Tag.DEVICE_INFO.name());
            Checkin.setProperty(mContext.getContentResolver(),
                    Checkin.Properties.Tag.DEVICE_INFO, deviceInfo);
            Log.d("CWCheckin", "CheckinDataHandler: [Property] DEVICE_INFO"
                    + "=" + deviceInfo);
        }
    }

    /**
     * This function is to save a Checkin Event received from host device to the local Checkin
     * event table.
     * 
     * @param data
     */
    private void onCheckinEventReceived(DataMap data) {

        // If a key is missing, the DataMap getters return a null string or a date of 0, and these
        // are stored as they are.
        final String tag = data.getString("tag");
        final String value = data.getString("value");
        final long date = data.getLong("date");
        try {
            Uri.Builder uriBuilder = Checkin.Events.CONTENT_URI.buildUpon();
            // The query parameter tagType=eventTags is added to the events URI, so the insert
            // carries the tag type along with the row.
            uriBuilder.appendQueryParameter("tagType", "eventTags");
            ContentValues values = new ContentValues();
            values.put("tag", tag);
            // The event name column is stored empty; the received value string goes into the value
            // column whole.
            values.put("name", "");
            values.put("value", value);
            values.put("date", date);
            mContext.getContentResolver().insert(uriBuilder.build(), values);
        } catch (IllegalArgumentException iae) {
            // An IllegalArgumentException is logged as a warning and an SQLException as an error;
            // in both cases the event is dropped.
            Log.w("CWCheckin", "Can't log event " + tag + ": " + iae);
        } catch (SQLException exp) {
            Log.e("CWCheckin", "Can't log event " + tag, exp);
        }
    }
}
