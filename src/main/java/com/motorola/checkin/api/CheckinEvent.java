package com.motorola.checkin.api;

import android.content.ContentResolver;
import android.util.Log;

import com.motorola.data.event.api.Event;

/**
 * This class defines the service related checkin data.
 *
 */
public final class CheckinEvent extends Event {

    /**
     * Constructor of the checkin event object, without a timestamp.
     *
     * @param tag
     *            The tag for the checkin event.
     * @param segmentName
     *            The event name for the checkin event.
     * @param version
     *            The version of the checkin event.
     * @throws IllegalArgumentException
     *             if tag is invalid.
     */
    public CheckinEvent(String tag, String segmentName, String version) throws IllegalArgumentException {
        super(tag, segmentName, version);
    }

    /**
     * Constructor of the checkin event object, with specified timestamp.
     *
     * @param tag
     *            The tag for the checkin event.
     * @param segmentName
     *            The event name for the checkin event.
     * @param version
     *            The version of the checkin event.
     * @param timestamp
     *            The specified timestamp.
     * @throws IllegalArgumentException
     *             if tag is invalid.
     */
    public CheckinEvent(String tag, String segmentName, String version, long timestamp)
            throws IllegalArgumentException {
        super(tag, segmentName, version, timestamp);
    }

    @Override
    public void publish(Object object) throws Exception {
        if (!(object instanceof ContentResolver)) {
            throw new IllegalArgumentException(
                    "CheckinEvent:publish input object has to be of type ContentResolver");
        }
        String tag = getTagName();
        String eventName = getEventName();
        try {
            String payload = serializeEvent().toString();
            Log.d("Checkin", "publish the event [tag = " + tag + " event name = " + eventName + "]");
            Checkin.logEvent(((ContentResolver) object), tag, eventName, payload,
                    "eventTags");
        } catch (IllegalArgumentException ie) {
            Log.e("Checkin", "CheckinEvent:publish Cannot publish event " + getTagName(), ie);
            throw ie;
        } catch (Exception e) {
            Log.e("Checkin", "CheckinEvent:publish Cannot publish event " + getTagName(), e);
            throw e;
        }
    }

}
