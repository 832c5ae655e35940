/*
 * Exposes the Motorola account authenticator to the system account manager through a bound
 * service. isEnabled and setEnabled let other code switch this service component on or off.
 * onCreate builds the Authenticator once, and onBind hands out its binder only for the
 * authenticator action. Adding an account opens CreateAccountActivity, while getAuthToken returns
 * a token already stored as user data on the account, without contacting any server.
 */
package com.motorola.ccc.sso.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.motorola.ccc.sso.ui.CreateAccountActivity;
import com.motorola.ccc.util.PackageUtils;

/**
 * The system account manager's authenticator for Motorola accounts
 * (type com.motorola.blur.service.bsutils.motorola). It stays enabled only where the account is
 * kept in the system account storage.
 */
public class GAMSMotoIdService extends Service {

    private static final String TAG = "MotAcct.GAMSService";

    /**
     * Created in onCreate, which Android runs before onBind, so onBind can use it without a null
     * check.
     */
    private Authenticator mAuthenticator;

    public static boolean isEnabled(Context context) {
        ComponentName cn = new ComponentName(context, GAMSMotoIdService.class);
        return PackageUtils.getComponentEnabled(context, cn, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        // The component is changed only when its state differs from the one requested.
        if (isEnabled(context) != enabled) {
            ComponentName cn = new ComponentName(context, GAMSMotoIdService.class);
            // A false return from setComponentEnabled is only logged; the caller is not told.
            if (!PackageUtils.setComponentEnabled(context, cn, enabled)) {
                Log.e(TAG, "doesn't exist");
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any other action gets a null binder, so only the account manager's bind reaches the
        // authenticator.
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            return mAuthenticator.getIBinder();
        }
        return null;
    }

    private static class Authenticator extends AbstractAccountAuthenticator {
        private final Context mContext;

        Authenticator(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            // an account is added through the sign-in screens
            final Intent intent = new Intent(mContext, CreateAccountActivity.class);
            // Passing the response lets the activity report its result back to the account manager
            // request that started it.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            final Bundle result = new Bundle();
            // A bundle holding KEY_INTENT tells the account manager to start this activity instead
            // of treating an account as created.
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            // the tokens are kept as account data and refreshed by the account manager
            final String token = AccountManager.get(mContext).getUserData(account,
                    "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN");
            final Bundle result = new Bundle();
            // When no token is stored on the account, the caller gets an error bundle with the
            // bad-authentication code instead of a token.
            if (token == null) {
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "no auth token");
            } else {
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                result.putString(AccountManager.KEY_AUTHTOKEN, token);
            }
            return result;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) {
            final Bundle result = new Bundle();
            // True only when no features are asked for; any requested feature at all gives false.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Property editing is refused by throwing to the caller.
            throw new UnsupportedOperationException();
        }

        /**
         * Credential confirmation, token labels and credential updates are not handled; each of
         * these methods returns null.
         */
        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            return null;
        }
    }
}
