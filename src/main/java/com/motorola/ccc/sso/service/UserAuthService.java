/*
 * Carries out single sign-on account operations for client requests: creating a user, logging in,
 * logging out, syncing user info, sending a verification request, and resetting or changing a
 * password. onStartCommand takes the request intent nested inside the service intent, parses it by
 * action into a typed request, and queues a Runnable with BlurServiceMother.runTask. Each handler
 * checks the local MotoAccount, requires a network, and makes up to two web service calls through
 * executeRequest, which blocks until the callback arrives. It then writes the results to the
 * account through Utils.AccountBackDoor. Every handler ends in a finally block that turns any
 * exception into an ErrorTranslator code with translateToError and sends one response back through
 * UserAuthClient.
 */
package com.motorola.ccc.sso.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.deviceprovisioning.UserDevice;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.sso.accounts.AccountAuthException;
import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.accounts.Utils;
import com.motorola.ccc.sso.client.ChangePassword;
import com.motorola.ccc.sso.client.CreateUser;
import com.motorola.ccc.sso.client.LoginUser;
import com.motorola.ccc.sso.client.LogoutUser;
import com.motorola.ccc.sso.client.ResetPassword;
import com.motorola.ccc.sso.client.SyncUserInfo;
import com.motorola.ccc.sso.client.UserAuthClient;
import com.motorola.ccc.sso.client.VerifyUser;
import com.motorola.ccc.util.StringUtils;

/**
 * A process-wide singleton: the constructor is private and getInstance creates the only instance,
 * so the synchronized handlers below all contend for this one object's lock.
 */
public final class UserAuthService {
    /**
     * Set once under the class lock in getInstance and never cleared in this class.
     */
    private static UserAuthService sInstance = null;

    /**
     * Checked on each call rather than cached, so a change to the log level of the UserAuthService
     * tag takes effect while the process runs.
     */
    private static boolean DEBUG() {
        return Log.isLoggable(UserAuthService.class.getSimpleName(), Log.DEBUG);
    }

    /**
     * Maps any handler exception to the code sent to the client. A ServiceException carries its
     * own code, so every code thrown in this class passes through unchanged. Anything not listed
     * here goes to ErrorTranslator.toErrorCode.
     */
    private static ErrorTranslator.ErrorCodes translateToError(Exception e) {
        ErrorTranslator.ErrorCodes error = null;
        if (e instanceof ServiceException) {
            error = ((ServiceException) e).getError();
        }
        else if (e instanceof AccountNotFoundException) {
            // An account that is missing during an operation is reported as an internal failure,
            // not as a user error.
            error = ErrorTranslator.ErrorCodes.InternalError;
        }
        else if (e instanceof AccountAuthException) {
            // Example: an AccountAuthException with NetworkError becomes RadioDownError, the same
            // code a missing network gives. Every other auth error, including the UnknownError
            // thrown by getAuthToken, becomes InvalidTokenError.
            error = (((AccountAuthException) e).getError() == AccountAuthException.AuthError.NetworkError ?
                    ErrorTranslator.ErrorCodes.RadioDownError :
                    ErrorTranslator.ErrorCodes.InvalidTokenError);
        }
        else {
            error = ErrorTranslator.toErrorCode(e);
        }
        return error;
    }

    /**
     * The first call's platform and web service are kept for the life of the process. Later calls
     * return the existing instance and ignore their arguments.
     */
    public static synchronized UserAuthService getInstance(IPlatform platform, MMApiWebService mmapiws) {
        if (sInstance == null) {
            sInstance = new UserAuthService(platform, mmapiws);
        }
        return sInstance;
    }

    private Context mContext;
    private IPlatform.Network mNetwork;
    private IPlatform.Configurations mConfig;
    private MMApiWebService mMMApiWS;
    private MotoAccountManager mMotoAccountManager;

    /**
     * Context, network and configuration are read from the platform once here and reused by every
     * handler.
     */
    private UserAuthService(IPlatform platform, MMApiWebService mmapiws) {
        super();

        mContext = platform.getContext();
        mNetwork = platform.getNetwork();
        mConfig = platform.getConfiguration();

        mMMApiWS = mmapiws;
        mMotoAccountManager = MotoAccountManager.get(mContext);

        Log.i(UserAuthService.class.getSimpleName(), "service started");
    }

    public void shutdown() {
    }

