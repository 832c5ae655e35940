/*
 * Reads and writes the app's settings in the private "MotoPlusPref" preferences file through one
 * shared instance created eagerly. The settings are named boolean setup flags, an account id
 * string, and the id of the device whose battery notification was posted last. Every write uses
 * commit, so the value is on disk before the call returns.
 */
package com.motorola.loop.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LoopPreference {
    private static final LoopPreference mPref = new LoopPreference();

    private LoopPreference() {}
    
    public static final LoopPreference get() {
        return mPref;
    }
    
    public boolean isCfgSetup(Context ctx, String cfg) {
        SharedPreferences pref = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // A flag counts as set only when it is present and true; a missing key reads as not set.
        return pref.contains(cfg) && pref.getBoolean(cfg, false);
    }
    
    public void setupCfg(Context ctx, String cfg, boolean setup) {
        SharedPreferences pref = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(cfg, setup);
        editor.commit();
    }
    
    public void setMotoIDAccountId(Context ctx, String motoID) {
        SharedPreferences pref = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("MotoIDAccountId", motoID);
        editor.commit();        
    }
    
    public String getMotoIDAccountId(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return pref.getString("MotoIDAccountId", null);
    }

    /**
     * devId is unboxed for putLong, so it must not be null.
     */
    public void setBatteryNotifDevId(Context ctx, Long devId) {
        SharedPreferences pref = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("BatteryLowDevId", devId);
        editor.commit();
    }

    public Long getBatteryNotifDevId(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Returns -1 when no device id has been stored.
        return pref.getLong("BatteryLowDevId", -1L);
    }

    public boolean isSignedIn(Context ctx) {
        // The sign-in bypass from MotoId also counts as being signed in.
        return isCfgSetup(ctx, "SignInCfg") || MotoId.isSignInBypassed();
    }

    private static final String NAME = "MotoPlusPref";
}
