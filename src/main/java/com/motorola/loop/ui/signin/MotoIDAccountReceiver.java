package com.motorola.loop.ui.signin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.motorola.loop.LoopApplication;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.util.Log;
import com.motorola.loop.util.LoopPreference;
import com.motorola.loop.util.MotoId;

//Handle Sign out event when user change the account in moto-id app
public class MotoIDAccountReceiver extends BroadcastReceiver {
    public static final String TAG = "LoopUI." + MotoIDAccountReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Inside onReceive...");
        // Broadcasts with any other action are ignored.
        if(!TextUtils.equals(intent.getAction(), "android.accounts.LOGIN_ACCOUNTS_CHANGED")) {
            Log.i(TAG, "not event that was expected");
            return;
        }

        // If sign-in was never set up, there is nothing to sign out.
        if(!LoopPreference.get().isCfgSetup(context, "SignInCfg")) {
            Log.i(TAG, "not sign-in, ignore it");
            return;
        }

        String newId = MotoId.getMotoIdEmail(context);
        String oldId = LoopPreference.get().getMotoIDAccountId(context);
        // TextUtils.equals treats two nulls as equal, so having no account both before and after
        // is not a change.
        if(TextUtils.equals(newId, oldId)) {
            Log.i(TAG, "account is not changed, ignore it");
            return;
        }

        // user changed the account, sign out and clear the devices
        MotoIDAccountListener.signOutAndClearDevices(context, false);

        if(LoopApplication.hasActiveActivity()) {
            // if activity is active, relaunch the launcher activity
            Intent hint = new Intent(context, LauncherActivity.class);
            // NEW_TASK is needed because a receiver context is not an activity. CLEAR_TOP drops
            // activities above the launcher.
            hint.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(hint);
        } else {
            // otherwise flag sign-in for when the app is returned to
            LoopApplication.setSignInWhenReturnFlag(true);
        }

        // The removal is logged in both branches.
        CheckinManager.getInstance(context).logDeviceOp("ACCOUNT_REMOVED", null, null, 0L);
    }
}
