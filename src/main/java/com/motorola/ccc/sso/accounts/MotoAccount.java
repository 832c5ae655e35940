/*
 * Keeps one signed-in account's profile and auth tokens as string values stored through
 * MotoAccountManager, keyed by fixed names and by the account's login. MotoAccount reads and
 * writes those values one key at a time. It keeps two token caches: the account's own token,
 * guarded by a boolean expired flag, and a provider token, guarded by an expiry time on the boot
 * clock. Each token method first checks which provider owns the account, and when that provider is
 * the first Provider constant, the provider token is simply the account's own token. AccountData
 * and its Builder put together and check a complete set of values before an account is stored, and
 * the key arrays sort those keys into required, read-only and unprotected groups.
 */
package com.motorola.ccc.sso.accounts;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Every accessor goes through mMotoAccountManager using the login given at construction, so any
 * call can throw AccountNotFoundException once the account is gone.
 */
public final class MotoAccount {
    protected final String login;
    private final MotoAccountManager mMotoAccountManager;

    protected MotoAccount(final String login, final MotoAccountManager motoAccountManager) {
        this.login = login;
        this.mMotoAccountManager = motoAccountManager;
    }

    /**
     * Existence is tested by reading the email key and catching AccountNotFoundException; the
     * value read is not checked, so an account with an empty email still counts as existing.
     */
    public boolean exists() {
        try {
            mMotoAccountManager.getAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL");
            return true;
        } catch (AccountNotFoundException e) {
        }

        return false;
    }

    public Provider getProvider() throws AccountNotFoundException {
        final String providerName = mMotoAccountManager.getAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER");
        return Provider.fromString(providerName);
    }

    /**
     * Holds the provider after its first non-null read, because the account's provider key is
     * read-only. A null result (no provider stored) is not kept, so it is read again on the next
     * call.
     */
    private Provider mProvider = null;

    private Provider getProviderInternal() throws AccountNotFoundException {
        if (mProvider == null) {
            mProvider = getProvider();
        }
        return mProvider;
    }

    public String getLogin() throws AccountNotFoundException {
        return mMotoAccountManager.getAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL");
    }

    public String getUserId() throws AccountNotFoundException {
        return mMotoAccountManager.getAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID");
    }

    public String getUserName() throws AccountNotFoundException {
        return mMotoAccountManager.getAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME");
    }

    protected void setUserName(final String userName) throws AccountNotFoundException {
        mMotoAccountManager.setAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME", userName);
    }

    /**
     * Must run off the main thread. validateAccountAuthenticated may throw its own
     * AccountAuthException first; past that, a token that is empty or flagged expired gives
     * UnknownError.
     */
    public String getMotoAuthToken() throws AccountNotFoundException, AccountAuthException {
        Utils.Assert.assertNotMainThread();

        mMotoAccountManager.validateAccountAuthenticated();

        final String token = getCachedMotoAuthToken();
        if (!isTokenValid(token, isCachedMotoAuthTokenExpired())) {
            throw new AccountAuthException(AccountAuthException.AuthError.UnknownError);
        }

        return token;
    }

    /**
     * Only sets the expired flag; the token string stays stored but fails every validity check
     * until setCachedMotoAuthToken writes a new one.
     */
    public void invalidateMotoAuthToken() throws AccountNotFoundException {
        mMotoAccountManager.setAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED", Boolean.toString(true));
    }

    public String getCachedMotoAuthToken() throws AccountNotFoundException {
        return mMotoAccountManager.getAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN");
    }

    /**
     * The flag is cleared before the token is written. An empty token is not stored; the old token
     * is kept and flagged expired instead.
     */
    protected void setCachedMotoAuthToken(final String authToken) throws AccountNotFoundException {
        if (isTokenValid(authToken)) {
            mMotoAccountManager.setAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED", Boolean.toString(false));
            mMotoAccountManager.setAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN", authToken);
        } else {
            invalidateMotoAuthToken();
        }
    }

    public boolean isCachedMotoAuthTokenValid() throws AccountNotFoundException {
        return isTokenValid(getCachedMotoAuthToken(), isCachedMotoAuthTokenExpired());
    }

    /**
     * A missing or unreadable flag parses as false, so a token with no flag counts as not expired.
     */
    private boolean isCachedMotoAuthTokenExpired() throws AccountNotFoundException {
        final String isExpired = mMotoAccountManager.getAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED");
        return StringUtils.parseBoolean(isExpired, false);
    }

