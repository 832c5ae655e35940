/*
 * Keeps at most one Android account of type com.motorola.blur.service.bsutils.motorola in
 * AccountManager in step with a sign-in flow driven by broadcasts. After init, a receiver turns
 * login and logout requests into tasks that hand off to LoginUser and UnlinkUser, and turns their
 * LOGIN_RESPONSE and LOGOUT_RESPONSE broadcasts into tasks that create, update or remove that
 * account. Each outcome is reported back as a newsession.resp or logout.resp broadcast with a
 * status code, and account changes are also announced with added, updated or removed broadcasts.
 * The server host name and app id are static fields filled from BlurServiceMother configuration,
 * optionally overridden by a properties file. init must run before events are handled and shutdown
 * unregisters the receiver.
 */
package com.motorola.blur.service.blur.userauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.accounts.exception.AccountException;
import com.motorola.blur.accounts.exception.ErrorTranslator;
import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UserAuthService {

    /**
     * Directory that holds the properties file; it is joined with OVERRIDE_FILENAME in
     * readOverrides.
     */
    private static final String OVERRIDE_FILE = "/sdcard/blur_overrides";

    /**
     * Static, so one value is shared by every instance; readConfig replaces this default with the
     * configured app id.
     */
    private static String mAppId = "YOUR_APP_ID";

    private static final String OVERRIDE_FILENAME = "blur_override.properties";

    private static final String CLASS_NAME = "UserAuthService";

    /**
     * Static and null until readConfig runs; cloudConfigured uses null to mean no server is known,
     * and storeCredsInGams copies the current value into each new account.
     */
    private static String mServerHostName;

    private final Object mLock = new Object();

    /**
     * One receiver instance, so the same object that init registers is the one shutdown
     * unregisters.
     */
    private final MyIntentReceiver myRecv = new MyIntentReceiver();

    /**
     * Created in init, so shutdown depends on init having run first.
     */
    private AtomicBoolean mShutdown;

    private final Service mParent;

    private boolean mSendDeviceInfo = true;

    /**
     * A flag used to store the status of MotoId SERVER being overrided.
     */
    private boolean mServerOverride = false;

    private PowerManager mPowerManager;

    /**
     * Holds the last Context passed to onReceive; null until the first broadcast arrives.
     */
    private Context mCtx = null;

    /**
     * Set in init; every account read, write and removal in this class goes through it, so those
     * methods need init to have run.
     */
    private AccountManager mGamsAccountManager;

    public UserAuthService(Service parent) {
        this.mParent = parent;
    }

    /**
     * Order matters here: the receiver is registered first, then the account manager is fetched
     * and the configuration is read, so the overrides check in readConfig can already query
     * accounts.
     */
    public void init() {

        Log.d(CLASS_NAME, "init()");
        this.mShutdown = new AtomicBoolean(false);
        final IntentFilter myfilter = new IntentFilter();
        myfilter.addAction("com.motorola.blur.service.blur.Actions.MAMA_WIPE_ACCOUNT");
        myfilter.addAction("com.motorola.blur.service.mother.mmapi.config.updated");

        // Only these four actions reach the receiver: two requests from clients and two responses
        // from the sign-in flow.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.blur.service.blur.accountsetup.newsession.req");
        filter.addAction("com.motorola.blur.service.blur.accountsetup.logout.req");
        filter.addAction("com.motorola.ccc.sso.LOGIN_RESPONSE");
        filter.addAction("com.motorola.ccc.sso.LOGOUT_RESPONSE");

        BSUtils.registerReceiver(this.mParent, this.myRecv, filter);
        this.mGamsAccountManager = AccountManager.get(this.mParent);
        mPowerManager = (PowerManager)this.mParent.getSystemService(Context.POWER_SERVICE);
        // A missing server address is logged but does not stop init; the service keeps running and
        // cloudConfigured stays false.
        readConfig();
        if (!cloudConfigured()) {
            Log.i(CLASS_NAME, "init(): starting without server address");
        }
        // Beyond the log line, this call trims duplicate accounts, since getAccount removes extras
        // when it finds more than one.
        final Account account = getAccount();
        Log.i(CLASS_NAME, "init(): account exists: " + (account != null));
    }

    /**
     * Unregisters the same receiver registered in init and marks the instance as shut down; tasks
     * already handed to runTask are not cancelled here.
     */
    public void shutdown() {
        Log.d(CLASS_NAME, "shutdown()");
        BSUtils.unregisterReceiver(this.mParent, this.myRecv);
        this.mShutdown.set(true);
    }

    /**
     * Overrides are applied before the config values are read, because readOverrides writes any
     * override server into the configuration that the next line reads.
     */
    private void readConfig() {
        readOverrides();
        mServerHostName = BlurServiceMother.getConfigValue(Configuration.MOTOID_CLOUD.dbName());
        mAppId = BlurServiceMother.getConfigValue(Configuration.MOTOID_APPID.dbName());
        // Boolean.valueOf is true only for the text "true" in any case; a null or any other value,
        // such as "yes", turns device info sending off.
        mSendDeviceInfo = Boolean.valueOf(BlurServiceMother.getConfigValue(Configuration.MOTOID_SEND_DEVICE_INFO.dbName()));
    }

    /**
     * Reads an optional properties file and, if it names a server, uses it as the server host and
     * saves it into the configuration.
     */
    private void readOverrides() {
        // Overrides apply only while no account exists on the device; once an account is present
        // the file is ignored.
        if (hasAccountInGams()) {
            return;
        }
        // The path is the OVERRIDE_FILE directory plus OVERRIDE_FILENAME; if the file is absent
        // nothing changes.
        final File filename = new File(OVERRIDE_FILE, OVERRIDE_FILENAME);
        if (filename.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(filename);
                final Properties props = new Properties();
                props.load(in);

                // The property key is the same name used for the server in the configuration
                // store, so one file entry maps straight onto that setting.
                final String ssoServer = props.getProperty(Configuration.MOTOID_CLOUD.dbName());
                if (ssoServer != null) {
                    Log.d(CLASS_NAME, "readOverrides(): using server: " + ssoServer);
                    mServerHostName = ssoServer;
                    mServerOverride = true;
                    // Also sets mServerOverride so the rest of the class can tell the host came
                    // from the file; read or close failures are only logged and leave the earlier
                    // values in place.
                    BlurServiceMother.setConfigValue(Configuration.MOTOID_CLOUD.dbName(), mServerHostName, false);
                }
            } catch (final IOException e) {
                Log.e(CLASS_NAME, "readOverrides(): override file IOExeption", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (final IOException e) {
                        Log.e(CLASS_NAME, "readOverrides(): exception closing input stream", e);
                    }
                }
            }
        }
    }

    /**
     * True once any host name has been read, even an empty one, since only null counts as
     * unconfigured.
     */
    private static boolean cloudConfigured() {
        return mServerHostName != null;
    }

    /**
     * Obtain the configured MotoId account for the device, if any. When more than one
     * exists, the first one is removed and the last one is returned.
     *
     * @return the MotoId account or null if no MotoId is configured.
     */
    synchronized private Account getAccount() {

        Account account = null;
        // Get accounts already linked
        final Account[] accounts = this.mGamsAccountManager
                .getAccountsByType("com.motorola.blur.service.bsutils.motorola");
        // Zero accounts leaves the result null; exactly one is returned as is.
        if (1 == accounts.length) {
            account = accounts[0];
        } else if (accounts.length > 1) {
            Log.i(CLASS_NAME, "_getAccount(): found more than one MotoId account in the GAMS: "
                    + accounts.length);
            for (int i = 0; i < accounts.length; i++) {
                Log.i(CLASS_NAME, "_getAccount(): account: " + i + " " + accounts[i]);
            }
            // Only accounts[0] is removed here, so with three or more accounts the middle ones
            // stay until a later call trims again.
            final AccountManagerFuture<Boolean> result = this.mGamsAccountManager.removeAccount(
                    accounts[0], new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            Log.i(CLASS_NAME,
                                    "_getAccount(): old account has been removed from AccountManager");
                        }
                    }, null);
            try {
                // Blocks until the removal finishes; a failure is only logged, and the last
                // account is still returned below.
                result.getResult();
            } catch (final Exception e) {
                Log.d(CLASS_NAME, "_getAccount(): failed to remove extra account");
            }
            account = accounts[accounts.length - 1];
        }
        return account;
    }

    /**
     * Returns null when there is no account; otherwise the stored password, which finishLoginUser
     * sets to an empty string for accounts it creates.
     */
    private String _getUserPassword() {
        String gamsPass = null;
        final Account account = getAccount();
        if (account != null) {
            gamsPass = this.mGamsAccountManager.getPassword(account);
        }
        return gamsPass;
    }

    private String _getUserEmail() {
        return _getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL");
    }

    /**
     * AccountManager accounts are keyed by name, so changing the email means adding a new account
     * under the new email with every other field copied from the old one; -1 means no dummy expiry
     * time is carried over.
     */
    private void _setUserEmail(String email) {
        // Update the GAMS account with the new info
        storeCredsInGams(email, _getUserPassword(),
                _getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME"), _getUserId(),
                _getUserToken(), _getUserData("com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN"),
                _getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER"),
                _getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS"),
                -1L);
        // With both old and new accounts present, this call removes accounts[0] and returns the
        // last one, leaving a single account again.
        getAccount();
    }

    private String _getUserId() {
        return _getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID");
    }

    /**
     * Shared reader for every per-account field; each call looks the account up again through
     * getAccount and returns null when none exists.
     */
    private String _getUserData(String key) {
        String gamsPass = null;
        final Account account = getAccount();
        if (account != null) {
            gamsPass = this.mGamsAccountManager.getUserData(account, key);
        }
        return gamsPass;
    }

    /**
     * Does nothing when no account exists, so a value set before the account is created is lost.
     */
    private void _setUserData(String key, String val) {
        final Account account = getAccount();
        if (account != null) {
            this.mGamsAccountManager.setUserData(account, key, val);
        }
    }

    private String _getUserToken() {
        return _getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN");
    }

    private void _setUserToken(String token) {
        _setUserData("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN", token);
    }

    /**
     * Returns the configured token lifetime as a number, or 0 when it is empty or not a number;
     * for example "3600000" gives 3600000 and "abc" gives 0 with an error logged.
     */
    private long _getAccessTokenValidityInterval() {
        long result = 0L;

        final String accessTokenValidityInterval = BlurServiceMother
                .getConfigValue(Configuration.MOTOID_GOOGLE_TOKEN_VALIDITY_INTERVAL.dbName());

        // TextUtils.isEmpty covers both null and an empty string, so neither reaches
        // Long.parseLong.
        if (!TextUtils.isEmpty(accessTokenValidityInterval)) {
            try {
                result = Long.parseLong(accessTokenValidityInterval);
            } catch (final NumberFormatException e) {
                Log.e(CLASS_NAME, "got " + e);
            }
        }

        return result;
    }

    /**
     * Goes through getAccount, so this check can also remove duplicate accounts as a side effect.
     */
    private boolean hasAccountInGams() {
        return getAccount() != null;
    }

    /**
     * Remove existing GAMS account.
     */
    synchronized private void removeGamsAccount() {
        // Unlike getAccount this removes every account of the type, waiting for each removal in
        // turn; a failed removal is logged and the loop goes on to the next account.
        final Account[] accounts = this.mGamsAccountManager
                .getAccountsByType("com.motorola.blur.service.bsutils.motorola");
        if (accounts.length > 0) {
            for (final Account account : accounts) {
                final AccountManagerFuture<Boolean> result = this.mGamsAccountManager
                        .removeAccount(account, new AccountManagerCallback<Boolean>() {
                            @Override
                            public void run(AccountManagerFuture<Boolean> future) {
                                Log.d(CLASS_NAME,
                                        "_removeGamsAccount(): account has been removed from gams");
                            }
                        }, null);

                try {
                    result.getResult();
                } catch (final Exception e) {
                    Log.d(CLASS_NAME, "_removeGamsAccount(): failed to remove gams account");
                }
            }
        }
    }

    /**
     * Clears the device id, session token and session expiry by writing empty strings rather than
     * removing the keys.
     */
    private void removeDeviceInfo() {
        final SharedPreferences mPrefs = this.mParent.getSharedPreferences("blur_services_config",
                0);
        // The lock is the SharedPreferences object itself; apply writes to disk in the background
        // without waiting.
        synchronized (mPrefs) {
            final SharedPreferences.Editor edit = mPrefs.edit();
            edit.putString(Configuration.MMAPI_DEVICE_ID.dbName(), "");
            edit.putString(Configuration.MMAPI_SESSION_TOKEN.dbName(), "");
            edit.putString(Configuration.MMAPI_SESSION_EXPIRATION.dbName(), "");
            edit.apply();
        }
    }

    /**
     * False when there is no account, since the overload below returns false for null.
     */
    private boolean isDummyAccount() {
        final Account account = getAccount();
        return isDummyAccount(account);
    }

    private boolean isDummyAccount(Account account) {
        if (account == null) {
            return false;
        }
        final String uid = this.mGamsAccountManager.getUserData(account,
                "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID");
        return isDummyUid(uid);
    }

    /**
     * Compares against a fixed marker uid, ignoring case; a null uid gives false.
     */
    private boolean isDummyUid(final String uid) {
        return "s0medUMmyvAluE1SusEDhERe".equalsIgnoreCase(uid);
    }

    /**
     * Creates a new account named by userLogin with the given password and all fields in one
     * Bundle; if the add fails the error is logged and nothing is thrown, so callers cannot tell
     * it failed.
     */
    synchronized private void storeCredsInGams(String userLogin, String userPass, String userName,
            String userId, String userToken, String accessToken,
            String loggedInProviderType, String verifiedStatus, long dummyAccountExpirationTime) {

        long accessTokenValidUntil = 0L;

        // The expiry is measured on the elapsedRealtime clock in milliseconds, so it counts from
        // boot; for example at 1000000 with an interval of 3600000 it is stored as "4600000". With
        // no access token the stored value is "0".
        if (!TextUtils.isEmpty(accessToken)) {
            // Set the valid time period for the google access token
            accessTokenValidUntil = SystemClock.elapsedRealtime()
                    + this._getAccessTokenValidityInterval();
        }

        final Bundle userDataBundle = new Bundle();
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID", userId);
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN", userToken);
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME", userName);
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL", userLogin);
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN", accessToken);
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME",
                Long.toString(accessTokenValidUntil));
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER", loggedInProviderType);
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_ACCOUNT_VERSION",
                "1");
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_SERVER_HOSTNAME", mServerHostName);
        // A null verified status is stored as "UNVERIFIED" so the field is never null.
        userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS", verifiedStatus == null ?
                "UNVERIFIED" : verifiedStatus);
        // The expiry is kept only for the marker uid and only when positive; for example -1 from
        // _setUserEmail or from a non-dummy login leaves the field unset.
        if (isDummyUid(userId) && dummyAccountExpirationTime > 0) {
            Log.d(CLASS_NAME,
                    "storeCredsInGams(): dummy account with expiration set "
                            + new Date(dummyAccountExpirationTime));
            userDataBundle.putString("com.motorola.blur.service.bsutils.MOTOID_DUMMY_ACCOUNT_EXPIRATION_TIME",
                    Long.toString(dummyAccountExpirationTime));
        }

        // Uses the email as the account name; this is why _setUserEmail has to add a new account
        // rather than edit the old one.
        final Account account = new Account(userLogin, "com.motorola.blur.service.bsutils.motorola");
        final boolean success = this.mGamsAccountManager.addAccountExplicitly(account, userPass,
                userDataBundle);
        if (!success) {
            Log.e(CLASS_NAME,
                    "storeCredsInGams(): tried adding account explicitly, got an error");
        } else {
            Log.d(CLASS_NAME, "storeCredsInGams(): saved user account " + userId);
        }
    }

    /**
     * Only starts the login through LoginUser; the account is written later in finishLoginUser,
     * which the receiver runs when LOGIN_RESPONSE arrives.
     */
    private void loginUser(String login, String userToken) {

        Log.d(CLASS_NAME, "loginUser(): creating user session with login: "
                + StringUtils.obfuscate(login));

        LoginUser.getInstance().login(login, userToken);
    }

    /**
     * Runs after a successful LOGIN_RESPONSE: it either creates the account or brings the existing
     * one up to date, then always sends a newsession.resp broadcast from the finally block.
     */
    private void finishLoginUser(String uid, String ssoToken, String accessToken, String login, String name, long dummyAccountExpirationTime) {

        final Intent myIntent = new Intent("com.motorola.blur.service.blur.accountsetup.newsession.resp");
        try {
            // First login on the device: the account is stored with an empty password, provider
            // GOOGLE and status VERIFIED, and ACCOUNT_ADDED is announced.
            if (!hasAccountInGams()) {

                Log.d(CLASS_NAME, "finishLoginUser(): user session created successfully");
                storeCredsInGams(login, "", name, uid,
                        ssoToken, accessToken, "GOOGLE", "VERIFIED", dummyAccountExpirationTime);

                // Announce that the account was just created
                BSUtils.sendBroadcast(this.mParent, new Intent(
                        "com.motorola.ccc.sso.action.ACCOUNT_ADDED"));
            } else {
                boolean gamsDataUpdated = false;

                final String existingUid = _getUserId();
                // A different uid is allowed only when the stored account holds the marker uid;
                // then the real uid replaces it in place.
                if (!uid.equalsIgnoreCase(existingUid)) {
                    if (isDummyUid(existingUid)) {
                        Log.d(CLASS_NAME,
                                "finishLoginUser(): user id changed: " + StringUtils.obfuscate(uid));
                        _setUserData("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID", uid);
                        gamsDataUpdated = true;
                    } else {
                        // Any other uid change is refused: the early return skips the uid and
                        // token extras, but the finally block still sends the response with this
                        // error status.
                        Log.e(CLASS_NAME, "finishLoginUser(): UserId did not match with GAMS account. Cannot "
                                + "change MotoID on device without FDR");
                        myIntent.putExtra(
                                "com.motorola.blur.service.blur.accountsetup.statuscode",
                                ErrorTranslator.ErrorCodes.NotAllowedError
                                .toValue());
                        return;
                    }
                }
                // Comparisons ignore case, so a login differing only in letter case does not
                // trigger the add-and-remove done by _setUserEmail.
                if (!login.equalsIgnoreCase(_getUserEmail())) {
                    Log.d(CLASS_NAME,
                            "finishLoginUser(): user login changed: " + StringUtils.obfuscate(login));
                    _setUserEmail(login);
                    gamsDataUpdated = true;
                }
                if (!ssoToken.equalsIgnoreCase(_getUserToken())) {
                    Log.d(CLASS_NAME,
                            "finishLoginUser(): user token changed: " + StringUtils.obfuscate(ssoToken));
                    _setUserToken(ssoToken);
                    gamsDataUpdated = true;
                }
                if (!name.equalsIgnoreCase(_getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME"))) {
                    Log.d(CLASS_NAME,
                            "finishLoginUser(): user name changed: " + StringUtils.obfuscate(name));
                    _setUserData("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME", name);
                    gamsDataUpdated = true;
                }
                // The dummy expiry is written whenever a positive value arrives, but on its own it
                // does not count as an update for the ACCOUNT_UPDATED broadcast.
                if (dummyAccountExpirationTime > 0) {
                    Log.d(CLASS_NAME,
                            "finishLoginUser(): dummy account expiration time changed: "
                                    + new Date(dummyAccountExpirationTime));
                    _setUserData("com.motorola.blur.service.bsutils.MOTOID_DUMMY_ACCOUNT_EXPIRATION_TIME",
                            Long.toString(dummyAccountExpirationTime));
                }

                // ACCOUNT_UPDATED is sent only if the uid, login, token or name actually changed.
                if (gamsDataUpdated) {
                    BSUtils.sendBroadcast(this.mParent, new Intent(
                            "com.motorola.ccc.sso.action.ACCOUNT_UPDATED"));
                }
            }
            // Status 0 marks success; these extras are set only when no exception and no early
            // return happened.
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.userid", uid);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.usertoken", ssoToken);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", 0);
        } catch (final Throwable e) {
            Log.w(CLASS_NAME, "finishLoginUser(): got exception: " + e.getMessage());
            int error = ErrorTranslator.ErrorCodes.UnknownError.toValue();
            if (e instanceof AccountException) {
                final AccountException accountExeption = (AccountException)e;
                error = accountExeption.getErrorCode();
                if (accountExeption.hasExtra()) {
                    myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.extrainfo",
                            accountExeption.getExtra());
                }
            }
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", error);
        } finally {
            // Runs on every path, including the early return above, so each login response
            // produces exactly one newsession.resp broadcast.
            BSUtils.sendBroadcast(this.mParent, myIntent);
            final String deviceType = BlurServiceMother.getConfigValue(Configuration.DEVICE_TYPE.dbName());
            // Device creation runs whenever the device type is NONMOTO and the uid is not the
            // marker uid, whether or not the login step above succeeded.
            if (deviceType.equals(Configuration.MMApiDeviceType.NONMOTO.toString()) && !isDummyUid(uid)) {
                UserDevice.getInstance().createDevice();
            }
        }
    }

    /**
     * Two paths: a dummy account is removed locally at once, while a real account is first
     * unlinked through UnlinkUser and removed later, when the receiver runs finishLogoutUser on
     * LOGOUT_RESPONSE.
     */
    private void logoutUser() {
        if (hasAccountInGams()) {
            // With no account the request is only logged and no logout response is broadcast.
            if (isDummyAccount()) {
                Log.d(CLASS_NAME,
                        "logoutUser(): removing dummy account with login "
                                + StringUtils.obfuscate(this._getUserEmail()));
                finishLogoutUser();
            } else {
                Log.d(CLASS_NAME,
                        "logoutUser(): unlinking account with login " + StringUtils.obfuscate(this._getUserEmail()));
                // Reads the same uid key that isDummyAccount checked, passing it to UnlinkUser for
                // the server-side step.
                final String uid = _getUserData("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID");
                UnlinkUser.getInstance().unlink(uid);
            }
        } else {
            Log.d(CLASS_NAME, "logoutUser(): no account found");
        }
    }

    /**
     * Final logout step shared by both paths: it removes every account of the type and clears
     * stored device info, then reports the result.
     */
    private void finishLogoutUser() {

        Log.d(CLASS_NAME, "finishLogoutUser(): last step");

        final Intent myIntent = new Intent("com.motorola.blur.service.blur.accountsetup.logout.resp");
        try {
            // The account goes before the device info; if the removal throws, the device info is
            // left untouched and the error status is sent instead.
            removeGamsAccount();
            removeDeviceInfo();
            // Announce that the account was just removed
            BSUtils.sendBroadcast(this.mParent, new Intent(
                    "com.motorola.ccc.sso.action.ACCOUNT_REMOVED"));
            // ACCOUNT_REMOVED and status 0 are sent only when both removals finished without
            // throwing.
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", 0);
        } catch (final Throwable e) {
            Log.w(CLASS_NAME, "finishLogoutUser(): got exception: " + e.getMessage());
            int error = ErrorTranslator.ErrorCodes.UnknownError.toValue();
            if (e instanceof AccountException) {
                error = ((AccountException)e).getErrorCode();
            }
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", error);
        } finally {
            BSUtils.sendBroadcast(this.mParent, myIntent);
        }
    }

    /**
     * Maps each of the four registered actions to a Runnable and hands it to
     * BlurServiceMother.runTask, so the account work does not run inside onReceive itself.
     */
    private class MyIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {

            mCtx = context;
            // The lock covers only reading the intent and building the task, not running it, so
            // tasks for two broadcasts can still overlap once handed off.
            synchronized (UserAuthService.this.mLock) {
                Runnable task = null;
                if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.newsession.req")) {
                    Log.d(CLASS_NAME, "received an intent to login user");
                    final String login = intent
                            .getStringExtra("com.motorola.blur.service.blur.accountsetup.login");
                    final String userToken = intent
                            .getStringExtra("com.motorola.blur.service.blur.accountsetup.usertoken");

                    task = new Runnable() {
                        @Override
                        public void run() {
                            loginUser(login, userToken);
                        }
                    };
                } else if (intent.getAction().equals(
                        "com.motorola.blur.service.blur.accountsetup.logout.req")) {
                    Log.d(CLASS_NAME, "received an intent to logout user");
                    task = new Runnable() {
                        @Override
                        public void run() {
                            logoutUser();
                        }
                    };
                } else if (intent.getAction().equals(
                        "com.motorola.ccc.sso.LOGIN_RESPONSE")) {
                    Log.d(CLASS_NAME, "received a response intent for login user request");

                    // A failed login is answered right here with the received error code, or
                    // UnknownError if none was sent; no task is created and no account is touched.
                    final boolean success = intent.getBooleanExtra("success", false);
                    if (!success) {
                        final int errorCode = intent.getIntExtra("errorCode",
                                ErrorTranslator.ErrorCodes.UnknownError.toValue());
                        final Intent myIntent = new Intent(
                                "com.motorola.blur.service.blur.accountsetup.newsession.resp");
                        myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.statuscode", errorCode);
                        BSUtils.sendBroadcast(UserAuthService.this.mParent, myIntent);
                        return;
                    }
                    final String uid = intent.getStringExtra("uid");
                    final String ssoToken = intent.getStringExtra("ssoToken");
                    final String accessToken = intent.getStringExtra("accessToken");
                    final String login = intent.getStringExtra("login");
                    final String name = intent.getStringExtra("name");
                    // The expiry extra is read only for the marker uid; every other uid gets -1,
                    // which storeCredsInGams and finishLoginUser both skip.
                    final long dummyAccountExpirationTime = isDummyUid(uid) ?
                                            intent.getLongExtra("dummyExpirationTime",
                                                -1L) :
                                            -1L;

                    task = new Runnable() {
                        @Override public void run() {
                            finishLoginUser(uid, ssoToken, accessToken, login, name, dummyAccountExpirationTime);
                        }
                    };
                } else if (intent.getAction().equals(
                        "com.motorola.ccc.sso.LOGOUT_RESPONSE")) {
                    Log.d(CLASS_NAME, "received a response intent for logout user request");
                    task = new Runnable() {
                        @Override
                        public void run() {
                            finishLogoutUser();
                        }
                    };
                }

                // An action outside the four handled above leaves task null, so nothing runs.
                if (task != null) {
                    BlurServiceMother.runTask(task);
                }
            }
        }
    }

}
