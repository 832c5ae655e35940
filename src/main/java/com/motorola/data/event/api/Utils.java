/*
 * Flattens event attribute values into comma-separated strings and checks that a serialization
 * mode, once chosen, is not changed. getStringValueofObject converts scalars directly and hands
 * ArrayList and LinkedHashMap values to parseListAttributes and parseMapAttributes, which call it
 * back for each element, so nested collections are handled by mutual recursion. The two parse
 * methods throw IllegalArgumentException when any element converts to null. getSerializationType
 * is independent: callers pass in their current mode and get back the mode to store.
 */
package com.motorola.data.event.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Utils {

    /**
     * Only NOT_INTIALIZED may be replaced, so the first request fixes the mode. For example,
     * NOT_INTIALIZED plus a requested mode returns that mode, and the same mode requested again
     * returns it unchanged. A different mode throws IllegalArgumentException.
     */
    public static IEvent.Serialization getSerializationType(IEvent.Serialization currentSerialization,
            IEvent.Serialization requestedSerializationType) {
        if (currentSerialization == IEvent.Serialization.NOT_INTIALIZED) {
            return requestedSerializationType;
        }

        if (requestedSerializationType == currentSerialization) {
            return currentSerialization;
        }

        throw new IllegalArgumentException("Attributes already requested to be serialized"
                + " as: " +  currentSerialization.toString()
                + "Cannot change serialization to: " + requestedSerializationType.toString());
    }

    /**
     * Creates a string value with
     * input = key -> value1, value2,...valueN
     * output = value1,value2,...,valueN
     */
    @SuppressWarnings("boxing")
    public static String parseListAttributes (List<Object> listValues) throws IllegalArgumentException {
        if (!listValues.isEmpty()) {
            StringBuilder stringValue = new StringBuilder();
            for (Object object : listValues) {
                String tempValue = getStringValueofObject(object);
                if (tempValue == null) {
                    throw new IllegalArgumentException("Could not convert the input Object " +
                            "to string value for attribute ");
                } else {
                    // Each value gets a trailing comma, so [1, "a", true] builds "1,a,true,"
                    // before the final comma is removed.
                    stringValue.append(tempValue).append(",");
                }
            }
            if (!stringValue.equals("")) {
                // Drops the last comma. Because the list is non-empty here, at least one comma was
                // appended.
                stringValue.deleteCharAt(stringValue.length() - 1);
            }
            return stringValue.toString();
        } else {
            return "";
        }
    }

    /**
     * Creates a string value with
     * input = key -> (key,value)
     * output = key=value,key=value,...
     */
    public static String parseMapAttributes (LinkedHashMap<String, Object> mapValues) {
        if (!mapValues.isEmpty()) {
            StringBuilder stringValue = new StringBuilder();
            for (Map.Entry<String, Object> entry : mapValues.entrySet()) {
                Object object = entry.getValue();
                String tempValue = getStringValueofObject(object);
                if (tempValue == null) {
                    throw new IllegalArgumentException("Could not convert the input Object " +
                            "to string value for attribute ");
                } else {
                    // For example, {a=1, b="x"} builds "a=1,b=x," and the final comma is then
                    // removed below. Keys are written as they are, without conversion.
                    stringValue.append(entry.getKey()).append("=").append(tempValue).append(",");
                }
            }
            if (!stringValue.equals("")) {
                stringValue.deleteCharAt(stringValue.length() - 1);
            }
            return stringValue.toString();
        } else {
            return "";
        }
    }

    /**
     * The instanceof checks run in order, and only the listed types are accepted. A null input
     * matches none of them.
     */
    public static String getStringValueofObject(Object object) throws IllegalArgumentException {
        String stringValue = null;
        try {
            if (object instanceof String) {
                stringValue = (String)object;
            } else if (object instanceof Integer) {
                stringValue = Integer.toString((Integer) object);
            } else if (object instanceof Boolean) {
                stringValue =  Boolean.toString((Boolean) object);
            } else if (object instanceof Double) {
                stringValue =  Double.toString((Double) object);
            } else if (object instanceof Long) {
                stringValue =  Long.toString((Long) object);
            } else if (object instanceof ArrayList) {
                stringValue = parseListAttributes((ArrayList) object);
            } else if (object instanceof LinkedHashMap){
                stringValue = parseMapAttributes((LinkedHashMap)object);
            } else {
                // This exception is caught just below, so an unknown type or null input yields
                // null instead.
                throw  new IllegalArgumentException("Event: Unknown object type"
                + " provided as input to setValue for Event");
            }
        } catch (Exception e) {
            /* Intentional no-op */
        }
        // The result is null whenever conversion failed, including failures inside nested lists or
        // maps. The parse methods turn that null into their own IllegalArgumentException.
        return stringValue;
    }
}
