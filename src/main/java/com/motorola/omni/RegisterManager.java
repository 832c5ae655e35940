/*
 * Provides a lazily created singleton that registers with the notification client. The app id and
 * secret come from CceConstants, and OmniNotifListener is the listener class.
 */
package com.motorola.omni;

import android.content.Context;

import com.motorola.loop.util.Log;
import com.motorola.notification.client.NotifClientFactory;
import com.motorola.omni.cloudconnector.OmniNotifListener;
import com.motorola.omni.util.CceConstants;

public class RegisterManager {

	private static final String TAG = RegisterManager.class.getSimpleName();
	private static RegisterManager sInstance;

	public synchronized static RegisterManager getInstance() {
		if (sInstance == null) {
			sInstance = new RegisterManager();
		}
		return sInstance;
	}

	public boolean register(Context context) {
		try {
			NotifClientFactory.getNotifClient(context,
					CceConstants.getAppId(context),
					CceConstants.getAppSecret(context), OmniNotifListener.class)
					.register("YOUR_REGISTRATION_KEY",
					"YOUR_REGISTRATION_SECRET");
		} catch (Exception e) {
			// Any failure is only logged, so register returns true even when registration threw.
			Log.e(TAG,
					"Exception received when attempting to register for NotiFicationService ",
					e);
		}
		return true;
	}
}
