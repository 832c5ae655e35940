package com.motorola.checkin.api;

import com.motorola.data.event.api.Event;

/**
 * Facade for the Checkin Event
 *
 */
final public class CheckinEventWrapper {

    private Event mCheckinEventImpl;

    private static final String TAG = CheckinEventWrapper.class.getSimpleName();

    /**
     * Constructor of the object having a custom timestamp.
     *
     * @param tag
     * @param eventName
     * @param version
     * @param timestamp
     */
    public CheckinEventWrapper(String tag, String eventName, String version, long timestamp) {
        mCheckinEventImpl = new CheckinEvent(tag, eventName, version, timestamp);
    }

    /**
     * Constructor of the object without a custom timestamp.
     *
     * @param tag
     * @param eventName
     * @param version
     */
    public CheckinEventWrapper(String tag, String eventName, String version) {
        mCheckinEventImpl = new CheckinEvent(tag, eventName, version);
    }

    /**
     * Convert the entire event object and its name=value pairs into a presentation suitable for
     * logging.
     *
     * @return StringBuilder The string representation of this event.
     */
    public StringBuilder serializeEvent() {
        return mCheckinEventImpl.serializeEvent();
    }

    /**
     * Add a name-value value pair to the event.
     *
     * @param name
     *        name that uniquely identifies the event
     * @param value
     *        String containing the value
     * @exception IllegalArgumentException
     */
    public void setValue(String name, String value) throws IllegalArgumentException {
        mCheckinEventImpl.setValue(name, value);
    }

    /**
     * Add a name-value value pair to the event.
     *
     * @param position
     *        number that uniquely identifies the event
     * @param value
     *        integer containing the value
     * @exception IllegalArgumentException
     */
    public void setValue(int position, int value) throws IllegalArgumentException {
        mCheckinEventImpl.setValue(position, value);
    }

    /**
     * This method is used to publish the event to the checkin content provider.
     *
     * @param contentResolver
     *            will have to be of type ContentResolver. throws IllegalArgumentException if the
     *            argument is not of type ContentResolver.
     * @throws Exception
     */
    public void publish(Object contentResolver) throws IllegalArgumentException, Exception {
        mCheckinEventImpl.publish(contentResolver);
    }
}