    /**
     * The client's request travels as the parcelable extra requestIntent. A null outer intent, a
     * missing extra, an unknown action, or a request that fromIntent returns as null all end with
     * no task queued and no response sent to the client.
     */
    public void onStartCommand(Intent intent) {
        Runnable task = null;

        if (intent != null) {
            Intent requestIntent = intent.getParcelableExtra("requestIntent");
            if (requestIntent != null) {
                if (DEBUG()) Log.d(UserAuthService.class.getSimpleName(), "got request " + requestIntent.getAction());

                // Each branch parses the request now, in onStartCommand, and captures the parsed
                // object in the Runnable, so the handler later needs no access to the intent.
                if ("com.motorola.ccc.sso.client.create.request".equals(requestIntent.getAction())) {
                    final CreateUser.Request r = CreateUser.Request.fromIntent(requestIntent);
                    if (r != null) {
                        task = new Runnable() {
                            @Override public void run() {
                                createUser(r);
                            }
                        };
                    }
                }
                else if ("com.motorola.ccc.sso.client.login.request".equals(requestIntent.getAction())) {
                    final LoginUser.Request r = LoginUser.Request.fromIntent(requestIntent);
                    if (r != null) {
                        task = new Runnable() {
                            @Override public void run() {
                                loginUser(r);
                            }
                        };
                    }
                }
                else if ("com.motorola.ccc.sso.client.logout.request".equals(requestIntent.getAction())) {
                    final LogoutUser.Request r = LogoutUser.Request.fromIntent(requestIntent);
                    if (r != null) {
                        task = new Runnable() {
                            @Override public void run() {
                                logoutUser(r);
                            }
                        };
                    }
                }
                else if ("com.motorola.ccc.sso.client.sync.request".equals(requestIntent.getAction())) {
                    final SyncUserInfo.Request r = SyncUserInfo.Request.fromIntent(requestIntent);
                    if (r != null) {
                        task = new Runnable() {
                            @Override public void run() {
                                syncUserInfo(r);
                            }
                        };
                    }
                }
                else if ("com.motorola.ccc.sso.client.verify.request".equals(requestIntent.getAction())) {
                    final VerifyUser.Request r = VerifyUser.Request.fromIntent(requestIntent);
                    if (r != null) {
                        task = new Runnable() {
                            @Override public void run() {
                                verifyUser(r);
                            }
                        };
                    }
                }
                else if ("com.motorola.ccc.sso.client.reset.password.request".equals(requestIntent.getAction())) {
                    final ResetPassword.Request r = ResetPassword.Request.fromIntent(requestIntent);
                    if (r != null) {
                        task = new Runnable() {
                            @Override public void run() {
                                resetPassword(r);
                            }
                        };
                    }
                }
                else if ("com.motorola.ccc.sso.client.change.password.request".equals(requestIntent.getAction())) {
                    final ChangePassword.Request r = ChangePassword.Request.fromIntent(requestIntent);
                    if (r != null) {
                        task = new Runnable() {
                            @Override public void run() {
                                changePassword(r);
                            }
                        };
                    }
                }

                // The action strings are distinct, so at most one branch sets task and at most one
                // handler is queued per call.
                if (task != null) {
                    BlurServiceMother.runTask(task);
                }
                else {
                    if (DEBUG()) Log.d(UserAuthService.class.getSimpleName(), "invalid request ignored");
                }
            }
        }
    }

    /**
     * Bridges the asynchronous web service callback to the blocking executeRequest. The callback
     * stores the response and wakes the thread waiting on this receiver's monitor.
     */
    private static class ResponseReceiver implements MMApiWebService.WSRequestCallback {
        private MMApiWSResponse mResponse;

        /**
         * Stores the response before taking the lock and returns true to the web service. notify
         * needs the monitor, so a callback on another thread blocks here until executeRequest has
         * released the monitor by entering wait.
         */
        @Override public boolean handleResponse(MMApiWSResponse response) {
            mResponse = response;
            synchronized (this) {
                notify();
            }
            return true;
        }

        public ResponseReceiver() {
        }

        public MMApiWSResponse getResponse() {
            return mResponse;
        }
    }

    /**
     * Turns an asynchronous web request into a blocking call. The receiver's monitor is held from
     * before initiateWebRequest until wait releases it, so a callback on another thread cannot
     * notify before this thread is waiting. The wait lasts at most 55 * 1000 = 55000 ms. A
     * non-null response is returned as is, and callers still check its processed error.
     */
    private MMApiWSResponse executeRequest(MMApiWSRequest wsRequest) throws ServiceException {
        ResponseReceiver responseReceiver = new ResponseReceiver();
        synchronized (responseReceiver) {
            try {
                mMMApiWS.initiateWebRequest(wsRequest, responseReceiver);
                responseReceiver.wait(55 * DateUtils.SECOND_IN_MILLIS);
            }
            catch (InterruptedException e) {
            }
        }
        MMApiWSResponse wsResponse = responseReceiver.getResponse();
        if (wsResponse != null) {
            return wsResponse;
        }
        // Both a timeout and an interrupt with no stored response end here, so callers see
        // ConnectTimeoutError.
        throw new ServiceException("no response received", ErrorTranslator.ErrorCodes.ConnectTimeoutError);
    }

