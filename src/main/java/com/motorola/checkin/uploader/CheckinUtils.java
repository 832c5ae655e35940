/*
 * Sends checkin requests and their results between components as broadcast intents. A requester
 * calls sendCheckin or sendFastTrackedCheckin, which broadcast the request action with an integer
 * id. A receiver added through registerSink reads these fields with the get helpers and answers
 * with sendCheckinResponse, which reaches receivers added through registerSource. Enum values
 * travel as their name strings and are parsed back with valueOf, so both sides need the same
 * constants.
 */
package com.motorola.checkin.uploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Common Checkin Ids, Error Codes and Broadcast calls
 */
public class CheckinUtils {
    /**
     * Travels in a response intent as its constant name, so renaming a constant breaks any
     * receiver that parses the old name.
     */
    public enum Error {
        /** Request Successful -- no problems */
        ERROR_OK,
        /** Request could not be performed -- no radio */
        ERROR_RADIO,
        /** Request could not be performed -- no Net connection */
        ERROR_NET,
        /** Already exists */
        ERROR_ALREADY,
        /** Bad credentials */
        ERROR_CREDS,
        /** The request or response had insufficient data */
        ERROR_FAIL,
        /** Settings not sent with body */
        ERROR_NO_SETTINGS,
        /** Web service was down */
        ERROR_NO_WS,
    }

    public enum FastTrackType {
        // the fast track type is not known/undefined
        UNKNOWN,
        // triggered by DIFS
        DIFS,
        // triggered by MOTOCARE
        MOTOCARE,
        // triggered by secret code
        SECRET_CODE
    }

    /**
     * Requests and responses use separate actions, so a receiver added through registerSource
     * never sees requests.
     */
    private static final String CHECKIN_REQUEST = "com.motorola.checkin.Action.CHECKIN";
    private static final String CHECKIN_RESPONSE = "com.motorola.checkin.Action.CHECKIN_RESPONSE";
    public static final String EXTRA_REQUEST_ID = "com.motorola.blur.service.blur.checkin.request_id";
    public static final String EXTRA_ERROR      = "com.motorola.blur.service.blur.checkin.error";
    public static final String EXTRA_FASTTRACKED = "com.motorola.blur.service.blur.checkin.fast_tracked";
    public static final String EXTRA_FASTTRACK_TYPE = "com.motorola.blur.service.blur.checkin.fast_track_type";

    public static final void sendCheckin(Context c, int id) {
        Intent i = new Intent(CHECKIN_REQUEST);
        i.putExtra(EXTRA_REQUEST_ID, id);
        c.sendBroadcast(i);
    }

    /**
     * Adds a true fast-track flag and the type's name to the plain request fields; type must not
     * be null because its name is read here.
     */
    public static final void sendFastTrackedCheckin(Context c, int id, FastTrackType type) {
        Intent i = new Intent(CHECKIN_REQUEST);
        i.putExtra(EXTRA_REQUEST_ID, id);
        i.putExtra(EXTRA_FASTTRACKED, true);
        i.putExtra(EXTRA_FASTTRACK_TYPE, type.toString());
        c.sendBroadcast(i);
    }

    public static final boolean isCheckinFastTracked(Intent i) {
        return i.getBooleanExtra(EXTRA_FASTTRACKED, false);
    }

    /**
     * With no type extra, as with a request from sendCheckin, this gives UNKNOWN; a string that
     * names no constant makes valueOf throw.
     */
    public static FastTrackType getFastTrackType(Intent i) {
        final String type = i.getStringExtra(EXTRA_FASTTRACK_TYPE);
        return (type == null) ? FastTrackType.UNKNOWN : FastTrackType.valueOf(type);
    }

    /**
     * Gives 0 when the extra is absent, so an id of 0 looks the same as a missing id.
     */
    public static final int getRequestId(Intent i) {
        return i.getIntExtra(EXTRA_REQUEST_ID, 0);
    }

    public static final void sendCheckinResponse(Context c, int id, Error e) {
        Intent i = new Intent(CHECKIN_RESPONSE);
        i.putExtra(EXTRA_REQUEST_ID, id);
        i.putExtra(EXTRA_ERROR, e.toString());
        c.sendBroadcast(i);
    }

    /**
     * Expects an intent built by sendCheckinResponse, which always sets the error extra, and maps
     * that name back to its constant.
     */
    public static final Error getError(Intent i) {
        return Error.valueOf(i.getStringExtra(EXTRA_ERROR));
    }

    public static final void registerSource(Context c, BroadcastReceiver r) {
        IntentFilter fi =new IntentFilter();
        fi.addAction(CHECKIN_RESPONSE);
        c.registerReceiver(r, fi);
    }

    public static final void registerSink(Context c, BroadcastReceiver r) {
        IntentFilter fi = new IntentFilter();
        fi.addAction(CHECKIN_REQUEST);
        c.registerReceiver(r, fi);
    }

    public static final void unregisterSync(Context c, BroadcastReceiver r) {
        c.unregisterReceiver(r);
    }
}
