package com.motorola.checkin.uploader;

/**
 * See if the network is available
 */
public interface IBcsNetState {
    /**
     * isHappy() is the overall go/no-go. why() expresses the state as a CheckinUtils.Error code.
     */
    boolean isHappy();
    boolean isWifiConnected();
    CheckinUtils.Error why();
}
