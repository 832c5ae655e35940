/*
 * Holds the peek area Rect by reference; EventManager passes its own stored copy.
 */
package com.motorola.loop.events;

import android.graphics.Rect;

public class PeekLocationEvent extends Event {
    private final Rect mLocation;

    public PeekLocationEvent(Rect location) {
        super(Type.PEEK_LOCATION);
        mLocation = location;
    }

    public Rect getLocation() {
        return mLocation;
    }
}
