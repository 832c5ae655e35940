/*
 * Serializable record of one calendar event instance, sent inside a Java-serialized list.
 */
package com.motorola.motoproxylib;

import java.io.Serializable;

public class CalendarDataItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public long id;
    public long eventId;
    public long begin;
    public long end;
    public long allDay;
}
