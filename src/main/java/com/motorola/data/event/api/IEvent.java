package com.motorola.data.event.api;

/**
 * An event of name=value attributes under a tag, event name and version, published to a store.
 */
public interface IEvent {

    /**
     * How an event's attributes are written: by name (name=value) or by position. One event uses
     * one form; the first attribute set decides it (see Utils.getSerializationType).
     */
    public enum Serialization {
        NOT_INTIALIZED,
        NAME_VALUE,
        POSITION,
    }

    /**
     * The whole event, header and attributes, as one line.
     */
    StringBuilder serializeEvent();

    /**
     * Publishes the event to the store the object stands for.
     */
    void publish(Object object) throws Exception;
}
