/*
 * Holds one event's header (tag, event name, version, timestamp) and hands its attributes to a
 * Segment named after the event; serializeEvent joins the header with Segment.serializeValues. The
 * constructors check the header, and each setValue forwards to the segment.
 */
package com.motorola.data.event.api;

/**
 * An event: tag, event name, version and time, then its attributes. serializeEvent() gives
 * "[ID=name;ver=version;time=millis;name=value;...]" (or "...;value;value;]" for positional
 * attributes). Subclasses say where publish() sends it.
 */
public abstract class Event implements IEvent {

    private final String mTagName;
    private final String mEventName;
    private final String mVersion;
    private final long mTimestamp;
    private final Segment mValues;

    public Event(String tag, String eventName, String version) throws IllegalArgumentException {
        this(tag, eventName, version, System.currentTimeMillis());
    }

    public Event(String tag, String eventName, String version, long timestamp)
            throws IllegalArgumentException {
        // A tag needs one or more letters, digits, underscores or dots: "app.boot_1" passes, while
        // "app-boot" throws.
        if (tag == null || tag.isEmpty() || !tag.matches("[\\w.]+")) {
            throw new IllegalArgumentException("Event: invalid tag " + tag);
        }
        if (version == null || version.isEmpty()) {
            throw new IllegalArgumentException("Event: invalid version for " + tag);
        }
        // The Segment constructor rejects a null or empty event name, so that check happens here,
        // before any field is set.
        mValues = new Segment(eventName);
        mTagName = tag;
        mEventName = eventName;
        mVersion = version;
        mTimestamp = timestamp;
    }

    public String getTagName() {
        return mTagName;
    }

    public String getEventName() {
        return mEventName;
    }

    public StringBuilder serializeEvent() {
        StringBuilder out = new StringBuilder();
        // With event name "boot", version "1", time 1000 and one named attribute a=b, this yields
        // "[ID=boot;ver=1;time=1000;a=b;]".
        out.append("[ID=").append(mEventName).append(";ver=").append(mVersion)
                .append(";time=").append(mTimestamp).append(';');
        out.append(mValues.serializeValues());
        out.append(']');
        return out;
    }

    public void setValue(String name, String value) throws IllegalArgumentException {
        mValues.setValue(name, value);
    }

    public void setValue(int position, int value) throws IllegalArgumentException {
        mValues.setValue(position, value);
    }

    public abstract void publish(Object object) throws Exception;
}
