package com.motorola.notification.client;

/**
 * It is the notification client. It is received from {@link NotifClientFactory} for an application.
 * Through {@link NotifClient}, application can:
 * <br> 1. register to receive push notification
 */
public interface NotifClient {

    /**
     * The result is not returned here; it arrives later through NotifListener.onRegistered.
     */
    public void register(String sapiSSO, String ccsSSO);
}
