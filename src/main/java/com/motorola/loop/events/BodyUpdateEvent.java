package com.motorola.loop.events;

import android.os.Parcelable;

import com.motorola.loop.data.complications.BodyComplicationData;

/**
 * Event for body data update
*/
public class BodyUpdateEvent extends Event {

    private BodyComplicationData mData;

    public BodyComplicationData getData() {
        return mData;
    }

    /**
     * Protected, so only this package or subclasses can create one.
     */
    protected BodyUpdateEvent() {
        super(null);
    }

    /**
     * mData stays null unless the data is a BodyComplicationData.
     */
    BodyUpdateEvent(Parcelable bodyData) {
        super(Type.BODY_DATA);
        if (bodyData instanceof BodyComplicationData) {
            mData = (BodyComplicationData) bodyData;
        }
    }
}
