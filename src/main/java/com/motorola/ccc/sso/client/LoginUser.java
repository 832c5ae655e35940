/*
 * Carries a sign-in. The request holds a login plus either a password, when the provider is the
 * one the two-argument constructor sets, or a provider auth token for any other provider, and only
 * the matching credential is written to and read from the Intent. The response echoes the login
 * and, only on success, a moto auth token. CreateUser subclasses both classes, so changing the
 * extras or validity rules here also changes account creation.
 */
package com.motorola.ccc.sso.client;

import android.content.Intent;
import android.text.TextUtils;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.sso.accounts.MotoAccount.Provider;
import com.motorola.ccc.sso.accounts.Utils.Assert;
import com.motorola.ccc.util.StringUtils;

public class LoginUser {

    public static class Request extends BaseClient.Request {

        public static Request fromIntent(Intent intent) {
            Request request = null;
            if ("com.motorola.ccc.sso.client.login.request".equals(intent.getAction())) {
                request = new Request(intent);
                if (!request.isValid()) {
                    request = null;
                }
            }
            
            return request;
        }
        
        private String mLogin;
        private Provider mProvider;
        private String mPassword;
        private String mProviderAuthToken;

        protected Request(String login, String password) {
            super(generateNewId());

            // The login is normalized through StringUtils.toLowerCase only in these code-side
            // constructors; the Intent constructor keeps the received text as is.
            mLogin = StringUtils.toLowerCase(login);
            mProvider = Provider.Motorola;
            mPassword = password;
        }

        protected Request(String login, String providerAuthToken, Provider provider) {
            super(generateNewId());

            mLogin = StringUtils.toLowerCase(login);
            mProvider = provider;
            mProviderAuthToken = providerAuthToken;
        }

        protected Request(Intent intent) {
            super(intent);

            mLogin = intent.getStringExtra("login");
            // The provider extra decides which credential extra is read; the other credential
            // field stays null.
            mProvider = Provider.fromString(intent.getStringExtra("provider"));
            if (mProvider == Provider.Motorola) {
                mPassword = intent.getStringExtra("password");
            } else {
                mProviderAuthToken = intent.getStringExtra("providerAuthToken");
            }
        }

        @Override
        public boolean isValid() {
            // A null provider fails first. After that, the credential checked follows the
            // provider: an empty password fails for the password provider, and an empty provider
            // token fails for any other provider.
            return super.isValid() && mProvider != null && !TextUtils.isEmpty(mLogin) && !TextUtils
                    .isEmpty(mProvider == Provider.Motorola ? mPassword : mProviderAuthToken);
        }

        @Override
        protected Intent toIntent() {
            Intent intent = super.toIntent();
            intent.putExtra("login", mLogin);
            // Calls toString on mProvider, so the provider must be set. The password constructor
            // always sets it; the token constructor uses whatever provider is passed.
            intent.putExtra("provider", mProvider.toString());

            if (mProvider == Provider.Motorola) {
                intent.putExtra("password", mPassword);
            } else {
                intent.putExtra("providerAuthToken", mProviderAuthToken);
            }

            return intent;
        }

        @Override
        public String getAction() {
            return "com.motorola.ccc.sso.client.login.request";
        }

        public String getLogin() {
            return mLogin;
        }

        public String getPassword() {
            return mPassword;
        }

        public String getProviderAuthToken() {
            return mProviderAuthToken;
        }

        public Provider getProvider() {
            return mProvider;
        }

        @Override
        public Response createResponse(ErrorCodes error) {
            return createResponse(error, null);
        }

        /**
         * Success requires a non-empty token, enforced here with IllegalArgumentException. On
         * failure any token is accepted, but the response drops it.
         */
        public Response createResponse(ErrorCodes error, String motoAuthToken) {
            if (error == ErrorCodes.None) {
                Assert.assertArgNotEmpty(motoAuthToken, "motoAuthToken must not be empty if error is " + error);
            }
            
            return new Response(this, error, motoAuthToken);
        }
    }

    public static class Response extends BaseClient.Response {
        public static Response fromIntent(Intent intent) {
            Response response = null;
            if ("com.motorola.ccc.sso.client.login.response".equals(intent.getAction())) {
                response = new Response(intent);
                if (!response.isValid()) {
                    response = null;
                }
            }
            
            return response;
        }

        private String mLogin;

        private String mMotoAuthToken;

        protected Response(Request request, ErrorCodes error, String motoAuthToken) {
            super(request, error);

            mLogin = request.mLogin;

            // The token is kept only on success, so a failure response never carries one, even if
            // a token was passed.
            if (isSuccess()) {
                mMotoAuthToken = motoAuthToken;
            }
        }

        protected Response(Intent intent) {
            super(intent);

            mLogin = intent.getStringExtra("login");

            if (isSuccess()) {
                mMotoAuthToken = intent.getStringExtra("motoAuthToken");
            }
        }

        @Override
        public boolean isValid() {
            // On success the response needs an id, a login and a token; on failure only the id, so
            // an error reply with no login is still valid.
            return isSuccess() ? (super.isValid() && !TextUtils.isEmpty(mLogin)
                    && !TextUtils.isEmpty(mMotoAuthToken)) : (super.isValid());
        }

        @Override
        public Intent toIntent() {
            Intent intent = super.toIntent();
            intent.putExtra("login", getLogin());

            if (isSuccess()) {
                intent.putExtra("motoAuthToken", getMotoAuthToken());
            }

            return intent;
        }

        @Override
        public String getAction() {
            return "com.motorola.ccc.sso.client.login.response";
        }

        public String getLogin() {
            return mLogin;
        }

        public String getMotoAuthToken() {
            return mMotoAuthToken;
        }
    }
}
