/*
 * Listens for MotoId account changes; only removal of the app account has an effect. It holds a
 * Context and, on that removal, signs out through signOutAndClearDevices. The static signIn sets
 * the same preference flags that sign-out clears. LauncherActivity's isSignedIn reads "SignInCfg",
 * and signOutAndClearDevices can relaunch that activity.
 */
package com.motorola.loop.ui.signin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.motorola.ccc.sso.accounts.AppMotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.loop.BluetoothService;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.util.BatteryNotif;
import com.motorola.loop.util.Log;
import com.motorola.loop.util.LoopPreference;
import com.motorola.loop.util.MotoId;

public class MotoIDAccountListener implements MotoAccountManager.AccountChangeListener {
    public static final String TAG = "LoopUI." + MotoIDAccountListener.class.getSimpleName();

    private Context mContext;

    public MotoIDAccountListener(Context context) {
        mContext = context;
    }

    @Override
    public void onAccountCreated(String aAccount) {
        Log.i(TAG, "Inside onAccountCreated...");

    }

    @Override
    public void onAccountRemoved(String aAccount) {
        Log.i(TAG, "Inside onAccountRemoved do not remove moto id...");
    }

    /**
     * Unlike onAccountRemoved, which only logs, this path signs the user out.
     */
    @Override
    public void onAppAccountRemoved(String aAccount) {
        Log.i(TAG, "Inside onAppAccountRemoved...");
        motoIdAccoundRemoved();
    }

    @Override
    public void onAccountAuthChanged(String aAccount, boolean aAuth) {
        // Do nothing here
    }

    /**
     * The account and its ID are stored only when an email exists, but both config flags become
     * true either way.
     */
    public static void signIn(Context ctx) {
        String email = MotoId.getMotoIdEmail(ctx);
        if (!TextUtils.isEmpty(email)) {
            AppMotoAccount.set(MotoId.getMotoAccount(ctx));
            LoopPreference.get().setMotoIDAccountId(ctx, email);
        }
        LoopPreference.get().setupCfg(ctx, "SignInCfg", true);
        LoopPreference.get().setupCfg(ctx, "GenericPrivacyCfg", true);
    }

    /**
     * Resets the account and bypass, clears both flags and the stored ID, stops BluetoothService,
     * cancels battery notifications and drops known devices.
     */
    public static void signOutAndClearDevices(Context ctx, boolean restart) {
        AppMotoAccount.reset();

        /* Remove any change to bypass moto-id */
        MotoId.setSignInBypassed(false);

        LoopPreference.get().setupCfg(ctx, "SignInCfg", false);
        LoopPreference.get().setupCfg(ctx, "GenericPrivacyCfg", false);
        LoopPreference.get().setMotoIDAccountId(ctx, null);
        Intent intent = new Intent(ctx, BluetoothService.class);
        ctx.stopService(intent);
        BatteryNotif.cancelAnyNotification(ctx);
        PluginManager.get().clearDevices();
        if (restart) {
            Intent intent_restart = new Intent(ctx, LauncherActivity.class);
            // NEW_TASK allows launching from a non-activity context; CLEAR_TOP drops activities
            // stacked above an existing launcher.
            intent_restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent_restart);
        }
    }

    private void motoIdAccoundRemoved() {
        // Signs out only when the account is gone yet the preferences still say signed in; any
        // other mix is logged and left unchanged.
        if (AppMotoAccount.exists() || !LoopPreference.get().isSignedIn(mContext)) {
            Log.i(TAG, "something strange happened. Existence of account is not synced with signed in status");
        } else {
            signOutAndClearDevices(mContext, false/* no restart */);
            // Logging account_removed to checkin
            CheckinManager.getInstance(mContext).logDeviceOp("ACCOUNT_REMOVED", null, null, 0);
        }
    }
}
