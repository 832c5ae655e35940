package com.motorola.loop;

/**
 * Interface used to be notified of the new Watchface being applied
 */
public interface WatchFaceChangedListener {

    /**
     * Called when Watch face has been changed
     * @param wfd The new watchface description
     */
    void OnWatchFaceChanged(WatchFaceDescription wfd);
}
