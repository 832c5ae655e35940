/*
 * Builds explicit intents for the watch settings and dock screens.
 */
package com.motorola.loop.plugin.xclockplugin;

import android.content.Context;
import android.content.Intent;

import com.motorola.loop.plugin.DeviceWatchDockActivity;
import com.motorola.loop.plugin.DeviceWatchSettingActivity;

public class ComponentManager {
	
    public static Intent getXclockHomeActivityIntent(Context context) {
    	Intent intent = new Intent(); 
    	intent.setClass(context, DeviceWatchSettingActivity.class);
    	// NEW_TASK lets callers start this from a non-Activity context, such as the card contexts
    	// that use it.
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }    
    
    public static Intent getXclockDockActivityIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, DeviceWatchDockActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
