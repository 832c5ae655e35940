package com.motorola.notification.client;

import android.content.Context;

import com.motorola.notification.client.impl.NotifFactory;

/**
 * NotifClientFactory create {@link NotifClient}
 */
public class NotifClientFactory {
    /**
     * Get NotifClient for application specified by appId.
     * @param context app's runtime context
     * @param appId is application Id
     * @param appSecrect is secret key for the application
     * @param listener is the listener to handle incoming notification.
     *                 {@link NotifListener} is implemented by the client app.
     */
    public static NotifClient getNotifClient(Context context, String appId, String appSecrect,
            Class<? extends NotifListener> listener) {
        // The listener is passed as a class, not an instance, because the library starts it by
        // intent as an IntentService. The app must therefore declare it as a service.
        return NotifFactory.getNotifClient(context, appId, appSecrect, listener);
    }
}
