/*
 * Forwards every broadcast it receives to GoogleAccountWatcherService unchanged, only retargeting
 * the intent's component.
 */
package com.motorola.ccc.sso.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GoogleAccountWatcherSystemReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, GoogleAccountWatcherService.class);
		context.startService(intent);
	}
}
