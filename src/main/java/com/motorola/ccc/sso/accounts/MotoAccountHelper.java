/*
 * Declares what a backing store for the single account must offer: its access mode, creating,
 * checking and removing the account, per-login data reads and writes, and callbacks when an
 * account appears or goes away.
 */
package com.motorola.ccc.sso.accounts;

interface MotoAccountHelper {
    enum AccountAccess {
        System,
        Private,
        External
    }

    AccountAccess whatAccountAccess();

    boolean accountExists();

    boolean createAccount(MotoAccount.AccountData data);

    boolean removeAccount();

    void checkAccount();

    String getAccountData(String login, String key) throws AccountNotFoundException;

    void setAccountData(String login, String key, String value) throws AccountNotFoundException;

    void setAccountChangeCallbacks(AccountChangeCallbacks cb);

    MotoAccount getAccount(MotoAccountManager am);

    public interface AccountChangeCallbacks {
        void onAccountRemoved(String login);

        void onAccountCreated(String login);
    }

}
