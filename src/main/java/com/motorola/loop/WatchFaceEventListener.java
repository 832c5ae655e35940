/*
 * Callbacks for watch face changes and for engine creation or update.
 */
package com.motorola.loop;

public interface WatchFaceEventListener {

    void OnWatchFaceChanged (WatchFaceDescription watchfaceDescription);
    void OnWatchFaceEngineCreated();
    void OnWatchFaceEngineUpdated(WatchFaceDescription watchfaceDescription);

}