    /**
     * Fails fast with RadioDownError before any web service call. translateToError passes that
     * code through unchanged because this is a ServiceException.
     */
    private void verifyNetworkConnected() throws ServiceException {
        if (!mNetwork.hasNetwork()) {
            throw new ServiceException("no network", ErrorTranslator.ErrorCodes.RadioDownError);
        }
    }

    /**
     * Only asks for provisioning by broadcast and returns at once. The calling handler still fails
     * with NotInitializedError, so a later request can go ahead only once getMMApiDeviceID returns
     * a non-empty value.
     */
    private void initiateMotoDeviceProvisioning() {
        Intent proIntent = new Intent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE");
        BSUtils.sendBroadcast(mContext, proIntent);
    }

    /**
     * Runs for non-Moto devices when an account is verified, either at creation in
     * createOrUpdateAccount or when updateVerificationStatus sees the flag turn true.
     */
    private void initiateNonMotoDeviceProvisioning() {
        UserDevice.getInstance().createDevice();
    }

    /**
     * Called only when the auth token or the verified flag actually changed, so unchanged data
     * never triggers a validation request.
     */
    private void onAuthStateChanged() {
        MotoAccountManager.get(mContext).requestAccountAuthValidation();
    }

    /**
     * Writes server results into the local account. With no account, or one that no longer exists,
     * a new one is built. Otherwise the stored account must have the same user id and login,
     * compared ignoring case, and only changed fields are rewritten. A mismatch throws
     * NotAllowedError before anything is written.
     */
    private void createOrUpdateAccount(MotoAccount.Provider provider, String login, String userName, String userId, boolean verified, String motoAuthToken, String providerAuthToken, MotoAccount account) throws ServiceException, AccountNotFoundException {
        if (account == null || !account.exists()) {
            MotoAccount.AccountData.Builder builder = new MotoAccount.AccountData.Builder(mContext)
                    .setProvider(provider)
                    .setLogin(login)
                    .setUserName(userName)
                    .setUserId(userId)
                    .setVerified(verified)
                    .setMotoAuthToken(motoAuthToken);
            // The provider auth token is stored only for providers other than Motorola.
            if (provider != MotoAccount.Provider.Motorola) {
                builder.setProviderAuthToken(providerAuthToken);
            }
            MotoAccount.AccountData data = builder.build();
            // Creation failure is signalled by a false return, not an exception, so it is turned
            // into InternalError here.
            if (!Utils.AccountBackDoor.createAccount(mMotoAccountManager, data)) {
                throw new ServiceException("failed to create an account", ErrorTranslator.ErrorCodes.InternalError);
            }
            // Provisioning on a non-Moto device starts here only if the server already reports the
            // user as verified. An unverified account is provisioned later, when
            // updateVerificationStatus sees the flag change.
            if (CCEUtils.isNonMotoDevice(mContext) && verified) {
                initiateNonMotoDeviceProvisioning();
            }
        }
        else {
            // The identity checks run before any write, so a response for another user cannot
            // overwrite the stored name or token. A null userId from the server throws
            // NullPointerException here, and the caller's catch converts it through
            // ErrorTranslator.toErrorCode.
            if (!userId.equalsIgnoreCase(account.getUserId())) {
                throw new ServiceException("user id doesn't match", ErrorTranslator.ErrorCodes.NotAllowedError);
            }
            if (!login.equalsIgnoreCase(account.getLogin())) {
                throw new ServiceException("login doesn't match", ErrorTranslator.ErrorCodes.NotAllowedError);
            }
            // A name change alone is not an auth state change. Only the token or the verified flag
            // triggers onAuthStateChanged, and it runs once even if both changed.
            updateUserName(account, userName);
            boolean stateChanged = false;
            if (updateMotoAuthToken(account, motoAuthToken)) {
                stateChanged |= true;
            }
            if (updateVerificationStatus(account, verified)) {
                stateChanged |= true;
            }
            if (stateChanged) {
                onAuthStateChanged();
            }
        }
    }

    /**
     * TextUtils.equals treats two nulls as equal, so setting an already null name to null is not a
     * change. The return value tells callers whether anything was written.
     */
    private boolean updateUserName(MotoAccount account, String userName) throws AccountNotFoundException {
        boolean changed = !TextUtils.equals(userName, account.getUserName());
        if (changed) {
            if (DEBUG()) Log.d(UserAuthService.class.getSimpleName(), "user name changed: " + StringUtils.obfuscate(userName));
            Utils.AccountBackDoor.setUserName(account, userName);
        }
        return changed;
    }

