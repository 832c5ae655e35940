package com.motorola.loop.device;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * State of a device setting that is switched on the device itself, such as alerting or link loss.
 * ENABLING and DISABLING are the transitional states while the device has not confirmed yet.
 */
public enum EnableState {
    ENABLED,
    DISABLED,
    ENABLING,
    DISABLING;

    /**
     * Reads the constant name as stored by Gson. A boolean reads as ENABLED or DISABLED, and any
     * other value reads as DISABLED, so a stored bundle never yields an unknown state.
     */
    public static final JsonDeserializer<EnableState> DESERIALIZER = new JsonDeserializer<EnableState>() {
        @Override
        public EnableState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if (json.isJsonPrimitive()) {
                if (json.getAsJsonPrimitive().isBoolean()) {
                    return json.getAsBoolean() ? ENABLED : DISABLED;
                }
                try {
                    return EnableState.valueOf(json.getAsString());
                } catch (IllegalArgumentException e) {
                    // fall through to the default
                }
            }
            return DISABLED;
        }
    };
}
