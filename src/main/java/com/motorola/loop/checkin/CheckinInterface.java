package com.motorola.loop.checkin;

/**
 * logging interface
 */
public interface CheckinInterface {

    /**
     * Log when a Loop feature is opted in or opted out
     */
    void logFeatureOptIn(String feature, boolean isOptedIn);

    /**
     * Checkin when a device event happens
     * @param dclass : device class
     * @param action : device action
     * @param result : operation result
     * @param duration : operation duration
     */
    void logDeviceOp(
            String dclass,
            String action,
            String result,
            Long duration
    );

    /**
     * log exception
     */
    void logException(Thread thread, Throwable ex, boolean fatal);

    /**
     * Log screen view
     */
    void logScreenView(String screenName);

    /**
     * Log connected devices
     */
    void logDevices(String[] devices, int num);
}
