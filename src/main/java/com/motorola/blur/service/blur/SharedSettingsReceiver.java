/*
 * Answers settings requests sent as `CCE_SEND_SETTINGS` broadcasts. `onReceive` validates the app
 * name and requires a settings list, a settings pattern, or both; invalid requests get an
 * `errorInvalidParam` reply. Valid requests are handed to a new thread. That thread first checks
 * that a device ID exists, unless the request allowed defaults. It then gathers the values of the
 * named settings plus any stored setting whose name matches the pattern, leaving out internal
 * CCE-category settings. Settings come from `CCESettings` on devices `CCEUtils` reports as Moto
 * and from private shared preferences otherwise. Replies are addressed by adding the app name as
 * an intent category.
 */
package com.motorola.blur.service.blur;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.cce.CCEUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SharedSettingsReceiver extends BroadcastReceiver {
	/**
	 * Created lazily by the worker thread. It also serves as the lock that serialises reply
	 * building across concurrent requests.
	 */
	private static SharedPreferences mPrefs;
	/**
	 * Overwritten by every incoming request, so each worker reads a copy taken before its thread
	 * starts.
	 */
	private static boolean mDefaultsOk = false;
	
	private static boolean VERBOSE() {
		return android.util.Log.isLoggable("CCE", android.util.Log.VERBOSE);
	}
	
	@Override
	public void onReceive(Context ctxt, Intent intent) {
		String action = intent.getAction();
		CCESettings.setAppContext(ctxt.getApplicationContext());
		boolean isParamOK = true;
		//the request carries appName plus a settingsList and/or a settingsPattern
		if (action.equals("com.motorola.cce.Actions.CCE_SEND_SETTINGS")) {
			String appName = intent.getStringExtra("com.motorola.cce.sharedsettings.appName");
			String settingsPattern = intent.getStringExtra("com.motorola.cce.sharedsettings.settingsPattern");
			Serializable settingsList = intent.getSerializableExtra("com.motorola.cce.sharedsettings.settingsList");
			// The flag is stored before the app-name check, so even a request that is ignored
			// below overwrites it.
			mDefaultsOk =  intent.getBooleanExtra("com.motorola.cce.sharedsettings.defaultsOk", false);
			// No reply is possible without an app name, because the app name is the reply's
			// category.
			if (TextUtils.isEmpty(appName)) {
				android.util.Log.i("CCE", "App Name not specified .. ignoring request");
				return;
			}
			android.util.Log.i("CCE", "App " + appName + " requested CCE to send settings");

			// Both checks run, and either one alone is enough to reject the request.
			if (settingsList == null && settingsPattern == null) {
				android.util.Log.i("CCE", "No setting list or pattern found .. ignoring request");
				isParamOK = false;
			} 
			//check if settingsList is an ArrayList
			if ((settingsList != null) && !(settingsList instanceof ArrayList)) {
				android.util.Log.i("CCE", "Expecting settingsList as a HashMap but got some other object .. ignoring request");	
				isParamOK = false;
			}
			
			// Rejected requests get an error reply built directly here, without starting a worker
			// thread.
			if (isParamOK == false) {
				Intent replyIntent = new Intent("com.motorola.cce.Actions.CCE_SEND_SETTINGS_RESPONSE");
				replyIntent.putExtra("com.motorola.cce.sharedsettings.error", "com.motorola.cce.sharedsettings.errorInvalidParam");
				replyIntent.addCategory(appName);
				// Non-Moto devices deliver through `CCEUtils`; otherwise the broadcast requires
				// the receiver to hold the `INTERACT_BLUR_SERVICE` permission.
				if (CCEUtils.isNonMotoDevice(ctxt)) {
					CCEUtils.sendIntent(ctxt, replyIntent);
				}
				else {
					ctxt.sendBroadcast(replyIntent, "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
				}
		        return;
			}
			else {
				if ((settingsList != null) && VERBOSE()) {
                    android.util.Log.v("CCE", "Settings requested to be sent: " + settingsList.toString());
                }
				// The cast cannot fail, because the earlier check rejected any settings list that
				// was non-null but not an `ArrayList`.
				_sendSettings(ctxt, appName, (ArrayList)settingsList, settingsPattern);
			}
		}
	}
	
	/**
	 * Adds to `settingsValues` every stored setting whose entire name matches the pattern, because
	 * `matches()` requires a full match. For example, "abc.*" matches "abcd" but not "xabc". A
	 * null or empty pattern, or one that fails to compile, adds nothing. Values are stored as
	 * their `toString()` form.
	 */
	private static void _querySettingsByPattern(String settingsPattern, Context ctxt, HashMap settingsValues) {
		if(TextUtils.isEmpty(settingsPattern)) {
			android.util.Log.d("CCE", "Settings pattern not found");	
		}
		else {
			Pattern regExprPattern;
			try {
				regExprPattern = Pattern.compile(settingsPattern);
			}
			catch (PatternSyntaxException e) {
				android.util.Log.e("CCE", "_querySettingsByPattern() invalid settings pattern: " + e.getDescription());
				return;
			}
			if(CCEUtils.isMotoDevice(ctxt)) {
				HashMap<String, String> configList = CCESettings.readAllValues(ctxt);
				Iterator it = configList.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					String setting = (String) entry.getKey();
					String value = entry.getValue().toString();
					Matcher matcher = regExprPattern.matcher(setting);
					//add the matching setting to the settings map
					if(matcher.matches()) {
						Configuration config = Configuration.getConfig(setting);
						// The condition holds exactly when the name maps to a known configuration
						// in the CCE category; such internal settings are withheld, while names
						// with no configuration are still sent.
						if ((config != null) && ((config == null) || (config.category() == Configuration.Category.CCE))) {
							continue;
						}
						settingsValues.put(setting, value);
					}
				}
			}
			else {
				// This relies on `mPrefs` having been set by `_sendSettings`, which calls this
				// method while already holding the same monitor, so the lock is re-entered by that
				// thread.
				synchronized(mPrefs) {
					Map<String, ?> entries = mPrefs.getAll();
					try {
		                Iterator refreshIt = entries.entrySet().iterator();
						while(refreshIt.hasNext()) {
		                    Map.Entry entry = (Map.Entry) refreshIt.next();
		                    String setting = (String) entry.getKey();
		                    String value = entry.getValue().toString();
		                    Matcher matcher = regExprPattern.matcher(setting);
		                    //add the matching setting to the settings map
		                    if(matcher.matches()) {
		                        Configuration config = Configuration.getConfig(setting);
		                        if ((config != null) && ((config == null) || (config.category() == Configuration.Category.CCE))) {
		                            continue;
		                        }
		                        settingsValues.put(setting, value);
		                    }
                        }
		            }
					catch (Exception e) {
		                // A failure while iterating leaves any settings added so far in the map,
		                // and the reply still reports `errorOk`.
		                android.util.Log.e("CCE", "_querySettingsByPattern() failed to read shared prefs: " + e);
		            }
				}
			}
		}			
	}
	//put all the settings in a HashMap, with the key - Setting name and Value as setting value

  private void _sendSettings(final Context ctxt, final String appName, final ArrayList<String> settingsList, final String settingsPattern) {
        // Captured before the thread starts, so a later broadcast changing `mDefaultsOk` cannot
        // affect this request.
        final boolean defaultsOk = mDefaultsOk;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // check device type
                final boolean isMotoDevice  = CCEUtils.isMotoDevice(ctxt);

                if (mPrefs == null) {
                    mPrefs = ctxt.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);
                }
                // The whole lookup and send happens under this lock, so two requests never
                // interleave their reads or replies.
                synchronized(mPrefs) {
                    HashMap settingsValues = new HashMap();
                    Intent replyIntent = new Intent("com.motorola.cce.Actions.CCE_SEND_SETTINGS_RESPONSE");
                    replyIntent.addCategory(appName);

                    //First we check if the blur service has provision - which is indicated by the device id
                    String deviceId = "";
                    if (isMotoDevice) {
                        deviceId = CCESettings.getValue(ctxt, Configuration.MMAPI_DEVICE_ID.dbName(), null);
                    }
                    else {
                        deviceId = mPrefs.getString(Configuration.MMAPI_DEVICE_ID.dbName(), "");
                    }
                    // An unprovisioned device is indicated by a null ID (Moto default) or an empty
                    // one (preferences default). In that case the reply carries only an error and
                    // no values, unless the request set `defaultsOk`.
                    if(!defaultsOk && TextUtils.isEmpty(deviceId)) {
                        android.util.Log.i("CCE", "_sendSettings: Error device is not provisioned yet");
                        replyIntent.putExtra("com.motorola.cce.sharedsettings.error", "com.motorola.cce.sharedsettings.errorDeviceNotProvisioned");
                    }
                    else { //else device is valid, read settings from the setting store and send it to the client in a HashMap
                        // The list may be null when the request supplied only a pattern.
                        if (settingsList != null) {
                            Iterator it = settingsList.iterator();
                            while (it.hasNext()) {
                                String setting = (String) it.next();
                                Configuration config = Configuration.getConfig(setting);
                                // Internal CCE settings are never returned, even when requested by
                                // name.
                                if ((config != null) && (config.category() == Configuration.Category.CCE)) {
                                    if (VERBOSE()) {
                                        android.util.Log.v("CCE", "_sendSettings: not sending internal cce setting: " + setting);
                                    }
                                    continue;
                                }

                                String value = null;
                                if (isMotoDevice) {
                                    value = CCESettings.getValue(ctxt, setting, null);
                                }
                                else {
                                    value = mPrefs.getString(setting, null);
                                }

                                // Settings with no stored value are left out of the map rather
                                // than sent as null.
                                if (value != null) {
                                    settingsValues.put(setting, value);
                                }
                            }
                        }

                        //If settingsPattern param is provided, then we take settings from the pattern as well
                        _querySettingsByPattern(settingsPattern, ctxt, settingsValues);
                        // The explicit list and the pattern matches share one map, so a setting
                        // selected by both appears once.
                        replyIntent.putExtra("com.motorola.cce.sharedsettings.error", "com.motorola.cce.sharedsettings.errorOk");
                        replyIntent.putExtra("com.motorola.cce.sharedsettings.settingsValues", settingsValues);
                    }

                    android.util.Log.i("CCE", "sending CCE_SEND_SETTINGS_RESPONSE for app = " + appName);
                    if (CCEUtils.isNonMotoDevice(ctxt)) {
                        CCEUtils.sendIntent(ctxt, replyIntent);
                    }
                    else {
                        ctxt.sendBroadcast(replyIntent,	"com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
                    }
                }
            }
        };

        // The lookup runs off the receiver's thread, so `onReceive` returns before the settings
        // are read.
        Thread cceThread = new Thread(task);
        cceThread.start();
    }
}
