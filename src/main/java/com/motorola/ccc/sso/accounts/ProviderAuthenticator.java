package com.motorola.ccc.sso.accounts;

import android.content.Intent;

/**
 * Proxy interface that allows to pick up provider specific account
 * management logic. 
 */
public interface ProviderAuthenticator {

    boolean isSupported();
    
    boolean accountExists(String login);

    long getAuthTokenValidityInterval();

    /**
     * The checked exceptions make callers handle both a missing account and an authentication
     * failure separately.
     */
    String getAuthToken(String login, String serviceName) throws AccountNotFoundException, AccountAuthException;

    Intent newAccountAuthIntent(String login);
    
    Intent newAccountLoginIntent(String login);

}
