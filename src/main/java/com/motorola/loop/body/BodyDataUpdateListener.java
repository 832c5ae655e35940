/*
 * Callback through which BodyDataUtil delivers each new BodyComplicationData snapshot.
 */
package com.motorola.loop.body;

import com.motorola.loop.data.complications.BodyComplicationData;

public interface BodyDataUpdateListener {
    void updateBodyData(BodyComplicationData data);
}