    /**
     * Rewrites the token when it differs from the cached one, ignoring case, or when the cached
     * token is no longer valid. For example, an identical token string with an invalid cached
     * token still counts as changed: it is stored again and callers request validation. A null
     * motoAuthToken throws NullPointerException.
     */
    private boolean updateMotoAuthToken(MotoAccount account, String motoAuthToken) throws AccountNotFoundException {
        boolean changed = (!motoAuthToken.equalsIgnoreCase(account.getCachedMotoAuthToken())) ||
                !account.isCachedMotoAuthTokenValid();
        if (changed) {
            if (DEBUG()) Log.d(UserAuthService.class.getSimpleName(), "moto auth token changed: " + StringUtils.obfuscate(motoAuthToken));
            Utils.AccountBackDoor.setMotoAuthToken(account, motoAuthToken);
        }
        return changed;
    }

    /**
     * Only a flip of the flag is written. A flip to true on a non-Moto device also starts device
     * provisioning. A flip to false only writes the flag.
     */
    private boolean updateVerificationStatus(MotoAccount account, boolean verified) throws AccountNotFoundException {
        boolean changed = verified != account.isVerified();
        if (changed) {
            if (DEBUG()) Log.d(UserAuthService.class.getSimpleName(), "account verified: " + verified);
            Utils.AccountBackDoor.setVerified(account, verified);
            if (verified && CCEUtils.isNonMotoDevice(mContext)) {
                initiateNonMotoDeviceProvisioning();
            }
        }
        return changed;
    }

    /**
     * Prefers the provider auth token. An AccountNotVerified failure falls back to the cached
     * token, so syncUserInfo and verifyUser still work for an unverified account that has one. An
     * empty cached token becomes UnknownError, which translateToError reports as
     * InvalidTokenError. Any other auth error is rethrown unchanged.
     */
    private String getAuthToken(MotoAccount account) throws AccountAuthException, AccountNotFoundException {
        String authToken = null;
        try {
            authToken = account.getProviderAuthToken();
        }
        catch (AccountAuthException e) {
            if (e.getError() == AccountAuthException.AuthError.AccountNotVerified) {
                authToken = account.getCachedProviderAuthToken();
                if (TextUtils.isEmpty(authToken)) {
                    throw new AccountAuthException(AccountAuthException.AuthError.UnknownError);
                }
            }
            else {
                throw e;
            }
        }
        return authToken;
    }

    /**
     * Registers a new user with the server, then stores the account locally. Any existing local
     * account makes this fail with NotAllowedError, so account is always null when it reaches
     * createOrUpdateAccount and the create branch runs.
     */
    private synchronized void createUser(CreateUser.Request request) {
        // Starts as UnknownError, so if an Error that is not an Exception escapes the try, the
        // finally block still sends a response with this code before the Error propagates.
        ErrorTranslator.ErrorCodes error = ErrorTranslator.ErrorCodes.UnknownError;
        String motoAuthToken = null;
        try {
            String login = request.getLogin();
            String userName = request.getUserName();
            MotoAccount.Provider provider = request.getProvider();

            Log.i(UserAuthService.class.getSimpleName(), "create user: " + StringUtils.obfuscate(login));

            // INPUT CHECK
            MotoAccount account = mMotoAccountManager.getAccount();
            if (account != null) {
                throw new ServiceException("account already exists", ErrorTranslator.ErrorCodes.NotAllowedError);
            }
            if (!mMotoAccountManager.isProviderSupported(provider)) {
                throw new ServiceException(provider + " provider is not supported", ErrorTranslator.ErrorCodes.NotAllowedError);
            }
            String deviceId = mConfig.getMMApiDeviceID();
            // An empty device ID blocks only Moto devices. A non-Moto device passes the empty ID
            // on to the request builder.
            if (TextUtils.isEmpty(deviceId) && CCEUtils.isMotoDevice(mContext)) {
                initiateMotoDeviceProvisioning();
                throw new ServiceException("device is not provisioned", ErrorTranslator.ErrorCodes.NotInitializedError);
            }
            verifyNetworkConnected();

            CreateUserWS.Request wsRequest = null;
            // Motorola accounts register with a user name and password. Other providers register
            // with the provider's auth token instead of a password.
            if (provider == MotoAccount.Provider.Motorola) {
                wsRequest = new CreateUserWS.Request(userName, login, request.getPassword(), deviceId);
            }
            else {
                wsRequest = new CreateUserWS.Request(login, request.getProviderAuthToken(), provider, deviceId);
            }
            if (!wsRequest.isValid()) {
                throw new ServiceException("failed to build WS request", ErrorTranslator.ErrorCodes.InternalError);
            }
            // The response is cast to the type matching the request. A ClassCastException would be
            // handled like any other exception by the catch below.
            CreateUserWS.Response wsResponse = (CreateUserWS.Response) executeRequest(wsRequest);
            if (wsResponse.getProcessedError() != ErrorTranslator.ErrorCodes.None) {
                throw new ServiceException("WS request failed", wsResponse.getProcessedError());
            }

            // SUCCESS => CREATE MOTO ACCOUNT
            userName = wsResponse.getUserName();
            String userId = wsResponse.getUserId();
            // This is assigned before the local account is created, so if createOrUpdateAccount
            // throws, the response still carries this token along with the error code.
            motoAuthToken = wsResponse.getMotoAuthToken();
            boolean verified = wsResponse.isVerified();

            // Stores the server's user name, which has replaced the one the client sent, and
            // passes the client's provider token, which is kept only for non-Motorola providers.
            createOrUpdateAccount(provider, login, userName, userId, verified, motoAuthToken, request.getProviderAuthToken(), account);

            error = ErrorTranslator.ErrorCodes.None;
        }
        catch (Exception e) {
            Log.e(UserAuthService.class.getSimpleName(), "got " + e);
            error = translateToError(e);
        }
        finally {
            if (error == ErrorTranslator.ErrorCodes.None) {
                Log.i(UserAuthService.class.getSimpleName(), "user created");
            }
            else {
                Log.e(UserAuthService.class.getSimpleName(), "user create failed with error: " + error.toLogString());
            }

            // One response goes back per request, on success or failure. motoAuthToken is null
            // whenever the web service call did not succeed.
            CreateUser.Response response = request.createResponse(error, motoAuthToken);
            UserAuthClient.sendServiceResponse(mContext, response);
        }
    }

