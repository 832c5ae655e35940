package com.motorola.blur.service.blur.accountsetup.client;

import com.motorola.blur.service.accounts.protocol.MotoAccount;

/**
 * Account setup requests. UserAccountSetupWSClient returns None as soon as a request is broadcast,
 * before any server reply. None therefore means "sent", not "done".
 */
public interface IUserAccountSetupWSClient {
    /**
     * Creates a new local user account. A user session for this user will be created on the server.
     * Implies subscription to default account services (e.g. email, messaging and phonebook).
     * @param login Login for the user
     * @param token The oauth token
     * @param provider Account provider, can be "google" or "home"
     * @param userProfile Additional user meta data
     * @param extraAccountInfo Additional account meta data
     * @param restoreDevice Indicate if we're restoring this device from a Motorola server backup, set to true or false accordingly
     * @return ErrorCodes error code, if successful login ErrorCodes.None will be returned
     */
     public ErrorCodes loginUser(String login, String token, String provider, MotoAccount.UserProfile userProfile, MotoAccount.AccountInfo extraAccountInfo, boolean restoreDevice);

    /**
     * Logs out the current local user. Note: the local user account is NOT deleted.
     * @return ErrorCodes error code, if successful logout ErrorCodes.None will be returned
     */
     public ErrorCodes logoutUser();
}
