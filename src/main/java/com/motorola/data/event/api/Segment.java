/*
 * Collects a segment's attributes as strings and writes them as semicolon-terminated items for
 * Event.serializeEvent. Every public setValue turns its value into a string and passes it to
 * putNamed (string keys) or putIndexed (integer positions). Both check the input, record the mode
 * through Utils.getSerializationType and store into one of two maps. serializeValues then reads
 * whichever map matches the mode.
 */
package com.motorola.data.event.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A named group of attributes, set either all by name or all by position (starting at 1). Values
 * are kept as strings; lists become "a,b" and maps "k=v,k2=v2".
 */
public class Segment {

    private final String mName;
    /**
     * Stays NOT_INTIALIZED until a value is accepted; in that state serializeValues returns an
     * empty builder.
     */
    private IEvent.Serialization mSerialization = IEvent.Serialization.NOT_INTIALIZED;
    /**
     * Insertion order is kept, so names come out in the order first set; setting an existing name
     * again replaces its value in place.
     */
    private final Map<String, String> mNamedValues = new LinkedHashMap<String, String>();
    /**
     * Sorted by position, so lastKey gives the highest position set.
     */
    private final TreeMap<Integer, String> mIndexedValues = new TreeMap<Integer, String>();

    public Segment(String name) throws IllegalArgumentException {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Segment: name must not be empty");
        }
        mName = name;
    }

    /**
     * Numbers and booleans become their Java string forms, e.g. 2.5 gives "2.5" and true gives
     * "true".
     */
    public void setValue(String key, long value) throws IllegalArgumentException {
        putNamed(key, Long.toString(value));
    }

    public void setValue(String key, int value) throws IllegalArgumentException {
        putNamed(key, Integer.toString(value));
    }

    public void setValue(String key, String value) throws IllegalArgumentException {
        putNamed(key, value);
    }

    public void setValue(String key, double value) throws IllegalArgumentException {
        putNamed(key, Double.toString(value));
    }

    public void setValue(String key, boolean value) throws IllegalArgumentException {
        putNamed(key, Boolean.toString(value));
    }

    public void setValue(String key, ArrayList<Object> value) throws IllegalArgumentException {
        putNamed(key, listValue(value));
    }

    public void setValue(String key, HashMap<String, Object> value) throws IllegalArgumentException {
        putNamed(key, mapValue(value));
    }

    public void setValue(int index, int value) throws IllegalArgumentException {
        putIndexed(index, Integer.toString(value));
    }

    public void setValue(int index, long value) throws IllegalArgumentException {
        putIndexed(index, Long.toString(value));
    }

    public void setValue(int index, String value) throws IllegalArgumentException {
        putIndexed(index, value);
    }

    public void setValue(int index, double value) throws IllegalArgumentException {
        putIndexed(index, Double.toString(value));
    }

    public void setValue(int index, boolean value) throws IllegalArgumentException {
        putIndexed(index, Boolean.toString(value));
    }

    public void setValue(int index, ArrayList<Object> value) throws IllegalArgumentException {
        putIndexed(index, listValue(value));
    }

    public void setValue(int index, HashMap<String, Object> value) throws IllegalArgumentException {
        putIndexed(index, mapValue(value));
    }

    /**
     * The attributes as "name=value;" or "value;" items, in the order set (by position for
     * positional attributes; a gap stays empty).
     */
    StringBuilder serializeValues() {
        StringBuilder out = new StringBuilder();
        if (mSerialization == IEvent.Serialization.NAME_VALUE) {
            for (Map.Entry<String, String> entry : mNamedValues.entrySet()) {
                out.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
            }
        } else if (mSerialization == IEvent.Serialization.POSITION) {
            // The mode is POSITION only after a put has succeeded, so the map is not empty here.
            // With positions 1 and 3 set to "a" and "c", the loop writes "a;;c;".
            int last = mIndexedValues.lastKey();
            for (int i = 1; i <= last; i++) {
                String value = mIndexedValues.get(i);
                out.append(value == null ? "" : value).append(';');
            }
        }
        return out;
    }

    private void putNamed(String key, String value) {
        // An '=' or ';' in a name would split the name=value; item in the wrong place, so such
        // names are refused.
        if (key == null || key.isEmpty() || key.indexOf('=') >= 0 || key.indexOf(';') >= 0) {
            throw new IllegalArgumentException("Invalid attribute name: " + key);
        }
        checkValue(value);
        // Checks come first, so a rejected attribute leaves the mode and the maps unchanged.
        mSerialization = Utils.getSerializationType(mSerialization, IEvent.Serialization.NAME_VALUE);
        // ';' ends an item, so it is stored as ','; "x;y" is kept as "x,y".
        mNamedValues.put(key, value.replace(';', ','));
    }

    private void putIndexed(int index, String value) {
        // Positions start at 1 because serializeValues walks from 1 up to the highest one.
        if (index < 1) {
            throw new IllegalArgumentException("Invalid attribute position: " + index);
        }
        checkValue(value);
        mSerialization = Utils.getSerializationType(mSerialization, IEvent.Serialization.POSITION);
        mIndexedValues.put(index, value.replace(';', ','));
    }

    private static void checkValue(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Attribute value must not be blank");
        }
    }

    private static String listValue(ArrayList<Object> value) {
        // A null collection is refused here, before Utils formats it.
        if (value == null) {
            throw new IllegalArgumentException("Attribute value must not be null");
        }
        return Utils.parseListAttributes(value);
    }

    private static String mapValue(HashMap<String, Object> value) {
        if (value == null) {
            throw new IllegalArgumentException("Attribute value must not be null");
        }
        // The map is copied into a LinkedHashMap before Utils formats it.
        return Utils.parseMapAttributes(new LinkedHashMap<String, Object>(value));
    }
}
