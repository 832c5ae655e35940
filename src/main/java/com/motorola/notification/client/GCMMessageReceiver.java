package com.motorola.notification.client;

import com.motorola.notification.client.impl.MessageReceiver;

/**
 * BroadcastReceiver can be overriden to add custom filters. See {@link NotificationsReceiver} for how
 * to override {@link MessageReceiver}
 */
public class GCMMessageReceiver extends MessageReceiver {

}
