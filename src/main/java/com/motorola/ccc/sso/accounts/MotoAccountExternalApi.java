/*
 * Connects clients to the single account held in another process through one content URI, using
 * ContentResolver.call. The static helpers put "apiVersion" 3 in each request, send an operation
 * name and decode the reply Bundle. The overridden call dispatches on that name to private
 * handlers that read or change the account through MotoAccountManager. Each reply carries an
 * "apiError" name and version 3. A reply with version 0 means the provider was unreachable, and
 * versions below 2 are handled as older peers. Each provider handler throws IllegalStateException
 * when the manager itself reports it can use the external API.
 */
package com.motorola.ccc.sso.accounts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class MotoAccountExternalApi extends ContentProvider {

    private static final String TAG = "MotAcct.ExternalApi";

    /**
     * Fixed authority that every client helper sends to, and which this provider must be
     * registered under to receive them.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.motorola.ccc.sso.MotorolaAccountApi");

    /**
     * Checked at each log call, so changing the tag's log level at runtime takes effect without a
     * restart.
     */
    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    private static boolean VERBOSE() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    /**
     * Crosses the process boundary as its constant name, stored as a string under "apiError".
     */
    protected static enum ApiError {
        None,
        BadArgument,
        AccountNotFound,
        OperationFailed,
        UnknownError;


        /**
         * Matches constant names ignoring case, so "accountnotfound" gives AccountNotFound. A
         * null, empty or unrecognised string gives UnknownError.
         */
        public static ApiError fromString(String error) {
            if (!TextUtils.isEmpty(error)) {
                for (ApiError e : ApiError.values()) {
                    if (e.toString().equalsIgnoreCase(error)) {
                        return e;
                    }
                }
            }
            return ApiError.UnknownError;
        }
    }

    private static Bundle newBundle(int apiVersion) {
        final Bundle bundle = new Bundle();
        bundle.putInt("apiVersion", apiVersion);
        return bundle;
    }

    /**
     * Every request built here states version 3, which tells the provider side to use its newest
     * behaviour.
     */
    private static Bundle newExtrasBundle() {
        return newExtrasBundle(3);
    }

    private static Bundle newExtrasBundle(int apiVersion) {
        return newBundle(apiVersion);
    }

    /**
     * Every reply is stamped version 3, whatever version the caller sent.
     */
    private static Bundle newResultBundle(ApiError error) {
        final Bundle bundle = newBundle(3);
        bundle.putString("apiError", error.toString());
        return bundle;
    }

    protected static String getStringOrNull(Bundle bundle, String key) {
        return (null != bundle) ? bundle.getString(key) : null;
    }

    /**
     * A null bundle or a missing key counts as version 1, so peers that send no version are
     * treated as the oldest API.
     */
    protected static int getApiVersion(Bundle bundle) {
        return (null != bundle) ? bundle.getInt("apiVersion", 1) : 1;
    }

    protected static ApiError getApiError(Bundle bundle) {
        return (null != bundle) ? ApiError.fromString(bundle.getString("apiError")) : ApiError.UnknownError;
    }

    @SuppressWarnings("unused")
    protected static int getApiVersion(Context context) {
        // Gets 3 from this provider's reply, 0 when the provider cannot be reached, and 1 if the
        // resolver returns null.
        Bundle info = newExtrasBundle();
        Bundle result = call(
            context,
            CONTENT_URI,
            "getApiVersion",
            null,
            info
        );
        return getApiVersion(result);
    }

    protected static Bundle getAccountData(Context context, String key) {
        // Checked here before crossing processes; the provider also answers an empty key with
        // BadArgument.
        Utils.Assert.assertArgNotEmpty(key, "key is empty");

        Bundle info = newExtrasBundle();
        return call(
            context,
            CONTENT_URI,
            "getAccountData",
            key,
            info
        );
    }

    @SuppressWarnings("unused")
    protected static Bundle setAccountData(Context context, String login, String key, String value) {
        Utils.Assert.assertArgNotEmpty(login, "login is empty");
        Utils.Assert.assertArgNotEmpty(key, "key is empty");

        // The provider reads the login from "login" and the value from the entry named by key
        // itself, so key must not be "login" or "apiVersion".
        Bundle info = newExtrasBundle();
        info.putString("login", login);
        info.putString(key, value);
        return call(
            context,
            CONTENT_URI,
            "setAccountData",
            key,
            info
        );
    }

    protected static void validateAccountAuthenticated(Context context) throws AccountNotFoundException, AccountAuthException {
        Bundle info = newExtrasBundle();
        Bundle result = call(
            context,
            CONTENT_URI,
            "validateAccountAuthState",
            null,
            info
        );

        // No reply at all is reported as a runtime failure and is not taken to mean
        // unauthenticated.
        if (null == result) {
            Log.e(TAG, "result is null");
            throw new AccountAuthException(AccountAuthException.AuthError.RuntimeError);
        }

        boolean authenticated = result.getBoolean("authenticated");
        if (authenticated) {
            return;
        }

        // Providers older than version 2 give no error details, so only UnknownError can be
        // raised. An unreachable provider (version 0, no "authenticated" flag) also ends here.
        int apiVersion = getApiVersion(result);
        if (apiVersion < 2) {
            throw new AccountAuthException(AccountAuthException.AuthError.UnknownError);
        }

        ApiError error = getApiError(result);
        switch (error) {
            case AccountNotFound:
                throw new AccountNotFoundException();

            case OperationFailed:
                // The provider packs its AuthError code as an int, and fromCode turns it back into
                // the matching error.
                int authErrorCode = result.getInt("authErrorCode");
                throw new AccountAuthException(AccountAuthException.AuthError.fromCode(authErrorCode));

            default:
                throw new AccountAuthException(AccountAuthException.AuthError.UnknownError);
        }
    }

    protected static Set<MotoAccount.Provider> getSupportedProviders(Context context) {
        Bundle info = newExtrasBundle();
        Bundle result = call(
            context,
            CONTENT_URI,
            "getSupportedProviders",
            null,
            info
        );

        Set<MotoAccount.Provider> providers;
        // A null reply counts as version 1 and so yields Google only. A version 0 reply from the
        // unavailable-provider path yields an empty set. Newer versions parse the "providers"
        // string.
        int apiVersion = getApiVersion(result);
        switch (apiVersion) {
            case 0:
                // Provider is not available.
                providers = new HashSet<MotoAccount.Provider>();
                break;

            case 1:
                // Version 1 only supports Google.
                final MotoAccount.Provider google = MotoAccount.Provider.Google;
                providers = new HashSet<MotoAccount.Provider>() {{
                    add(google);
                }};
                break;

            default:
                String p = result.getString("providers");
                providers = Utils.Convert.providersToSet(p);
                break;
        }

        return providers;
    }

    /**
     * When the resolver throws IllegalArgumentException, which it does for a URI no provider
     * serves, the caller gets a version-0 bundle instead. Callers read that as "provider not
     * available".
     */
    private static Bundle call(Context context, Uri uri, String op, String key, Bundle info) {
        Bundle result;

        try {
            result = context.getContentResolver().call(
                uri,
                op,
                key,
                info
            );
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, "provider is not available");
            result = newBundle(0);
        }

        return result;
    }

    /**
     * Unknown operation names return null. Client helpers that receive null treat it as version 1,
     * or as a runtime error when validating.
     */
    @Override
    public Bundle call(String op, String key, Bundle info) {
        // When called from an old adapter we don't get the api version.
        if (null == info) {
            // Turns a missing request bundle into one that says version 1, so the handlers below
            // always get a non-null info.
            info = newExtrasBundle(1);
        }

        final int apiVersion = getApiVersion(info);

        if (VERBOSE()) {
            Log.v(TAG, op + " (v" + apiVersion + ") called");
        }

        Bundle result = null;
        if ("getApiVersion".equals(op)) {
            // Only the reply's version stamp matters here; the client reads "apiVersion" from it.
            result = newResultBundle(ApiError.None);
        }
        else if ("getAccountData".equals(op)) {
            result = getAccountData(key, info, apiVersion);
        }
        else if ("setAccountData".equals(op)) {
            result = setAccountData(key, info, apiVersion);
        }
        else if ("validateAccountAuthState".equals(op)) {
            result = validateAccountAuthenticated();
        }
        else if("getSupportedProviders".equals(op)) {
            result = getSupportedProviders();
        }

        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Answers with the current account's login plus the value under the key the caller asked with.
     * An empty key gives BadArgument and a missing account gives AccountNotFound.
     */
    private Bundle getAccountData(String key, Bundle info, int apiVersion) {
        Bundle result;

        if (TextUtils.isEmpty(key)) {
            Log.w(TAG, "key is empty");
            result = newResultBundle(ApiError.BadArgument);
        }
        else {
            MotoAccountManager am = MotoAccountManager.get(getContext());

            assertApiAccess(am);

            try {
                MotoAccount account = am.getAccount();

                if (null == account) {
                    throw new AccountNotFoundException();
                }

                // Kept so the reply uses the caller's key even after an old Google key is remapped
                // below.
                String keyOrig = key;
                // Versions 0 and 1 map the two Google token keys to provider token keys, then fall
                // into case 2. Case 2 serves those two keys from the account's cached token.
                // Version 3 and above read stored account data for every key. For example, a v1
                // request for GOOGLE_ACCESS_TOKEN is answered with the cached provider auth token
                // under the GOOGLE_ACCESS_TOKEN key.
                switch (apiVersion) {
                    case 0:
                    case 1:
                        // Old clients ask with the Google token keys.
                        if ("com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN".equals(key)) {
                            key = "com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN";
                        }
                        else if ("com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME".equals(key)) {
                            key = "com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME";
                        }
                        // fall through

                    case 2:
                        // Optimization for provider auth token.
                        String value;
                        if ("com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN".equals(key)) {
                            value = account.getCachedProviderAuthToken();
                        }
                        else if ("com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME".equals(key)) {
                            // Reply values are all strings, so the expiration long is sent in
                            // decimal form.
                            value = Long.toString(account.getCachedProviderAuthTokenExpirationTime());
                        }
                        else {
                            value = am.getAccountData(account.login, key);
                        }
                        result = newResultBundle(ApiError.None);
                        result.putString("login", account.login);
                        result.putString(keyOrig, value);
                        return result;

                    default:
                        // default is latest API...
                        break;
                }

                // Reached only for version 3 and above, because versions 0 to 2 return inside the
                // switch.
                String value = am.getAccountData(account.login, key);
                result = newResultBundle(ApiError.None);
                result.putString("login", account.login);
                result.putString(keyOrig, value);
            }
            catch (AccountNotFoundException e) {
                if (DEBUG()) {
                    Log.d(TAG, e.getMessage());
                }
                result = newResultBundle(ApiError.AccountNotFound);
            }
        }

        return result;
    }

    /**
     * Needs a non-empty "login" in info and a key that MotoAccount.isUnprotectedKey accepts;
     * otherwise it answers BadArgument without touching the account.
     */
    private Bundle setAccountData(String key, Bundle info, int apiVersion) {
        Bundle result;
        String login = getStringOrNull(info, "login");

        if (TextUtils.isEmpty(login)) {
            Log.w(TAG, "login is empty");
            result = newResultBundle(ApiError.BadArgument);
        }
        else if (TextUtils.isEmpty(key) || !MotoAccount.isUnprotectedKey(key)) {
            Log.w(TAG, "key is empty or not modifiable");
            result = newResultBundle(ApiError.BadArgument);
        }
        else {
            MotoAccountManager am = MotoAccountManager.get(getContext());

            assertApiAccess(am);

            try {
                MotoAccount account = am.getAccount();

                // A login that differs from the current account's login, ignoring case, is
                // reported the same way as having no account.
                if (null == account || !login.equalsIgnoreCase(account.login)) {
                    throw new AccountNotFoundException();
                }

                // May be null when the caller sent the key without a value; that null is passed on
                // to the manager as-is.
                String value = getStringOrNull(info, key);

                // Only a version-2 request for the token expiration time invalidates the cached
                // provider token, and the value sent is ignored. Every other version and key
                // stores the value.
                switch (apiVersion) {
                    case 2:
                        if ("com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME".equals(key)) {
                            account.invalidateProviderAuthToken();
                            break;
                        }
                        // fall through

                    default:
                        // default is latest API
                        am.setAccountData(account.login, key, value);
                        break;
                }

                result = newResultBundle(ApiError.None);
            }
            catch (AccountNotFoundException e) {
                if (DEBUG()) {
                    Log.d(TAG, e.getMessage());
                }
                result = newResultBundle(ApiError.AccountNotFound);
            }
        }

        return result;
    }

    /**
     * Turns the manager's exceptions into reply fields: AccountNotFound, or OperationFailed plus
     * "authErrorCode". The client side reverses this to rethrow the same kind of exception.
     */
    private Bundle validateAccountAuthenticated() {
        boolean authenticated = false;
        MotoAccountManager am = MotoAccountManager.get(getContext());

        assertApiAccess(am);

        Bundle result;
        try {
            am.validateAccountAuthenticated();
            authenticated = true;
            result = newResultBundle(ApiError.None);
        }
        catch (AccountNotFoundException e) {
            if (DEBUG()) {
                Log.d(TAG, e.getMessage());
            }
            result = newResultBundle(ApiError.AccountNotFound);
        }
        catch (AccountAuthException e) {
            if (DEBUG()) {
                Log.d(TAG, e.getMessage());
            }
            result = newResultBundle(ApiError.OperationFailed);
            result.putInt("authErrorCode", e.getError().getCode());
        }

        // Written on both success and failure, so a client sees false together with the error
        // fields.
        result.putBoolean("authenticated", authenticated);
        return result;
    }

    private Bundle getSupportedProviders() {
        MotoAccountManager am = MotoAccountManager.get(getContext());
        assertApiAccess(am);

        Set<MotoAccount.Provider> providers = am.getSupportedProviders();
        Bundle result = newResultBundle(ApiError.None);
        // Sent as a single string built by Utils.Convert; the client parses it back with
        // providersToSet.
        result.putString("providers", Utils.Convert.providersToString(providers));

        return result;
    }

    /**
     * If the manager in this process would also route through the external API, a request could
     * loop back to this provider, so the handler stops with an exception instead.
     */
    private void assertApiAccess(MotoAccountManager am) {
        // The provider side must not redirect to the external API again.
        if (am.canUseExternalApi()) {
            throw new IllegalStateException("wrong call redirection");
        }
    }

}
