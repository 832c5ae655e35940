/*
 * Wraps notification complication data for NOTIFICATION_UPDATE subscribers; null or other input
 * leaves getData() null. The package-private constructor keeps construction inside this package.
 */
package com.motorola.loop.events;

import android.os.Parcelable;

import com.motorola.loop.data.complications.NotifComplicationData;

public class NotificationUpdateEvent extends Event {
    private NotifComplicationData mData;

    NotificationUpdateEvent(Parcelable notificationData) {
        super(Type.NOTIFICATION_UPDATE);
        if (notificationData != null && notificationData instanceof NotifComplicationData) {
            mData = (NotifComplicationData) notificationData;
        }
    }

    public NotifComplicationData getData() {
        return mData;
    }
}
