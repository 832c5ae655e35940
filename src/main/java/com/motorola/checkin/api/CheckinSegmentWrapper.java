/*
 * Wraps a Segment created from a name and forwards each value to it, so callers can fill in a
 * checkin segment through one class. Values go in either by string key or by integer index, with
 * one overload per supported type: int, long, String, double, boolean, ArrayList and HashMap. The
 * filled segment is handed back through getSegment.
 */
package com.motorola.checkin.api;

import com.motorola.data.event.api.Segment;

import java.util.ArrayList;
import java.util.HashMap;

public final class CheckinSegmentWrapper {
    
    /**
     * Package-private, so other classes in this package can reach the segment directly as well as
     * through getSegment.
     */
    Segment mCheckinSegmentImpl;
    
    public CheckinSegmentWrapper(String name) {
        mCheckinSegmentImpl = new Segment(name);
    }

    /**
     * Get Segment Object
     *
     * @return the wrapped segment
     */
    public Object getSegment() {
        // Typed as Object, so callers must cast it back to Segment to use it.
        return mCheckinSegmentImpl;
    }

    /**
     * None of these setters catch anything, so any IllegalArgumentException raised by the segment
     * reaches the caller unchanged.
     */
    public void setValue(String key, long value) throws IllegalArgumentException {
        mCheckinSegmentImpl.setValue(key, value);
    }
    public void setValue(String key, int value) throws IllegalArgumentException {
        mCheckinSegmentImpl.setValue(key, value);
    }
    public void setValue(String key, String value) throws IllegalArgumentException {
        mCheckinSegmentImpl.setValue(key, value);
    }
    public void setValue(String key, double value) throws IllegalArgumentException {
        mCheckinSegmentImpl.setValue(key, value);
    }
    public void setValue(String key, boolean value) throws IllegalArgumentException {
        mCheckinSegmentImpl.setValue(key, value);
    }
    public void setValue(String key, ArrayList<Object> value) throws IllegalArgumentException {
        mCheckinSegmentImpl.setValue(key, value);
    }
    public void setValue(String key, HashMap<String, Object> value) throws IllegalArgumentException {
        mCheckinSegmentImpl.setValue(key, value);
    }
    /**
     * The index-based setters mirror the keyed ones type for type and pass the index on as given;
     * no range check happens here.
     */
    public void setValue(int index, int value) throws IllegalArgumentException {
        mCheckinSegmentImpl.setValue(index, value);
    }
    public void setValue(int index, long value) throws IllegalArgumentException {
        mCheckinSegmentImpl.setValue(index, value);
    }
    public void setValue(int index, String value) throws IllegalArgumentException {
        mCheckinSegmentImpl.setValue(index, value);
    }
    public void setValue(int index, double value) throws IllegalArgumentException {
        mCheckinSegmentImpl.setValue(index, value);
    }
    public void setValue(int index, boolean value) throws IllegalArgumentException {
        mCheckinSegmentImpl.setValue(index, value);
    }
    public void setValue(int index, ArrayList<Object> value) throws IllegalArgumentException {
        mCheckinSegmentImpl.setValue(index, value);
    }
    public void setValue(int index, HashMap<String, Object> value) throws IllegalArgumentException {
        mCheckinSegmentImpl.setValue(index, value);
    }

}
