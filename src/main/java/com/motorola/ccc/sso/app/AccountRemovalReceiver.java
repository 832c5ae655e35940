/*
 * Redirects every broadcast it receives to AccountRemovalService with the same action and extras,
 * so the service's handleIntent branches on the original action.
 */
package com.motorola.ccc.sso.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AccountRemovalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // forward the received broadcast to the removal service
        intent.setClass(context, AccountRemovalService.class);
        context.startService(intent);
    }
}
