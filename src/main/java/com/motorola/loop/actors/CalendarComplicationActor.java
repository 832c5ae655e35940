/*
 * A permission-gated complication button for calendar access. It names READ_CALENDAR and its error
 * icon for the base class, and once the permission is granted it sends an in-process broadcast
 * asking the calendar provider to refresh.
 */
package com.motorola.loop.actors;

import android.Manifest;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.loop.utils.Resources;

public class CalendarComplicationActor extends RequestPermissionsButtonActor {
    private static final String TAG = CalendarComplicationActor.class.getSimpleName();

    public CalendarComplicationActor() {
        super();
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new CalendarComplicationActor();
    }

    @Override
    public String getPermission() {
        return Manifest.permission.READ_CALENDAR;
    }

    @Override
    public int getPermissionErrorResourceId() {
        return Resources.CALENDAR_PERMISSIONS_ICON;
    }

    /**
     * The broadcast goes only to receivers in this process and carries no extras.
     */
    @Override
    public void permissionChangedToEnabled() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        Intent intent = new Intent("com.motorola.loop.REFRESH_CALENDAR_PROVIDER");
        broadcastManager.sendBroadcast(intent);
    }
}
