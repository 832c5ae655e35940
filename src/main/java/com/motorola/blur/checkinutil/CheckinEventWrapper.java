/*
 * Wraps a platform checkin event that is reached only through reflection, so callers can record
 * name/value pairs and publish them even where the event classes are absent. The static block
 * resolves the classes, constructors and methods once per class load. Each instance builds its own
 * reflected event in the constructor, and setValue and publish forward to it. Any failed lookup,
 * construction or call is logged and swallowed, so the wrapper falls back to doing nothing instead
 * of throwing.
 */
package com.motorola.blur.checkinutil;

import android.content.ContentResolver;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A Checkin Event wrapper. Defers all services to underlying reflected instance. Does not attempt to re-create
 * CheckinEvents. If setValue is called whose value is null, the value will be set as "null".
 */
public class CheckinEventWrapper {
    private static final String TAG = CheckinEventWrapper.class.getSimpleName();

    // Reflection
    private final Object mReflectedCheckinEvent;

    // Reflection Classes
    private static boolean sInitialized = false;
    private static Constructor<?> sConstructorCheckinEvent;
    private static Constructor<?> sConstructorCheckinEventTimestamp;
    private static Method sMethodAddSegment;
    private static Method sMethodGetEventName;
    private static Method sMethodGetTagName;
    private static Method sMethodGetTimestamp;
    private static Method sMethodGetVersion;
    private static Method sMethodSerializeEvent;
    private static Method sMethodSetNameValueBoolean;
    private static Method sMethodSetNameValueDouble;
    private static Method sMethodSetNameValueInt;
    private static Method sMethodSetNameValueLong;
    private static Method sMethodSetNameValueString;
    private static Method sMethodSetPositionValueInt;
    private static Method sMethodPublish;

    // Reflection Method Initialization
    static {
        do {
            // Any Throwable from the lookups, such as ClassNotFoundException or
            // NoSuchMethodException, lands in the catch below, so loading the wrapper class itself
            // never fails.
            try {
                Class<?> classEvent = Class.forName("com.motorola.data.event.api.Event");
                Class<?> classCheckin = Class.forName("com.motorola.android.provider.CheckinEvent");
                Class<?> classSegment = Class.forName("com.motorola.data.event.api.Segment");

                sConstructorCheckinEvent = classCheckin.getDeclaredConstructor(String.class, String.class, String.class);
                sConstructorCheckinEventTimestamp = classCheckin.getDeclaredConstructor(String.class, String.class, String.class, Long.TYPE);
                sMethodAddSegment = classEvent.getDeclaredMethod("addSegment", classSegment);
                sMethodGetEventName = classEvent.getDeclaredMethod("getEventName");
                sMethodGetTagName = classEvent.getDeclaredMethod("getTagName");
                sMethodGetTimestamp = classEvent.getDeclaredMethod("getTimestamp");
                sMethodGetVersion = classEvent.getDeclaredMethod("getVersion");
                sMethodSerializeEvent = classEvent.getDeclaredMethod("serializeEvent");
                sMethodSetNameValueBoolean = classEvent.getDeclaredMethod("setValue", String.class, Boolean.TYPE);
                sMethodSetNameValueDouble = classEvent.getDeclaredMethod("setValue", String.class, Double.TYPE);
                sMethodSetNameValueInt = classEvent.getDeclaredMethod("setValue", String.class, Integer.TYPE);
                sMethodSetNameValueLong = classEvent.getDeclaredMethod("setValue", String.class, Long.TYPE);
                sMethodSetNameValueString = classEvent.getDeclaredMethod("setValue", String.class, String.class);
                sMethodSetPositionValueInt = classEvent.getDeclaredMethod("setValue", Integer.TYPE, Integer.TYPE);
                // publish is looked up with an Object parameter, so the ContentResolver passed
                // later is accepted through that declared type.
                sMethodPublish = classCheckin.getDeclaredMethod("publish", Object.class);

                sInitialized = true;
            } catch (Throwable ignored) {
                Log.w(TAG, "Unable to get checkin class.");
                sInitialized = false;
            }
        } while (false);
    }

    public CheckinEventWrapper(String tagName, String eventName, String version) {
        Object event = null;
        if (sInitialized) {
            // All three strings must be non-null and non-empty. Otherwise no event is created and
            // the wrapper stays inert without logging anything.
            if (tagName != null && !tagName.isEmpty() && eventName != null && !eventName.isEmpty() && version != null && !version.isEmpty()) {
                try {
                    event = sConstructorCheckinEvent.newInstance(tagName, eventName, version);
                } catch (Throwable ignored) {
                    // Wrapped methods will be noops
                    Log.w(TAG, "Unable to instantiate CheckinEvent.");
                }
            }
        }

        // Assigned exactly once on every path, which lets the field stay final.
        mReflectedCheckinEvent = event;
    }

    public void setValue(String name, String value) {
        String v = value;
        if (sInitialized && mReflectedCheckinEvent != null) {
            try {
                // Set a default so we don't hit blank-value exceptions.
                if (v == null) {
                    // For example, setValue("x", null) records the four-character string "null"
                    // under x rather than passing null to the reflected call.
                    v = "null";
                }

                // Exceptions thrown by the event itself arrive wrapped by reflection and are
                // swallowed here with a warning.
                sMethodSetNameValueString.invoke(mReflectedCheckinEvent, name, v);
            } catch (Throwable ignored) {
                Log.w(TAG, "Unable to set value.");
            }
        }
    }

    public void publish(ContentResolver resolver) {
        // A null resolver is skipped silently, without the warning that a failed invoke logs.
        if (sInitialized && mReflectedCheckinEvent != null && resolver != null) {
            try {
                sMethodPublish.invoke(mReflectedCheckinEvent, resolver);
            } catch (Throwable ignored) {
                Log.w(TAG, "Unable to publish.");
            }
        }
    }
}
