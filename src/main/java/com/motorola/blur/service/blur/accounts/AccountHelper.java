/*
 * Reads account data and sign-in state from a content provider through ContentResolver.call, and
 * picks a single account of a given type from AccountManager. The Context-based methods first
 * choose the provider URI. When CCEUtils reports the NONMOTO device type, they address a provider
 * named after the calling app's own package; otherwise they use the fixed CONTENT_URI. Each
 * provider request is a named call method, and its answer comes back in a Bundle. The reading
 * methods return null or false when no Bundle arrives.
 */
package com.motorola.blur.service.blur.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.motorola.blur.service.blur.Configuration;
import com.motorola.ccc.cce.CCEUtils;

public class AccountHelper {
    
    /**
     * Default provider address. The Context-based methods below replace it per call on NONMOTO
     * devices, while the ContentResolver overload always uses it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.motorola.ccc.sso.MotorolaAccountApi");

    /**
     * Calls "getAccountData" with the key as the argument and reads the answer back under the same
     * key. Returns null when the resolver is null, when no Bundle comes back, or when the Bundle
     * lacks the key.
     */
    public static String getUserData(ContentResolver contentResolver, String key) {
        String result = null;
        if (contentResolver != null) {
            Bundle data = contentResolver.call(CONTENT_URI, "getAccountData", key, null);
            if (null != data) {
                result = data.getString(key);
            }
        }
        return result;
    }
    
    public static String getUserData(Context ctx, String key) {
        Uri uri = CONTENT_URI;
        String result;
        // Device types are compared by their string forms, so the per-package URI is used only
        // when both toString values match exactly.
        if (CCEUtils.getDeviceType(ctx).toString().equals(Configuration.MMApiDeviceType.NONMOTO.toString())) {
            uri = Uri.parse("content://" + ctx.getPackageName() + ".sso.MotorolaAccountApi");
        }
        
        Bundle data = ctx.getContentResolver().call(uri, "getAccountData", key, null);
        if (null != data) {
            result = data.getString(key);
        } else {
            result = null;
        }
        return result;
    }
    
    /**
     * Retrieves account information identified by the key if the account exists
     * @param ctx
     * @param key the key to retrieve its value from the account
     * @param accountType currently only Motorola account is supported 
     * @return A string representing the value associated with the key in the account
     *         or null if account does not exist or specified key does not have a corresponding value.
     *         IT can also return null if the specified account type is not supported
     */    

    public static String getAccountData(Context ctx, String key, String accountType) {
        // Only this one account type string is served. Any other value, including null, falls
        // through to the warning and returns null.
        if ("com.motorola.blur.service.bsutils.motorola".equals(accountType)) {
            ContentResolver resolver = ctx.getContentResolver();
            if (resolver != null) {
                return getUserData(ctx, key);
            }
        }
        Log.w("AccountHelper", "accountType" + accountType + " is not supported");
        return null;
    }

    public static Account getAccount(AccountManager accountManager,
            String accountType) {
        Account account = null;
        if (null != accountManager) {
            Account[] accounts = accountManager
                    .getAccountsByType(accountType);
            // Exactly one match is required. Zero accounts gives null without logging, and two or
            // more gives null with an error logged, so callers never get an arbitrary pick.
            if (accounts.length == 1) {
                account = accounts[0];
            } else if (accounts.length > 1) {
                Log.e("AccountHelper", "there are more then one account exist of this type");
            }
        }
        return account;
    }

    public static boolean validateAccountAuthState(Context ctx) {
        boolean authenticated = false;
        if (ctx != null) {
            Uri uri = CONTENT_URI;
            if (CCEUtils.getDeviceType(ctx).toString().equals(Configuration.MMApiDeviceType.NONMOTO.toString())) {
                uri = Uri.parse("content://" + ctx.getPackageName() + ".sso.MotorolaAccountApi");
            }
            
            Bundle data = ctx.getContentResolver().call(uri, "validateAccountAuthState", null, null);
            if (null != data) {
                // A Bundle without the "authenticated" key reads as false, the same result as a
                // missing Bundle or a null context.
                authenticated = data.getBoolean("authenticated");
            }
        }
        return authenticated;
    }
    
    public static void refreshDummyAccount(Context ctx) {
        if (ctx != null) {
            Uri uri = CONTENT_URI;
            if (CCEUtils.getDeviceType(ctx).toString().equals(Configuration.MMApiDeviceType.NONMOTO.toString())) {
                uri = Uri.parse("content://" + ctx.getPackageName() + ".sso.MotorolaAccountApi");
            }
            
            // The returned Bundle is ignored; this call only triggers the provider-side action.
            ctx.getContentResolver().call(uri, "refreshDummyAccount", null, null);
        }
    }
}