    /**
     * For other providers the expiry is set to 0, which is below the boot clock once the device is
     * running, so isExpired reports true.
     */
    public void invalidateProviderAuthToken() throws AccountNotFoundException {
        if (getProviderInternal() == Provider.Motorola) {
            invalidateMotoAuthToken();
        } else {
            mMotoAccountManager.setAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME", Long.toString(0L));
        }
    }

    /**
     * For other providers a failed authentication check is remembered but not thrown while the
     * cached token is still valid. It is thrown only when the token is empty or expired, and the
     * error falls back to UnknownError when authentication passed.
     */
    public String getProviderAuthToken() throws AccountNotFoundException, AccountAuthException {
        final String token;

        if (getProviderInternal() == Provider.Motorola) {
            token = getMotoAuthToken();
        } else {
            Utils.Assert.assertNotMainThread();

            AccountAuthException.AuthError error = null;
            try {
                mMotoAccountManager.validateAccountAuthenticated();
            } catch (AccountAuthException e) {
                error = e.getError();
            }

            token = getCachedProviderAuthToken();
            final long expirationTime = getCachedProviderAuthTokenExpirationTime();

            if (!isTokenValid(token, expirationTime)) {
                if (error == null)
                    error = AccountAuthException.AuthError.UnknownError;

                throw new AccountAuthException(error);
            }
        }

        return token;
    }

    public String getCachedProviderAuthToken() throws AccountNotFoundException {
        return getProviderInternal() == Provider.Motorola ? getCachedMotoAuthToken() : mMotoAccountManager.getAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN");
    }

