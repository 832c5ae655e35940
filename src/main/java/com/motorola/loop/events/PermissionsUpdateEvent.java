/*
 * Carries a permission change as an event typed PERMISSION_CHANGE, keeping the body only when it
 * is a PermissionComplicationData.
 */
package com.motorola.loop.events;

import android.os.Parcelable;

import com.motorola.loop.data.complications.PermissionComplicationData;

/**
 * Event meant to capture permission updates from a permission requester activity
 */
public class PermissionsUpdateEvent extends Event {
    private PermissionComplicationData mData;

    PermissionsUpdateEvent(Parcelable bodyData) {
        super(Type.PERMISSION_CHANGE);

        // A null or differently typed body leaves mData null, so getData callers must handle null.
        if (bodyData != null && bodyData instanceof PermissionComplicationData) {
            mData = (PermissionComplicationData) bodyData;
        }
    }

    public PermissionComplicationData getData() {
        return mData;
    }
}
