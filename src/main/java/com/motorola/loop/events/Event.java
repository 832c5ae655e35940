package com.motorola.loop.events;

/**
 * Base of everything the EventManager queues and hands to the actors subscribed to its type.
 */
public class Event {
    public enum Type {
        ALL,
        NONE,
        FRAME,
        TIME_CHANGE_SECOND,
        TIME_CHANGE_MINUTE,
        TIME_CHANGE_HOUR,
        TOUCH,
        ORIENTATION,
        WEATHER,
        CALENDAR_UPDATE,
        NOTIFICATION_UPDATE,
        PEEK_LOCATION,
        OVERLAY_COLOR,
        PERMISSION_CHANGE,
        BODY_DATA,
        LEFT_DIAL,
        CENTER_DIAL,
        RIGHT_DIAL,
        SET_TEXTURE,
        SET_PARAM,
        SET_VECTOR
    }

    private final Type mType;

    public Event(Type type) {
        mType = type;
    }

    public Type getType() {
        return mType;
    }
}