    /**
     * Turns the flag into a time so both kinds of token can use the same long-based check: expired
     * gives 0 and live gives Long.MAX_VALUE. For other providers a missing or unparseable stored
     * time becomes 0, which means expired.
     */
    protected long getCachedProviderAuthTokenExpirationTime() throws AccountNotFoundException {
        return getProviderInternal() == Provider.Motorola
                ? (isCachedMotoAuthTokenExpired() ? 0L : Long.MAX_VALUE)
                : StringUtils.parseLong(mMotoAccountManager.getAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME"), 0L);
    }

    protected void setCachedProviderAuthToken(final String authToken) throws AccountNotFoundException {
        if (getProviderInternal() == Provider.Motorola) {
            setCachedMotoAuthToken(authToken);
        } else {
            if (isTokenValid(authToken)) {
                // Worked example: with the boot clock at 10,000 ms and a validity interval of
                // 3,600,000 ms, the stored expiry is 3,610,000. The expiry is worked out before
                // either write, so a failure there leaves the old token and its time as they were.
                final long expirationTime = getNewExpirationTime(mMotoAccountManager, getProvider());
                mMotoAccountManager.setAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN", authToken);
                mMotoAccountManager.setAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME", Long.toString(expirationTime));
            } else {
                invalidateProviderAuthToken();
            }
        }
    }

    public boolean isCachedProviderAuthTokenValid() throws AccountNotFoundException {
        return getProviderInternal() == Provider.Motorola
                ? isCachedMotoAuthTokenValid()
                : isTokenValid(getCachedProviderAuthToken(), getCachedProviderAuthTokenExpirationTime());
    }

    public boolean isVerified() throws AccountNotFoundException {
        final String status = mMotoAccountManager.getAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS");
        return VerificationStatus.fromString(status) == VerificationStatus.Verified;
    }

    protected void setVerified(final boolean isVerified) throws AccountNotFoundException {
        mMotoAccountManager.setAccountData(login, "com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS", VerificationStatus.fromBool(isVerified).toString());
    }

    /**
     * The interval comes from the authenticator registered for the provider, and the result is on
     * the same clock as now(), which isExpired compares against.
     */
    private static long getNewExpirationTime(final MotoAccountManager motoAccountManager, final Provider provider) {
        final ProviderAuthenticator providerAuthenticator = motoAccountManager.getProviderAuthenticator(provider);

        final long validityPeriod = providerAuthenticator.getAuthTokenValidityInterval();
        Utils.Assert.assertPositive(validityPeriod, "auth token validity interval is negative");

        return now() + validityPeriod;
    }

    /**
     * Null and empty strings both count as missing tokens.
     */
    private static boolean isTokenValid(final String token) {
        return ! TextUtils.isEmpty(token);
    }

    private static boolean isTokenValid(final String token, final boolean isExpired) {
        return isTokenValid(token) && !isExpired;
    }

    private static boolean isTokenValid(final String token, final long expirationTime) {
        return isTokenValid(token, isExpired(expirationTime));
    }

    /**
     * The comparison is strict, so a token whose expiry equals the current clock still counts as
     * valid.
     */
    private static boolean isExpired(final long expirationTime) {
        return (expirationTime < now());
    }

    /**
     * Milliseconds since boot, sleep included; stored expiry times are therefore measured against
     * the boot in which they were written.
     */
    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    // ------------------------ Internal Stuff ------------------------
    public static class AccountData {
        /**
         * Holds its own Bundle, copied on construction, so later changes to the source Bundle do
         * not reach it.
         */
        private Bundle mData;

        private AccountData(final Bundle bundle) {
            mData = new Bundle(bundle);
        }

        protected AccountData() {
            mData = new Bundle();
        }

        protected boolean has(final String key) {
            return !TextUtils.isEmpty(get(key));
        }

        /**
         * An empty value removes the key, so has(), isValid() and the stored data treat empty and
         * missing the same way.
         */
        protected void set(final String key, final String value) {
            if (TextUtils.isEmpty(value))
                mData.remove(key);
            else
                mData.putString(key, value);
        }

        protected String get(final String key) {
            return mData.getString(key);
        }

        protected Set<String> keys() {
            return mData.keySet();
        }

        protected Provider getProvider() {
            return Provider.fromString(get("com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER"));
        }

        protected String getLogin() {
            return get("com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL");
        }

        protected int getVersion() {
            return StringUtils.parseInt(get("com.motorola.blur.service.bsutils.MOTOID_ACCOUNT_VERSION"), 0);
        }

        /**
         * Callers get a copy, so changes to the returned Bundle do not alter this data.
         */
        protected Bundle getBundle() {
            return new Bundle(mData);
        }

        protected boolean isInvalid() {
            return !isValid();
        }

        /**
         * Logs and stops at the first required key that is empty. Then it also needs a known
         * provider and a version above 0; a missing or unparseable version parses as 0 and fails.
         */
        protected boolean isValid() {
            for (final String requiredKey : REQUIRED_KEYS) {
                if (TextUtils.isEmpty(get(requiredKey))) {
                    Log.e("MotAcct", "found no account data associated with required key: " + requiredKey);
                    return false;
                }
            }

            return getProvider() != null && getVersion() > 0;
        }

        public static class Builder {
            private Context mContext;
            private Bundle mBuilderData;

            /**
             * The context is kept only so that build() can reach MotoAccountManager when it has to
             * compute a provider-token expiry.
             */
            public Builder(final Context context) {
                mContext = context;
                mBuilderData = new Bundle();
            }

            /**
             * Same empty-means-remove rule as AccountData.set, so calling a setter with an empty
             * value clears an earlier one.
             */
            private void set(final String key, final String value) {
                if (TextUtils.isEmpty(value))
                    mBuilderData.remove(key);
                else
                    mBuilderData.putString(key, value);
            }

            public Builder setProvider(final Provider provider) {
                set("com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER", provider.toString());
                return this;
            }

            /**
             * The login is stored lowercased, so logins that differ only in case produce the same
             * stored email.
             */
            public Builder setLogin(final String login) {
                set("com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL", StringUtils.toLowerCase(login));
                return this;
            }

            public Builder setUserName(final String userName) {
                set("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME", userName);
                return this;
            }

            public Builder setUserId(final String userId) {
                set("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID", userId);
                return this;
            }

            public Builder setMotoAuthToken(final String authToken) {
                set("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN", authToken);
                return this;
            }

            public Builder setProviderAuthToken(final String authToken) {
                set("com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN", authToken);
                return this;
            }

            public Builder setVerified(final boolean isVerified) {
                set("com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS", VerificationStatus.fromBool(isVerified).toString());
                return this;
            }

            /**
             * Copies the builder's Bundle, so the builder can go on being changed or reused
             * without touching the returned data.
             */
            public AccountData build() {
                final AccountData data = new AccountData(mBuilderData);

                // The provider is checked first because working out a provider-token expiry needs
                // it.
                final Provider provider = data.getProvider();
                if (provider == null)
                    throw new IllegalStateException("provider is not set");

                // A provider token gets an expiry of now plus its provider's validity interval,
                // the same rule setCachedProviderAuthToken follows.
                if (data.has("com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN")) {
                    final MotoAccountManager motoAcctManager = MotoAccountManager.get(mContext);
                    final long expirationTime = getNewExpirationTime(motoAcctManager, provider);
                    data.set("com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME", Long.toString(expirationTime));
                }

                // Marks a supplied account token as fresh, since a missing flag and false both
                // mean not expired.
                if (data.has("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN")) {
                    data.set("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED", Boolean.toString(false));
                }

                // The version is written before validation so that isValid's version check passes.
                // isValid then fails only on a missing email or user id, as provider and version
                // are already in place.
                data.set("com.motorola.blur.service.bsutils.MOTOID_ACCOUNT_VERSION", Integer.toString(2));

                if (data.isInvalid())
                    throw new IllegalStateException("missing some required parameter");

                return data;
            }
        }
    }

    /**
     * Every key that MotoAccount and AccountData read or write.
     */
    protected static final String[] ALL_KEYS = new String[] {
            "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER",
            "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL",
            "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID",
            "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME",
            "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN",
            "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED",
            "com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN",
            "com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME",
            "com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS",
            "com.motorola.blur.service.bsutils.MOTOID_ACCOUNT_VERSION",
    };

    /**
     * isValid needs each of these to be non-empty before an AccountData counts as complete.
     */
    protected static final String[] REQUIRED_KEYS = new String[] {
            "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER",
            "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL",
            "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID",
            "com.motorola.blur.service.bsutils.MOTOID_ACCOUNT_VERSION"
    };

    /**
     * Linear scan with TextUtils.equals, so a null key returns false because no entry is null.
     */
    protected static boolean isRequiredKey(final String key) {
        boolean result = false;
        for (final String requiredKey : REQUIRED_KEYS) {
            if (TextUtils.equals(key, requiredKey)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Provider, email and user id; none of the instance setters in MotoAccount write these three.
     */
    protected static final String[] READ_ONLY_KEYS = new String[] {
            "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER",
            "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL",
            "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID"
    };

    protected static boolean isReadOnlyKey(final String key) {
        boolean result = false;
        for (final String readOnlyKey : READ_ONLY_KEYS) {
            if (TextUtils.equals(key, readOnlyKey)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * The two markers that the invalidate methods write, the account token's expired flag and the
     * provider token's expiry time.
     */
    protected static final String[] UNPROTECTED_KEYS = new String[] {
            "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED",
            "com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME"
    };

    protected static boolean isUnprotectedKey(final String key) {
        boolean result = false;
        for (final String unprotectedKey : UNPROTECTED_KEYS) {
            if (TextUtils.equals(key, unprotectedKey)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Two keys outside ALL_KEYS; build() always writes version 2.
     */
    protected static final String[] DEPRECATED_V1_KEYS = new String[] {
            "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN",
            "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME"
    };

    /**
     * The fixed instances and every name met later share one registry, so fromString hands out one
     * instance per name whatever its case. That lets MotoAccount compare providers with ==.
     */
    public static class Provider {
        public static final Provider Motorola = new Provider("Motorola");
        public static final Provider Google   = new Provider("Google");
        public static final Provider Facebook = new Provider("Facebook");
        public static final Provider Lenovo   = new Provider("Lenovo");

        private static final Set<Provider> values = new HashSet<Provider>() {{
            add(Motorola);
            add(Google);
            add(Facebook);
            add(Lenovo);
        }};

        /**
         * Synchronized because an unknown name is added to the shared set. For example "google"
         * matches the existing Google constant, while "Acme" makes a new instance that later calls
         * for "ACME" also return. Null or empty input gives null.
         */
        public static synchronized Provider fromString(final String name) {
            if (!TextUtils.isEmpty(name)) {
                for (final Provider value : values) {
                    if (value.name.equalsIgnoreCase(name)) return value;
                }
                final Provider value = new Provider(name);
                values.add(value);
                return value;
            }

            return null;
        }

        private final String name;

        private Provider(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof Provider)) return false;
            final Provider other = (Provider)o;
            return name.equalsIgnoreCase(other.name);
        }

        @Override
        public int hashCode() {
            return name.toLowerCase().hashCode();
        }
    }

    public enum VerificationStatus {
        Verified, Unverified;

        /**
         * The match ignores case, and anything other than "Verified", including null, reads as
         * Unverified.
         */
        public static VerificationStatus fromString(final String value) {
            return Verified.toString().equalsIgnoreCase(value) ? Verified : Unverified;
        }

        public static VerificationStatus fromBool(final boolean verified) {
            return verified ? Verified : Unverified;
        }
    }
}
