package com.motorola.notification.client;

import com.motorola.notification.client.impl.MessageReceiver;

/**
 * BroadcastReceiver can be overriden to add custom filters (see {@link GCMMessageReceiver})
 */
public class NotificationsReceiver extends MessageReceiver {

}
