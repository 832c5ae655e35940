/*
 * Carries one dial slot's wearable ComplicationData to its subscribers; the event type, LEFT_DIAL,
 * CENTER_DIAL or RIGHT_DIAL, tells which slot.
 */
package com.motorola.loop.events;

import android.support.wearable.complications.ComplicationData;

public class DialUpdateEvent extends Event {

    private ComplicationData mData;

    public ComplicationData getData() {
        return mData;
    }

    protected DialUpdateEvent() {
        super(null);
    }

    /**
     * type is LEFT_DIAL, CENTER_DIAL or RIGHT_DIAL.
     */
    DialUpdateEvent(Type type, ComplicationData data) {
        super(type);
        mData = data;
    }
}
