/*
 * Forwards broadcasts to GoogleAccountWatcherService by retargeting the same intent. Connectivity
 * broadcasts pass only when they report a connection and the service's waiting-for-network flag is
 * set.
 */
package com.motorola.ccc.sso.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GoogleAccountWatcherReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY".equals(intent.getAction())) { //$NON-NLS-1$
			boolean connected = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false); //$NON-NLS-1$
			if(!connected || !GoogleAccountWatcherService.isWaitingForNetwork(context)) {
				return;
			}
		}
		
		intent.setClass(context, GoogleAccountWatcherService.class);
		context.startService(intent);
	}
}