    /**
     * Authenticates against the server and creates or refreshes the local account. An existing
     * local account limits login to the same login, ignoring case, and the same provider, so
     * another user cannot sign in over the stored one.
     */
    private synchronized void loginUser(LoginUser.Request request) {
        ErrorTranslator.ErrorCodes error = ErrorTranslator.ErrorCodes.UnknownError;
        String motoAuthToken = null;
        try {
            String login = request.getLogin();
            MotoAccount.Provider provider = request.getProvider();

            Log.i(UserAuthService.class.getSimpleName(), "login user: " + StringUtils.obfuscate(login));

            // INPUT CHECK
            MotoAccount account = mMotoAccountManager.getAccount();
            if (account != null && !login.equalsIgnoreCase(account.getLogin())) {
                throw new ServiceException("login doesn't match", ErrorTranslator.ErrorCodes.NotAllowedError);
            }
            if (!mMotoAccountManager.isProviderSupported(provider)) {
                throw new ServiceException(provider + " provider is not supported", ErrorTranslator.ErrorCodes.NotAllowedError);
            }
            // This runs after the provider support check, so an unsupported provider is reported
            // as unsupported even when it also differs from the stored one.
            if (account != null && provider != account.getProvider()) {
                throw new ServiceException(provider + " provider doesn't match", ErrorTranslator.ErrorCodes.NotAllowedError);
            }

            String deviceId = mConfig.getMMApiDeviceID();
            // Same provisioning gate as in createUser: only Moto devices need a device ID before
            // login.
            if (TextUtils.isEmpty(deviceId) && CCEUtils.isMotoDevice(mContext)) {
                initiateMotoDeviceProvisioning();
                throw new ServiceException("device is not provisioned", ErrorTranslator.ErrorCodes.NotInitializedError);
            }
            verifyNetworkConnected();

            LoginUserWS.Request wsRequest = null;
            if (provider == MotoAccount.Provider.Motorola) {
                wsRequest = new LoginUserWS.Request(login, request.getPassword(), deviceId);
            }
            else {
                wsRequest = new LoginUserWS.Request(login, request.getProviderAuthToken(), provider, deviceId);
            }
            if (!wsRequest.isValid()) {
                throw new ServiceException("failed to build WS request", ErrorTranslator.ErrorCodes.InternalError);
            }

            String userName = null;
            String userId = null;
            boolean verified = false;

            LoginUserWS.Response wsResponse = (LoginUserWS.Response) executeRequest(wsRequest);
            // For a non-Motorola provider, an AccountNotFound answer is not treated as an error.
            // The user is registered on the spot with the same provider token, so the first
            // sign-in through such a provider creates the server account. For Motorola,
            // AccountNotFound goes to the else branch and fails the login with that code.
            if ((wsResponse.getProcessedError() == ErrorTranslator.ErrorCodes.AccountNotFound) && (provider != MotoAccount.Provider.Motorola)) {
                CreateUserWS.Request wsCreateRequest = new CreateUserWS.Request(login, request.getProviderAuthToken(), provider, deviceId);
                if (!wsCreateRequest.isValid()) {
                    throw new ServiceException("failed to build WS request", ErrorTranslator.ErrorCodes.InternalError);
                }
                CreateUserWS.Response wsCreateResponse = (CreateUserWS.Response) executeRequest(wsCreateRequest);
                if (wsCreateResponse.getProcessedError() != ErrorTranslator.ErrorCodes.None) {
                    throw new ServiceException("WS request failed", wsCreateResponse.getProcessedError());
                }
                userName = wsCreateResponse.getUserName();
                userId = wsCreateResponse.getUserId();
                motoAuthToken = wsCreateResponse.getMotoAuthToken();
                verified = wsCreateResponse.isVerified();
            }
            else {
                if (wsResponse.getProcessedError() != ErrorTranslator.ErrorCodes.None) {
                    throw new ServiceException("WS request failed", wsResponse.getProcessedError());
                }
                userName = wsResponse.getUserName();
                userId = wsResponse.getUserId();
                motoAuthToken = wsResponse.getMotoAuthToken();
                verified = wsResponse.isVerified();
            }

            // SUCCESS => CREATE OR UPDATE MOTO ACCOUNT
            createOrUpdateAccount(provider, login, userName, userId, verified, motoAuthToken, request.getProviderAuthToken(), account);

            error = ErrorTranslator.ErrorCodes.None;
        }
        catch (Exception e) {
            Log.e(UserAuthService.class.getSimpleName(), "got " + e);
            error = translateToError(e);
        }
        finally {
            if (error == ErrorTranslator.ErrorCodes.None) {
                Log.i(UserAuthService.class.getSimpleName(), "user logged in");
            }
            else {
                Log.e(UserAuthService.class.getSimpleName(), "user login failed with error: " + error.toLogString());
            }

            LoginUser.Response response = request.createResponse(error, motoAuthToken);
            UserAuthClient.sendServiceResponse(mContext, response);
        }
    }

