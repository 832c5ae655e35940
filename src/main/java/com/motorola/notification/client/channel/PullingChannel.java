/*
 * Declares a pulling channel: hand a message intent to a listener, and report a message delivered
 * by id.
 */
package com.motorola.notification.client.channel;

import android.content.Context;
import android.content.Intent;

import com.motorola.notification.client.NotifListener;

public interface PullingChannel {
    public <T extends NotifListener> void pull(Intent msgIntent, T listener);
    public void msgDelivered(Context context, String id, long appId);
}