    /**
     * Removes the local account. The server is told to unlink the device only when both a device
     * ID and a valid cached moto auth token exist. A failed unlink does not stop the local
     * removal, but a missing network does: verifyNetworkConnected throws first and the account is
     * kept.
     */
    private synchronized void logoutUser(LogoutUser.Request request) {
        ErrorTranslator.ErrorCodes error = ErrorTranslator.ErrorCodes.UnknownError;
        try {
            MotoAccount account = mMotoAccountManager.getAccount();
            // No account is treated as already logged out. The exception thrown here is caught
            // below and reported as None.
            if (account == null) {
                throw new AccountNotFoundException();
            }
            String login = account.getLogin();
            String userId = account.getUserId();
            String deviceId = mConfig.getMMApiDeviceID();
            // An invalid cached token is replaced by null, which skips the unlink call entirely.
            String motoAuthToken = (account.isCachedMotoAuthTokenValid() ? account.getCachedMotoAuthToken() : null);

            Log.i(UserAuthService.class.getSimpleName(), "logout user: " + StringUtils.obfuscate(login));

            if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(motoAuthToken)) {
                verifyNetworkConnected();

                // The user id and token come from the stored account. The request object is used
                // only to build the response.
                UnlinkUserWS.Request wsRequest = new UnlinkUserWS.Request(userId, motoAuthToken, deviceId);
                if (wsRequest.isValid()) {
                    UnlinkUserWS.Response wsResponse = null;
                    // A timeout from executeRequest is swallowed here, so it is handled the same
                    // as a server error: logged and ignored.
                    try {
                        wsResponse = (UnlinkUserWS.Response) executeRequest(wsRequest);
                    }
                    catch (ServiceException e) {
                    }
                    if (wsResponse == null || wsResponse.getProcessedError() != ErrorTranslator.ErrorCodes.None) {
                        Log.w(UserAuthService.class.getSimpleName(), "WS request failed, but pretend it succeeded");
                    }
                }
                else {
                    Log.w(UserAuthService.class.getSimpleName(), "failed to build WS request, but pretend it succeeded");
                }
            }
            // SUCCESS => DELETE MOTO ACCOUNT
            if (!Utils.AccountBackDoor.removeAccount(mMotoAccountManager)) {
                // Only a failed local removal makes logout fail, with InternalError. In that case
                // the non-Moto device info below is left in place.
                throw new ServiceException("failed to remove an account", ErrorTranslator.ErrorCodes.InternalError);
            }
            // SUCCESS => CLEAR NON-MOTO DEVICE INFO
            if (CCEUtils.isNonMotoDevice(mContext)) {
                UserDevice.getInstance().removeDeviceInfo();
            }

            error = ErrorTranslator.ErrorCodes.None;
        }
        catch (AccountNotFoundException e) {
            Log.i(UserAuthService.class.getSimpleName(), e.getMessage());
            error = ErrorTranslator.ErrorCodes.None;
        }
        catch (Exception e) {
            Log.e(UserAuthService.class.getSimpleName(), "got " + e);
            error = translateToError(e);
        }
        finally {
            if (error == ErrorTranslator.ErrorCodes.None) {
                Log.i(UserAuthService.class.getSimpleName(), "user logged out");
            }
            else {
                Log.e(UserAuthService.class.getSimpleName(), "user logout failed with error: " + error.toLogString());
            }

            LogoutUser.Response response = request.createResponse(error);
            UserAuthClient.sendServiceResponse(mContext, response);
        }
    }

    /**
     * Synchronized like create, login, logout and change password, so it waits for those to
     * release the instance lock.
     */
    private synchronized void syncUserInfo(SyncUserInfo.Request request) {
        // Requires an existing account. A missing one is NotAllowedError here, unlike logoutUser,
        // which treats it as success.
        ErrorTranslator.ErrorCodes error = ErrorTranslator.ErrorCodes.UnknownError;
        boolean infoChanged = false;
        try {
            MotoAccount account = mMotoAccountManager.getAccount();
            if (account == null) {
                throw new ServiceException("account does not exist", ErrorTranslator.ErrorCodes.NotAllowedError);
            }
            String login = account.getLogin();
            String userId = account.getUserId();
            // The token is fetched before the network check, so an account with no usable token
            // fails on the token before the network is checked.
            String authToken = getAuthToken(account);

            Log.i(UserAuthService.class.getSimpleName(), "sync user info: " + StringUtils.obfuscate(login));

            verifyNetworkConnected();

            GetUserInfoWS.Request wsRequest = new GetUserInfoWS.Request(userId, authToken);
            if (!wsRequest.isValid()) {
                throw new ServiceException("failed to build WS request", ErrorTranslator.ErrorCodes.InternalError);
            }
            GetUserInfoWS.Response wsResponse = (GetUserInfoWS.Response) executeRequest(wsRequest);
            if (wsResponse.getProcessedError() != ErrorTranslator.ErrorCodes.None) {
                throw new ServiceException("WS request failed", wsResponse.getProcessedError());
            }
            String userName = wsResponse.getUserName();
            boolean verified = wsResponse.isVerified();

            // infoChanged reports a change to either the name or the verified flag, but only a
            // change to the verified flag triggers onAuthStateChanged. For example, a new name
            // with an unchanged flag gives infoChanged true and no validation request.
            if (updateUserName(account, userName)) {
                infoChanged |= true;
            }
            if (updateVerificationStatus(account, verified)) {
                onAuthStateChanged();
                infoChanged |= true;
            }

            error = ErrorTranslator.ErrorCodes.None;
        }
        catch (Exception e) {
            Log.e(UserAuthService.class.getSimpleName(), "got " + e);
            error = translateToError(e);
        }
        finally {
            if (error == ErrorTranslator.ErrorCodes.None) {
                Log.i(UserAuthService.class.getSimpleName(), "user info synced" + (infoChanged ? " and updated" : ""));
            }
            else {
                Log.e(UserAuthService.class.getSimpleName(), "failed to sync user info with error: " + error.toLogString());
            }

            // infoChanged is sent even on failure. It stays false unless an update ran before the
            // error.
            SyncUserInfo.Response response = request.createResponse(error, infoChanged);
            UserAuthClient.sendServiceResponse(mContext, response);
        }
    }

    /**
     * Asks the server to send the user a verification request. This method is not synchronized and
     * writes nothing to the local account, so it may run at the same time as the synchronized
     * handlers.
     */
    private void verifyUser(VerifyUser.Request request) {
        ErrorTranslator.ErrorCodes error = ErrorTranslator.ErrorCodes.UnknownError;
        String login = null;
        try {
            MotoAccount account = mMotoAccountManager.getAccount();
            if (account == null) {
                throw new ServiceException("account does not exist", ErrorTranslator.ErrorCodes.NotAllowedError);
            }
            // login is captured before getAuthToken and the web service call, so the response
            // names the account even when those fail. It stays null only if no account exists.
            login = account.getLogin();
            String userId = account.getUserId();
            String authToken = getAuthToken(account);

            Log.i(UserAuthService.class.getSimpleName(), "send verification request to user: " + StringUtils.obfuscate(login));

            verifyNetworkConnected();

            VerifyUserWS.Request wsRequest = new VerifyUserWS.Request(userId, authToken);
            if (!wsRequest.isValid()) {
                throw new ServiceException("failed to build WS request", ErrorTranslator.ErrorCodes.InternalError);
            }
            VerifyUserWS.Response wsResponse = (VerifyUserWS.Response) executeRequest(wsRequest);
            if (wsResponse.getProcessedError() != ErrorTranslator.ErrorCodes.None) {
                throw new ServiceException("WS request failed", wsResponse.getProcessedError());
            }
            error = ErrorTranslator.ErrorCodes.None;
        }
        catch (Exception e) {
            Log.e(UserAuthService.class.getSimpleName(), "got " + e);
            error = translateToError(e);
        }
        finally {
            if (error == ErrorTranslator.ErrorCodes.None) {
                Log.i(UserAuthService.class.getSimpleName(), "verification request sent to user");
            }
            else {
                Log.e(UserAuthService.class.getSimpleName(), "failed to send verification request with error: " + error.toLogString());
            }

            VerifyUser.Response response = request.createResponse(error, login);
            UserAuthClient.sendServiceResponse(mContext, response);
        }
    }

    /**
     * Needs no local account: the login comes from the request, so a reset can be requested with
     * no account on the device. It is not synchronized and touches no account state, only the one
     * web service call.
     */
    private void resetPassword(ResetPassword.Request request) {
        ErrorTranslator.ErrorCodes error = ErrorTranslator.ErrorCodes.UnknownError;
        try {
            String login = request.getLogin();

            Log.i(UserAuthService.class.getSimpleName(), "send password reset link to user: " + StringUtils.obfuscate(login));

            verifyNetworkConnected();

            ResetPasswordWS.Request wsRequest = new ResetPasswordWS.Request(login);
            if (!wsRequest.isValid()) {
                throw new ServiceException("failed to build WS request", ErrorTranslator.ErrorCodes.InternalError);
            }
            ResetPasswordWS.Response wsResponse = (ResetPasswordWS.Response) executeRequest(wsRequest);
            if (wsResponse.getProcessedError() != ErrorTranslator.ErrorCodes.None) {
                throw new ServiceException("WS request failed", wsResponse.getProcessedError());
            }
            error = ErrorTranslator.ErrorCodes.None;
        }
        catch (Exception e) {
            Log.e(UserAuthService.class.getSimpleName(), "got " + e);
            error = translateToError(e);
        }
        finally {
            if (error == ErrorTranslator.ErrorCodes.None) {
                Log.i(UserAuthService.class.getSimpleName(), "password reset link sent to user");
            }
            else {
                Log.e(UserAuthService.class.getSimpleName(), "failed to send password reset link with error: " + error.toLogString());
            }

            ResetPassword.Response response = request.createResponse(error);
            UserAuthClient.sendServiceResponse(mContext, response);
        }
    }

    /**
     * Allowed only for a verified Motorola account. Other providers and unverified accounts get
     * NotAllowedError before any network use. A missing account throws AccountNotFoundException,
     * which translateToError maps to InternalError.
     */
    private synchronized void changePassword(ChangePassword.Request request) {
        ErrorTranslator.ErrorCodes error = ErrorTranslator.ErrorCodes.UnknownError;
        try {
            MotoAccount account = mMotoAccountManager.getAccount();
            if (account == null) {
                throw new AccountNotFoundException();
            }
            MotoAccount.Provider provider = account.getProvider();
            if (provider != MotoAccount.Provider.Motorola) {
                throw new ServiceException("not allowed for " + provider + " provider", ErrorTranslator.ErrorCodes.NotAllowedError);
            }
            if (!account.isVerified()) {
                throw new ServiceException("account is unverified", ErrorTranslator.ErrorCodes.NotAllowedError);
            }
            String login = account.getLogin();
            String userId = account.getUserId();
            String password = request.getPassword();
            String newPassword = request.getNewPassword();

            Log.i(UserAuthService.class.getSimpleName(), "change password of user: " + StringUtils.obfuscate(login));

            verifyNetworkConnected();

            ChangePasswordWS.Request wsRequest = new ChangePasswordWS.Request(login, userId, password, newPassword);
            if (!wsRequest.isValid()) {
                throw new ServiceException("failed to build WS request", ErrorTranslator.ErrorCodes.InternalError);
            }
            ChangePasswordWS.Response wsResponse = (ChangePasswordWS.Response) executeRequest(wsRequest);
            if (wsResponse.getProcessedError() != ErrorTranslator.ErrorCodes.None) {
                throw new ServiceException("WS request failed", wsResponse.getProcessedError());
            }
            // SUCCESS => UPDATE MOTO ACCOUNT
            String motoAuthToken = wsResponse.getMotoAuthToken();
            // The token returned by the server replaces the cached one when it differs or the
            // cached one is invalid, and only then is validation requested.
            if (updateMotoAuthToken(account, motoAuthToken)) {
                onAuthStateChanged();
            }

            error = ErrorTranslator.ErrorCodes.None;
        }
        catch (Exception e) {
            Log.e(UserAuthService.class.getSimpleName(), "got " + e);
            error = translateToError(e);
        }
        finally {
            if (error == ErrorTranslator.ErrorCodes.None) {
                Log.i(UserAuthService.class.getSimpleName(), "password changed");
            }
            else {
                Log.e(UserAuthService.class.getSimpleName(), "failed to change password with error: " + error.toLogString());
            }

            // The response carries only the error code. The token from the server stays in the
            // local account.
            ChangePassword.Response response = request.createResponse(error);
            UserAuthClient.sendServiceResponse(mContext, response);
        }
    }

}
