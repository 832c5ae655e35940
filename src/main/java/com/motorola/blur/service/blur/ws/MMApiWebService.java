/*
 * Runs web service requests on a fixed-size background pool, deciding before each call whether it
 * may go and, after each response, whether to deliver it, rerun it at once, or park it in a
 * waiting queue. Requests come in as broadcast intents (answered by broadcast or through a bound
 * AIDL callback) or as direct calls with a callback, and each becomes a WSTransaction. The
 * transaction is gated and given tokens by inspectMMApiRequest, sent through doRequest and
 * MMApiWSBase, then classified by inspectMMApiResponse. Parked transactions run again when
 * connectivity returns, when the back-off service signals a retry, on a successful-login
 * broadcast, or after a successful ordinary response. The receiver and inspectMMApiResponse share
 * the waiting queue, the service-down counter and the config-derived retry settings under the
 * instance lock, and getInstance keeps one instance per process.
 */
package com.motorola.blur.service.blur.ws;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.BlurServiceMother.StatLevels;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.IWSRequestCallback;
import com.motorola.blur.service.blur.MMApiBackOffService;
import com.motorola.blur.service.blur.MMApiError;
import com.motorola.blur.service.blur.Stat;
import com.motorola.blur.service.blur.WSResponseParcel;
import com.motorola.blur.service.blur.deviceprovisioning.Nonce;
import com.motorola.blur.service.blur.deviceprovisioning.ProvisionWS;
import com.motorola.blur.service.blur.deviceprovisioning.UserDevice;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.platform.IPlatform.Logger;
import com.motorola.blur.service.blur.ws.IMMApiWSRequestHandler.WSRequestNotifyType;
import com.motorola.blur.service.blur.ws.MMApiWSRequest.TokenType;
import com.motorola.blur.util.concurrent.BlurThreadFactory;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.sso.accounts.AccountAuthException;
import com.motorola.ccc.sso.accounts.AccountException;
import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccount.Provider;
import com.motorola.ccc.sso.accounts.MotoAccountManager;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class MMApiWebService implements MMApiBlockService.UnblockListener {

    static final String MMApiRequestAction = "com.motorola.blur.service.mmapiws.request";
    static final String MMApiRequestAIDLAction = "com.motorola.blur.service.mmapiws.request.aidl";
    private static final String MMApiTriggerRetryAction = "com.motorola.blur.service.mmapi.trynow";
    private static final String MMApiSuccessfulLogin = "com.motorola.blur.service.mmapi.succesful.login";
    /**
     * Extra whose value is the name of a second extra that holds the request parcel; WSTransaction
     * reads this name first, then fetches the parcel under it.
     */
    static final String MMApiWSKeyRequestData = "com.motorola.blur.service.ws.key.requestdata";
    /**
     * Extra naming the key under which the response parcel is returned; WSIntentNotifyType puts
     * both this name and the parcel itself into the reply intent.
     */
    static final String MMApiWSKeyResponseData = "com.motorola.blur.service.ws.key.responsedata";
    /**
     * Doubles as the app name reported to the back-off service and as the value matched against
     * the appname extra of retry broadcasts.
     */
    private static final String MMAPIWEBSERVICESTATTAG = "MMAPIWebServiceRequest";
    private static final String TAG = "MMApiWebService";
    private static final String FORCE_LOGIN_ACTION = "com.motorola.blur.service.mmapi.force.login";
    private static final String REASON_INVALID_SESSION = "invalid_session";

    /**
     * Static so that at most one background SSO token refresh thread runs at a time; the refresh
     * thread clears it when it finishes.
     */
    private static AtomicBoolean mSsoValidate = new AtomicBoolean(false);

    /**
     * Pairs an Action with the error code to report; blockingTimeout is set only when the block
     * service refuses a request, and it is copied into the response only when positive.
     */
    public static class InspectionResult {
        private long blockingTimeout = 0;  // in seconds

        private InspectionResult(Action action) {
            this.action = action;
            this.error = ErrorCodes.None;
        }
        private InspectionResult(Action action, ErrorCodes error) {
            this.action = action;
            this.error = error;
        }
        private final Action action;
        private final ErrorCodes error;
    }

    /**
     * All handling runs while holding the service's monitor, so it is serialized with the
     * synchronized inspectMMApiResponse and with other broadcasts.
     */
    private class MyIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (MMApiWebService.this) {
                String action = intent.getAction();
                if (action.equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")) {
                    boolean bConnected = intent.getBooleanExtra(
                            "com.motorola.blur.service.blur.pm.connectivity", false);
                    // Losing connectivity cancels any pending back-off timer; regaining it reruns
                    // the parked requests at once rather than waiting for back-off.
                    if (!bConnected) {
                        MMApiWebService.this.mBackOffService
                            .cancelBackOff(MMAPIWEBSERVICESTATTAG);
                    } else if (hasWaitingReqs()) {
                        mLog.d(TAG, "Received data connectivity intent from PollingManager"
                                + " .. retry the waiting requests: " + mWaitingRequests.size());
                        retryWaitingReqs();
                    }
                } else if (action.equals(MMApiTriggerRetryAction)) {
                    String appName = intent.getStringExtra("com.motorola.blur.service.blur.iconnectstatus.appname");
                    // Several apps may share this retry action, so only broadcasts that name this
                    // service's tag drain the queue.
                    if (appName != null && appName.equals(MMAPIWEBSERVICESTATTAG)) {
                        mLog.d(TAG, "MMApiBackOffService told us it's okay to retry the "
                                + "waiting requests: " + mWaitingRequests.size());
                        retryWaitingReqs();
                    }
                } else if (intent.getAction().equals(MMApiRequestAction)) {
                         // Request intents only build a transaction here; the network work happens
                         // on the pool, off the receiver thread.
                         _runTask(new WSTransaction(intent, false));
                } else if (intent.getAction().equals(MMApiRequestAIDLAction)) {
                        _runTask(new WSTransaction(intent, true));
                } else if (action.equals("com.motorola.blur.service.mother.mmapi.config.updated")) {
                    // Re-reads every config-derived setting so later transactions use the new
                    // values, and pushes the update down to MMApiWSBase as well.
                    mWakeLockTime = mConfig.getWakelockTime().intValue();
                    mBackOffValues = mConfig.getBackOffTimeValues();
                    // Only the exact string "1" enables immediate retries on OAuth signature
                    // errors; any other value disables them.
                    mRetryOnOauthSignatureInvalidErr =
                        mConfig.getConfigValue(Configuration.MMAPI_RETRY_OAUTH_SIG_INVALID_ERR.dbName())
                            .equals("1");
                    try {
                        mOauthSignatureInvalidErrRetryCount =
                            Integer.valueOf(mConfig.getConfigValue(
                            Configuration.MMAPI_OAUTH_SIG_INVALID_ERR_RETRY_COUNT.dbName()));
                    } catch (NumberFormatException ex) {
                        mLog.e(TAG, "Error parsing MMAPI_OAUTH_SIG_INVALID_ERR_RETRY_COUNT");
                        // An unparsable count falls back to 0 instead of keeping the previous
                        // value.
                        mOauthSignatureInvalidErrRetryCount = 0;
                    }
                    mMMApiWSBase.updateConfiguration();
                } else if (action.equals(MMApiSuccessfulLogin)) {
                    mLog.d(TAG, "MMApiWebService told us to retry waiting request since device"
                            + " is successfully provisioned: " + mWaitingRequests.size());
                    retryWaitingReqs();
                } else {
                    mLog.w(TAG, "ignoring intent with action: " + intent.getAction());
                }
            }

        }
    }

    /**
     * Delivers the response as a broadcast whose action and optional category come from the
     * response itself. It returns false without sending anything when the response is not
     * Parcelable.
     */
    private static class WSIntentNotifyType implements WSRequestNotifyType {
        private Context mCtx = null;
        private Logger mLog = null;
        private final String mResponseDataKey;
        public WSIntentNotifyType(Context ctx, Logger log, String responseDataKey) {
            mResponseDataKey = responseDataKey;
            mCtx = ctx;
            mLog = log;
        }
        @Override
        public boolean notifyOfResponse(MMApiWSResponse resp) {
            if (!(resp instanceof Parcelable)) {
                mLog.e(TAG, "response not parcelable, ignoring..."
                    + "responseDataKey: " + mResponseDataKey
                    + " resp: " + resp);
                return false;
            }
            Intent myIntent = new Intent(resp.getAction());
            String cat = resp.getIntentCategory();
            if (cat != null)
                myIntent.addCategory(cat);
            myIntent.putExtra(MMApiWSKeyResponseData, mResponseDataKey);
            myIntent.putExtra(mResponseDataKey, (Parcelable) resp);
            BSUtils.sendBroadcast(mCtx, myIntent);
            return true;
        }
    }

    /**
     * Delivers the response to a remote service found by the response's action. It binds for each
     * notification, calls its callback, then unbinds.
     */
    private static class WSAIDLNotifyType implements WSRequestNotifyType {
        private Context mCtx = null;
        private Object mBindingLock = new Object();
        private volatile boolean m_isBound;
        private IWSRequestCallback mProxy = null;
        private Logger mLog = null;

        public WSAIDLNotifyType(Context ctx, Logger log) {
            mCtx = ctx;
            mLog = log;
        }

        /**
         * Starts the bind and then waits up to 30 seconds on mBindingLock. The wait releases the
         * lock so that onServiceConnected can enter, set mProxy and notify. If no proxy has
         * arrived by then, the bind is undone and null is returned, which the caller treats as a
         * dropped response. A proxy that is already present is reused without binding again.
         */
        private IWSRequestCallback _bindProxyService(String action) {
            synchronized (mBindingLock) {
                if (mProxy == null) {
                    mCtx.bindService(new Intent(action), m_serviceConnection,
                            Context.BIND_AUTO_CREATE);
                    try {
                        if (!m_isBound) {
                            mBindingLock.wait(30000L);
                        }
                    } catch (InterruptedException ex) {
                        mLog.e(TAG, "Exception while trying to bind to remote service" + ex);
                    }
                    if (mProxy == null) {
                        mCtx.unbindService(m_serviceConnection);
                    }
                }
                return mProxy;
            }
        }

        /**
         * Unbinds only when a connection was made, and clears the proxy so that the next
         * notification binds afresh.
         */
        private void _unbindService() {
            synchronized (mBindingLock) {
                if (m_isBound) {
                    mCtx.unbindService(m_serviceConnection);

                    mProxy = null;
                    m_isBound = false;
                }
            }
        }
        @Override
        public boolean notifyOfResponse(MMApiWSResponse resp) {
            if (!(resp instanceof Parcelable)) {
                mLog.e(TAG, "response not parcelable, ignoring... "
                    + "resp: " + resp);
                return false;
            }
            Parcelable par = (Parcelable) resp;
            // The bind target is chosen per response from its action, so different responses may
            // reach different services.
            IWSRequestCallback proxy = _bindProxyService(resp.getAction());
            if ( proxy == null ) {
                mLog.i(TAG, "WSAIDLNotifyType.notifyOfResponse(): " +
                    "timed out waiting to bind to service. Response going to ground");
                return false;
            }
            try {
                // The finally block unbinds after the call whether it returns normally or throws
                // RemoteException; the return value is the remote callback's own handled flag.
                return proxy.handleResponse(new WSResponseParcel(par));
            } catch (RemoteException e) {
                mLog.e(TAG, "WSAIDLNotifyType.notifyOfResponse(): got exception: " + e);
            } finally {
                _unbindService();
            }
            return false;
        }

        /**
         * The first connection only sets the proxy and wakes the waiter in _bindProxyService; a
         * disconnect clears both the proxy and the bound flag, so a later bind starts over.
         */
        private ServiceConnection m_serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                synchronized (mBindingLock) {
                    if (mProxy == null) {
                        mProxy = IWSRequestCallback.Stub.asInterface(service);

                        m_isBound = true;
                        mBindingLock.notifyAll();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                synchronized (mBindingLock) {
                    mProxy = null;
                    m_isBound = false;
                }
            }
        };
    }

    public interface WSRequestCallback {
        /*
         * Handles the resultant web service response.
         * Returns true/false if the callback handled the result.
         */
        public boolean handleResponse(MMApiWSResponse resp);
    }

    // Internal implementation of the above generic interface
    private static class WSCallbackNotifyType implements WSRequestNotifyType {
        /**
         * May be null, in which case every notification reports false.
         */
        private final WSRequestCallback mCallback;
        public WSCallbackNotifyType(WSRequestCallback cb) {
            mCallback = cb;
        }
        @Override
        public boolean notifyOfResponse(MMApiWSResponse resp) {
            return mCallback != null ? mCallback.handleResponse(resp) : false;
        }
    }

    /**
     * When true, doRequest answers each request with ShutdownError instead of sending it.
     */
    private AtomicBoolean mShutdown;

    /**
     * Every transaction, including one rerun or taken from the waiting queue, goes through this
     * pool via _runTask.
     */
    private ExecutorService mThreadPool;

    private Context mCtxt;

    private IPlatform mEnv;

    private IPlatform.Network mNetwork;

    private IPlatform.Configurations mConfig;

    private MMApiWSBase mMMApiWSBase;

    private MyIntentReceiver mRecv = new MyIntentReceiver();

    private IPlatform.DeviceInfo mDevInfo;

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile MMApiWebService instance_ = null;

    private IPlatform.Logger mLog;

    /**
     * Stays null if creating the stat throws in the constructor; every use checks for null first.
     */
    private Stat.Single mLastWSError;

    private Stat.Single mLastWSSuccess;

    private MMApiBlockService mBlockService;

    /**
     * The arguments are used only by the call that creates the instance; later calls return the
     * existing instance and ignore them.
     */
    public static MMApiWebService getInstance(IPlatform env, IWsENV _wsEnvironment) {
        if (instance_ == null) {
            synchronized (MMApiWebService.class) {
                if (instance_ == null) {
                    instance_ = new MMApiWebService(env, _wsEnvironment);
                }
            }
        }
        return instance_;
    }

    private PowerManager mPowerManager;

    /**
     * Timeout in milliseconds for the wake lock taken after a response is delivered; loaded in the
     * constructor and refreshed on a config update.
     */
    private long mWakeLockTime;

    private int[] mBackOffValues;

    private MMApiBackOffService mBackOffService;

    /**
     * Package-visible so RequestDoneNotifier can walk and prune it. It is a concurrent queue
     * because pool threads add to it while the receiver drains it.
     */
    ConcurrentLinkedQueue<WSTransaction> mWaitingRequests;

    /**
     * Counts ServiceDownError responses. It is reset to 0 on any success and on any ForbiddenError
     * that carries a message, since both mean the server answered.
     */
    private int mServiceDownCount = 0;

    private int mMaxServiceDownCount;

    /**
     * Together with mOauthSignatureInvalidErrRetryCount, this decides whether
     * OAUTH_SIGNATURE_INVALID leads to TRY_AGAIN_NOW; both are set only from configuration.
     */
    private boolean mRetryOnOauthSignatureInvalidErr = false;

    private int mOauthSignatureInvalidErrRetryCount = 0;
    /**
     * One request together with its delivery channel. On a retry the same object is queued or
     * resubmitted, so the request's retry counters, offset and request key carry over from one
     * attempt to the next.
     */
    class WSTransaction implements Runnable {
        private final IMMApiWSRequestHandler.WSRequestNotifyType mReqNotifyType;
        private final MMApiWSRequest mRequest;

        /**
         * The request parcel is found in two steps, first its key name and then the parcel under
         * that key. If it is not an MMApiWSRequest, both fields stay null and run later logs and
         * returns without notifying anyone.
         */
        WSTransaction(Intent intent, boolean isAIDLTransaction) {
            String requestDataKey = intent.getStringExtra(MMApiWSKeyRequestData);
            String responseDataKey = intent.getStringExtra(MMApiWSKeyResponseData);

            Parcelable parcel = intent.getParcelableExtra(requestDataKey);

            if (!(parcel instanceof MMApiWSRequest)) {
                mLog.e(TAG, "received improper request, ignoring..."
                    + "requestDataKey: " + requestDataKey
                    + " responseDataKey: " + responseDataKey);
                mRequest = null;
                mReqNotifyType = null;
                return;
            }
            mRequest = (MMApiWSRequest) parcel;
            // AIDL transactions reply through a bound service callback, all others through a
            // broadcast carrying the caller's response key.
            mReqNotifyType = isAIDLTransaction ?
                new WSAIDLNotifyType(mCtxt, mLog) :
                new WSIntentNotifyType(mCtxt, mLog, responseDataKey);
        }

        WSTransaction(MMApiWSRequest request, WSRequestCallback callback) {
            mRequest = request;
            mReqNotifyType = new WSCallbackNotifyType(callback);
        }

        @Override
        public String toString() {
            return "WSTransaction(" + mRequest.toString() + ")";
        }

        @Override
        public void run() {
            if (mRequest == null) {
                mLog.e(TAG, "WSTransaction - no request to run!");
                return;
            }

            mLog.d(TAG, "processing: " + mRequest);
            InspectionResult result = inspectMMApiRequest(mRequest);
            if (Action.TRY_AGAIN_LATER == result.action) {
                mLog.i(TAG, "request will be re-tried again later: " + mRequest.id());
                mWaitingRequests.add(this);
                return;
            } else if (Action.DO_NOT_ALLOW == result.action) {
                mLog.i(TAG, "request: " + mRequest.id() + " is not allowed, error: " + result.error);
                MMApiWSResponse resp = mRequest.createResponse(0, null);
                resp.setError(result.error);
                if(result.blockingTimeout > 0) {
                    resp.setBlockingTimeout(result.blockingTimeout);
                }
                mReqNotifyType.notifyOfResponse(resp);
                return;
            }
            // The partial wake lock covers only the network call and the response inspection; the
            // finally block releases it on every path, including both retry returns.
            WakeLock hotCoffee = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    TAG);
            try {
                hotCoffee.acquire();
                // doRequest also raises the request's retry count, so each pass through run counts
                // as one attempt even when doRequest refuses without sending.
                MMApiWSResponse resp = doRequest(mRequest, mReqNotifyType);
                // Copies the offset and request key from the response onto the request, so that a
                // queued or rerun attempt sends the values from the latest response.
                mRequest.setOffset(resp.getOffset());
                mRequest.setReqKey(resp.getReqKey());
                result = inspectMMApiResponse(mRequest, resp);
                if (Action.TRY_AGAIN_LATER == result.action) {
                    mLog.i(TAG, "request will be re-tried again later: " + mRequest.id());
                    mWaitingRequests.add(this);
                    return;
                } else if (Action.TRY_AGAIN_NOW == result.action) {
                    mLog.i(TAG, "request will be re-tried again now: " + mRequest.id());
                    _runTask(this);
                    return;
                }
                mReqNotifyType.notifyOfResponse(resp);
                // After delivery, a second wake lock with the mWakeLockTime timeout keeps the CPU
                // up so the recipient can act; it is never released explicitly and expires on its
                // own.
                WakeLock lastChanceWakeLock = mPowerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "MMApiWebService.lastChance");
                lastChanceWakeLock.acquire(mWakeLockTime);
                return;
            } finally {
                // we are going to be looking at the result of the web service call
                // and then wait for a while before returning a response so release
                // the wakelock
                hotCoffee.release();
            }

        }

        /**
         * Called by RequestDoneNotifier for each parked transaction. If the request allows no more
         * retries, it delivers an empty response with err and returns true so the caller can drop
         * it. Otherwise it returns false and the transaction stays queued.
         */
        public boolean requestIsDone(ErrorCodes err) {
            if (!mRequest.shouldRetry()) {
                MMApiWSResponse resp = mRequest.createResponse(0, null);
                resp.setError(err);
                mReqNotifyType.notifyOfResponse(resp);
                return true;
            }
            return false;
        }
    }

    /**
     * CONTINUE delivers the response to the requester, TRY_AGAIN_LATER parks the transaction in
     * mWaitingRequests, TRY_AGAIN_NOW resubmits it to the pool, and DO_NOT_ALLOW delivers an error
     * response without a network call.
     */
    public static enum Action {
        CONTINUE,
        TRY_AGAIN_LATER,
        TRY_AGAIN_NOW,
        DO_NOT_ALLOW
    }

    private MMApiWebService(IPlatform env, IWsENV wsEnvironment) {
        mEnv = env;
        mLog = mEnv.getLogger();
        mConfig = mEnv.getConfiguration();
        mNetwork = mEnv.getNetwork();
        mCtxt = mEnv.getContext();

        // The collaborators are fetched as shared singletons before the listener is registered, so
        // onUnblocked can reach them.
        mMMApiWSBase = MMApiWSBase.getInstance(env, wsEnvironment);
        mBackOffService = MMApiBackOffService.getInstance(env);
        mBlockService = MMApiBlockService.getInstance(env);
        mBlockService.registerUnblockListener(this);

        mDevInfo = mEnv.getDeviceInfo();

        // Clamps the pool size to at least one thread; for example, null or 0 gives 1 and 4 stays
        // 4.
        Integer numThreads = mConfig.getThreadPoolSize();
        if (numThreads != null) {
            numThreads = (numThreads.intValue() >= 1) ? numThreads.intValue()
                : 1; // minumum one thread
        } else {
            numThreads = 1; // default one thread
        }

        // Core and maximum sizes are equal, and threads left idle longer than 60 seconds may be
        // reclaimed.
        mThreadPool = new MyThreadPool(numThreads, 60);
        IntentFilter filter = new IntentFilter("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");
        filter.addAction(MMApiRequestAction);
        filter.addAction(MMApiRequestAIDLAction);
        filter.addAction(MMApiTriggerRetryAction);
        filter.addAction("com.motorola.blur.service.mother.mmapi.config.updated");
        filter.addAction(MMApiSuccessfulLogin);

        BSUtils.registerReceiver(mCtxt, mRecv, filter);

        mBackOffValues = mConfig.getBackOffTimeValues();
        mWaitingRequests = new ConcurrentLinkedQueue<WSTransaction>();
        mShutdown = new AtomicBoolean(false);
        // Stat creation failures are swallowed on purpose; the stat fields then stay null and are
        // checked before each use.
        try {
            mLastWSError = Stat.Single.newInstance("MMApiWebService.lastWSError", StatLevels.HIGH);
            mLastWSSuccess = Stat.Single.newInstance("MMApiWebService.lastWSSuccess",
                    StatLevels.HIGH);
        } catch (Exception ex) {
        }
        mPowerManager = (PowerManager) mCtxt.getSystemService(Context.POWER_SERVICE);
        mWakeLockTime = mConfig.getWakelockTime().intValue();
        mRetryOnOauthSignatureInvalidErr =
            mConfig.getConfigValue(Configuration.MMAPI_RETRY_OAUTH_SIG_INVALID_ERR.dbName())
                .equals("1");

        try {
            mOauthSignatureInvalidErrRetryCount =
                Integer.valueOf(mConfig.getConfigValue(
                        Configuration.MMAPI_OAUTH_SIG_INVALID_ERR_RETRY_COUNT.dbName()));
        } catch (NumberFormatException ex) {
            mLog.e(TAG, "Error parsing MMAPI_OAUTH_SIG_INVALID_ERR_RETRY_COUNT");
            mOauthSignatureInvalidErrRetryCount = 0;
        }

        mLog.registerTag(TAG);
    }

    public boolean hasWaitingReqs() {
        return !mWaitingRequests.isEmpty();
    }

    /**
     * Each transaction is polled off the queue before it is submitted, so it is never both queued
     * and running; a transaction that fails again puts itself back from run.
     */
    private void retryWaitingReqs() {
        while (!mWaitingRequests.isEmpty()) {
            WSTransaction tranny = mWaitingRequests.poll();
            _runTask(tranny);
        }
    }

    private void _initiateWebRequest(MMApiWSRequest request, WSRequestCallback callback) {
        mLog.v(TAG, "initiateWebRequest" + request.toString());
        _runTask(new WSTransaction(request, callback));
    }

    public void initiateWebRequest(MMApiWSRequest request, WSRequestCallback callback) {
        _initiateWebRequest(request, callback);
    }

    /**
     * After pool shutdown the task is only logged, so the transaction's requester receives no
     * response.
     */
    private void _runTask(Runnable task) {
        if (!mThreadPool.isShutdown()) {
            mThreadPool.execute(task);
        } else {
            mLog.e(TAG, "_runTask(): trying to execute task after I've been killed: " + task);
        }
    }

    /**
     * Computes an HMAC-SHA1 of content keyed by the bytes of key in the platform default charset,
     * then Base64-encodes it. On any failure it logs and returns the empty string, which
     * inspectMMApiRequest still installs as the signature token.
     */
    private String generateToken(String key, byte[] content) {
        String signature = "";
        try {
            SecretKey secretKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);
            mac.update(content);
            byte[] hmac = mac.doFinal();
            signature = new String(Base64.encode(hmac, Base64.DEFAULT), "UTF-8");
            // Base64.DEFAULT inserts line breaks, so they are stripped to leave a single-line
            // value.
            signature = signature.replaceAll("[\\n]", ""); // remove cr/lf
        } catch (Exception e) {
            mLog.e(TAG, "Failed to generate token to sign provisioning request");
            e.printStackTrace();
        }
        return signature;
    }

    /**
     * Counts the attempt first, so refused attempts still use up retries. It then answers without
     * contacting the server when shutting down (ShutdownError), when offline or in
     * idle/app-standby mode (RadioDownError), or when the request needs a device ID that is not
     * yet set (NotAllowedError). Otherwise MMApiWSBase sends the request with the device ID.
     */
    public MMApiWSResponse doRequest(MMApiWSRequest req, WSRequestNotifyType rnt) {
        req.upRetryCount();
        if (mShutdown.get()) {
            mLog.i(TAG, "doRequest(): shutting down, not doing request: " + req.id());
            MMApiWSResponse resp = req.createResponse(0, null);
            resp.setError(ErrorCodes.ShutdownError);
            return resp;
        }

        // Device idle or app-standby mode is treated exactly like having no network.
        if (!mNetwork.hasNetwork() || BSUtils.isIdleOrAppStandbyMode(mCtxt)) {
            mLog.i(TAG, "doRequest(): not connected, returning with an error reqid : " + req.id());
            mLog.i(TAG, "isIdleOrAppStandbyMode " + BSUtils.isIdleOrAppStandbyMode(mCtxt));
            MMApiWSResponse response = req.createResponse(0, null);
            response.setError(ErrorTranslator.ErrorCodes.RadioDownError);
            // Echoing the request's own offset and request key keeps them unchanged when run
            // copies them back from this response.
            response.setOffset(req.getOffset());
            response.setReqKey(req.getReqKey());
            return response;
        }

        String deviceId = mConfig.getMMApiDeviceID();

        if (req.requireProvisionedDevice() && TextUtils.isEmpty(deviceId)) {
            // if the request requires provisioned device but it is not provisioned
            // do not allow request
            mLog.i(TAG, "doRequest(): device not provisioned cannot allow the request: " + req.id());
            MMApiWSResponse resp = req.createResponse(0, null);
            resp.setError(ErrorCodes.NotAllowedError);
            return resp;
        }

        return mMMApiWSBase.doRequest(req, deviceId, rnt);
    }

    /**
     * Reacts only to the provisioning and nonce APIs coming out of a block: with no device ID yet
     * it restarts provisioning, otherwise it forces a device login.
     */
    @Override
    public void onUnblocked(String api) {
        if (TextUtils.equals(ProvisionWS.getRequestRootUrl(), api)
            || TextUtils.equals(Nonce.getRequestRootUrl(), api)) {
            // If we still don't have device ID, we will try provisioning.
            // Otherwise, we can try login. 
            if (TextUtils.isEmpty(getDeviceId())) {
                initiateDeviceProvisioning();               
            } else {
                initiateDeviceLogin();
            }
        }
    }

    /**
     * Checks happen in a fixed order: an active block refuses at once; then OAuth requests get app
     * credentials and a session token, and finally a payload signature if one is asked for.
     * Non-OAuth requests have their token cleared. Only the block and the SSO check can stop a
     * request here.
     */
    private InspectionResult inspectMMApiRequest(MMApiWSRequest request) {
        long blockingTimeout = mBlockService.getBlockingTimeoutMillis(request.getRootUrl());
        if (blockingTimeout > 0) {
            InspectionResult rv = new InspectionResult(Action.DO_NOT_ALLOW,
                ErrorCodes.ForbiddenError);
            // convert from ms to seconds and round up to the nearest integer
            rv.blockingTimeout = (long)Math.ceil(blockingTimeout/1000.0);
            return rv;
        }
        if (request.useOAuth()) {
            // If either credential is missing, both are replaced with the configured app ID and
            // secret, so the pair always comes from one source.
            if (TextUtils.isEmpty(request.getAppId()) || TextUtils.isEmpty(request.getAppSecret())) {
                request.setAppId(mConfig.getCCEAppId());
                request.setAppSecret(mConfig.getCCEAppSecret());
            }
            if (request.useUserSession()) {
                InspectionResult rv = inspectSsoRequest(request);
                if (rv.action != Action.CONTINUE) {
                    return rv;
                }
            } else if (request.useDeviceSession() || request.getTokenType() == null) {
                request.setToken(mConfig.getMMApiSessionToken(), TokenType.DEVICE, null);
            }
            
            // The signature is set after any session token, and it is keyed with the app secret
            // that may just have been filled in above.
            if (request.getSignPayloadWithAppSecret()) {
                String token = generateToken(request.getAppSecret(), request.getData());
                request.setToken(token, TokenType.SIGNATURE, null);
            }
        } else {
            request.setToken(null, null, null);
        }
        return new InspectionResult(Action.CONTINUE);
    }

    /**
     * The request must already carry a token equal to one of the account's cached tokens. The Moto
     * token is compared first, so if both cached tokens are equal the provider becomes Motorola.
     * Unless validation is skipped, the account is validated and the token is re-read in case
     * validation refreshed it. Any AccountException, including the ones thrown here for a missing
     * account or an unmatched token, yields DO_NOT_ALLOW with InvalidTokenError.
     */
    private InspectionResult inspectSsoRequest(MMApiWSRequest request) {
        if (!request.useUserSession()) {
            return new InspectionResult(Action.CONTINUE);
        }
        
        // We want to make sure that the request is using SSO token from the right provider and
        // we want to make sure that the account is authenticated so that if the token is expired
        // away being authenticated it should be refreshed. In some cases, it is acceptable to
        // skip the web (authentication) service and simply use the existing token that we have.
        MotoAccountManager am = MotoAccountManager.get(mCtxt);
        MotoAccount account = am.getAccount();
        try {
            if (account == null) {
                throw new AccountNotFoundException();
            }
            Provider provider = null;
            String token = request.getToken();
            if (TextUtils.isEmpty(token)) {
                throw new AccountAuthException("request token is empty");
            }
            if (token.equals(account.getCachedMotoAuthToken())) {
                provider = Provider.Motorola;
                
            } else if (token.equals(account.getCachedProviderAuthToken())) {
                provider = account.getProvider();
            }
            if (provider == null) {
                throw new AccountAuthException("request token doesn't match any auth token");
            }
            if (!request.skipUserSessionValidation()) {
                am.validateAccountAuthenticated();
                if (provider == Provider.Motorola) {
                    token = account.getCachedMotoAuthToken();
                } else {
                    token = account.getCachedProviderAuthToken();
                }
            }
            request.setToken(token, TokenType.USER, provider);
        } catch (AccountException e) {
            mLog.e(TAG, "inspectSsoRequest(): " + e.getMessage());
            return new InspectionResult(Action.DO_NOT_ALLOW, ErrorCodes.InvalidTokenError);
        }
        return new InspectionResult(Action.CONTINUE);
    }

    /**
     * Synchronized on the service, so it never interleaves with the broadcast receiver or another
     * response. A ForbiddenError is handled by the server's error type, other errors by their
     * code, and success resets the counters and may drain the queue.
     */
    private synchronized InspectionResult inspectMMApiResponse(MMApiWSRequest request,
            MMApiWSResponse response) {
        ErrorCodes error = response.getError();
        if (error != ErrorCodes.None) {
            String errorMsg = response.getErrorMsg();
            mLog.i(TAG, "inspectMMApiResponse(): found an error from a web service response: "
                    + error + " msg: " + errorMsg + " req: " + request.id());
            if (mLastWSError != null) {
                mLastWSError.set("Last WS error: " + error + " msg: "
                        + errorMsg + " req: " + request.id());
            }
            if (ErrorCodes.ForbiddenError == error) {
                if (errorMsg == null) { // don't know what to do without an error message
                    mLog.i(TAG, "inspectMMApiResponse(): null error message, not"
                            + " much we can do, telling to continue");
                    return new InspectionResult(Action.CONTINUE, error);
                }
                // From here on, any ForbiddenError that carries a message counts as having heard
                // from the server.
                MMApiError.ErrorType type = MMApiError.ErrorType.fromName(errorMsg);
                boolean needToReLogin = false;
                boolean retryAfterReLogin = false;
                
                // reset serviceDown count whenever we hear from the server
                mServiceDownCount = 0;
                switch (type) {
                case CACHE_ITEM_NOT_FOUND:
                case UNSUPPORTED_HTTP_METHOD:
                case APP_BLOCKED:
                case INVALID_APP:
                case PAYLOAD_PARSING_ERROR:
                    // all client bugs
                    mLog.e(TAG, "inspectMMApiResponse(): client bug, not much we can do, telling to continue");
                    return new InspectionResult(Action.CONTINUE, error);
                case ACCESS_DENIED:
                case MISSING_PARAMETER:
                case INVALID_ARGUMENT:
                case URI_MISSING_FORMAT_STRING:
                case URI_FORMAT_STRING_ERROR:
                case NO_MATCHING_SERVICE:
                    mLog.e(TAG, "inspectMMApiResponse(): client bug, not much we can do,"
                            + " telling to continue");
                    return new InspectionResult(Action.CONTINUE, error);
                // The skew is computed whatever the request type. Provisioning requests then go to
                // whatNext. Other requests, when the server time was parsed, force a login and are
                // parked; when it was not, they go to whatNext.
                case OAUTH_TIMESTAMP_REFUSED:
                    // 1st case: The client should check if it's able to get the server time and then set the time skew.
                    // 2nd case: Since we cannot trust the timestamp on the client device if the sleep is the reason for being so off,
                    //           in this case force relogin and retry the request
                    //           otherwise the logic for the 1st case will store the time skew and retry the request
                    //           the same logic should handle the subsequent requests which also receive this back while sleeping and will not affect performance
                    retryAfterReLogin = _computeTimeSkew(response.getErrorText());
                    if (request instanceof ProvisionWS.Request) {
                        // for provisioning we always allow retrying the request.
                        mLog.i(TAG, "inspectMMApiResponse(): received OAUTH_TIMESTAMP_REFUSED from the server, retry request if allowed");
                    } else if (retryAfterReLogin) {
                        mLog.i(TAG, "inspectMMApiResponse(): "
                                + "received OAUTH_TIMESTAMP_REFUSED from server with updated time, re-login and retry the request");
                        initiateDeviceLogin();
                        return new InspectionResult(Action.TRY_AGAIN_LATER, error);
                    } else {
                        mLog.i(TAG, "inspectMMApiResponse(): received OAUTH_TIMESTAMP_REFUSED without any timestamp info, retry request if allowed");
                    }
                    break;
                case OAUTH_SIGNATURE_METHOD_REJECTED:
                case OAUTH_HEADER_MISSING:
                case OAUTH_PARAMETER_ABSENT:
                case OAUTH_VERSION_REJECTED:
                case OAUTH_PARAMETER_REJECTED:
                case OAUTH_INVALID_USED_NONCE:
                case SIGNED_BODY_HASH_INVALID:
                case SIGNED_PAYLOAD_BYTES_READ_ERROR:
                case SIGNED_QUERY_STRING_PARAM_ERROR:
                    // all client bugs
                    mLog.e(TAG, "inspectMMApiResponse(): client bug, not much we can do, telling to continue");
                    return new InspectionResult(Action.CONTINUE, error);
                case OAUTH_CONSUMER_KEY_REFUSED:
                case OAUTH_INVALID_CONSUMER_KEY:
                case OAUTH_TOKEN_NOT_AUTHORIZED:
                case OAUTH_NONCE_DUPLICATED_ERROR:
                case OAUTH_INVALID_EXPIRED_TOKEN:
                    mLog.e(TAG, "inspectMMApiResponse(): server bug, not much we can do"
                            + " telling to continue");
                    return new InspectionResult(Action.CONTINUE, error);
                // The server reports the block in seconds; for example, 30 blocks this root URL
                // until now + 30000 ms, and provisioning or nonce requests mark the block as
                // provisioning. Without a positive timeout, control falls into INTERNAL_ERROR and
                // then on to whatNext.
                case RATE_LIMITED:
                    // block original request until blockout expiration, reported by server
                    long blockingTimeout = response.getBlockingTimeout();
                    if (blockingTimeout > 0) {
                        String api = request.getRootUrl();
                        long blockout = System.currentTimeMillis() + blockingTimeout * 1000;
                        boolean blockProvisioning = request instanceof ProvisionWS.Request
                                || request instanceof Nonce.Request;
                        mBlockService.setBlocked(api, blockout, blockProvisioning);
                        mLog.e(TAG, "inspectMMApiResponse(): server asked to block this"
                                + " type of request, telling to continue");
                        return new InspectionResult(Action.CONTINUE, error);
                    }
                    // fall through to the default retry logic
                case INTERNAL_ERROR:
                    mLog.e(TAG, "inspectMMApiResponse(): server had an error, try"
                            + " request again if allowed by request");
                    break;
                // Provisioning requests are delivered as they are. For a user session, a
                // background refresh is started and the request is delivered without a retry. For
                // a device session, a login is forced, and the request is parked only the first
                // time.
                case INVALID_SESSION:
                    if (request instanceof ProvisionWS.Request) {
                        // server bug, not much we can do here.
                        mLog.e(TAG, "inspectMMApiResponse(): server bug, not much we can do telling to continue");
                        return new InspectionResult(Action.CONTINUE, error);
                    }
                    if (request.useUserSession()) {
                        // If we get this error it means that the token that was used with the request is either wrong or expired.
                        // * open question as to what to do if a user card is logging with an expired SSO token... *
                        // we kick off an async task to check the validity of the token and refresh it if necessary
                        mLog.i(TAG, "inspectMMApiResponse(): received invalid user session error, do not retry");
                        // Only the thread that wins this flag starts a refresh, so a burst of
                        // failing requests causes just one refresh.
                        if (mSsoValidate.compareAndSet(false, true)) {
                            final MMApiWSRequest _request = request;
                            // Invalidates whichever cached token matches the one this request used
                            // and its recorded provider, then fetches that token again. The flag
                            // is cleared afterwards even when an AccountException was caught.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MotoAccountManager am = MotoAccountManager.get(mCtxt);
                                    MotoAccount account = am.getAccount();
                                    if (account != null) {
                                        try {
                                            String token = _request.getToken();
                                            Provider provider = _request.getTokenProvider();
                                            if (TextUtils.isEmpty(token)) {
                                                mLog.e(TAG, "inspectMMApiResponse(): request token is empty");
                                            } else if (provider == Provider.Motorola
                                                    && token.equals(account.getCachedMotoAuthToken())) {
                                                mLog.i(TAG, "inspectMMApiResponse(): refresh moto auth token");
                                                account.invalidateMotoAuthToken();
                                                account.getMotoAuthToken();
                                            } else if (provider != null
                                                    && token.equals(account.getCachedProviderAuthToken())) {
                                                mLog.i(TAG, "inspectMMApiResponse(): refresh " + provider + " auth token");
                                                account.invalidateProviderAuthToken();
                                                account.getProviderAuthToken();
                                            }
                                        } catch (AccountException e) {
                                            mLog.e(TAG, "inspectMMApiResponse(): " + e.getMessage());
                                        }
                                    }
                                    mSsoValidate.set(false);
                                }
                            }).start();
                        }
                        return new InspectionResult(Action.CONTINUE, error);
                    } else if (request.useDeviceSession()) {
                        mLog.i(TAG, "inspectMMApiResponse(): received invalid device session error from the server.. need to re-login");
                        needToReLogin = true;
                        // it is possible that the retry was successful because of successful re-login
                        // however it gets 401 again for the second time
                        // we need to make sure that it does not re-login everytime it get 401 as in
                        // this case nothing we can do here about it.
                        if (request.retryingAfterReLogin()) {
                            mLog.w(TAG, "inspectMMApiResponse(): request has been already retried after re-login, do not retry again");
                            retryAfterReLogin = false;
                        } else {
                            request.retryAfterReLogin();
                            retryAfterReLogin = true;
                        }
                    }
                    break;
                // Retries immediately only while the feature is enabled and the request's own
                // count is below the configured limit; each immediate retry raises that count, so
                // the retries stop once it reaches the limit.
                case OAUTH_SIGNATURE_INVALID:
                    mLog.e(TAG, "inspectMMApiResponse(): received OAUTH_SIGNATURE_INVALID");
                    if (mRetryOnOauthSignatureInvalidErr
                        && (request.getOAuthSigInvalidRetryCount() < mOauthSignatureInvalidErrRetryCount)) {
                        // in the case of OAUTH signature invalid, retry again maybe immediately .. send
                        // this back as a different kind of action.
                        request.upOAuthSigInvalidRetryCount();
                        return new InspectionResult(Action.TRY_AGAIN_NOW, error);
                    }
                    return new InspectionResult(Action.CONTINUE, error);
                // Unrecognized types, like INTERNAL_ERROR and OAUTH_TIMESTAMP_REFUSED without a
                // re-login, go on to whatNext below.
                default:
                    mLog.e(TAG, "inspectMMApiResponse(): I don't know what to do with this error: " + type);
                }
                // The login is forced whether or not this request is parked for a retry.
                if (needToReLogin) {
                    initiateDeviceLogin();
                    Action retryAction = retryAfterReLogin ? Action.TRY_AGAIN_LATER : Action.CONTINUE;
                    return new InspectionResult(retryAction, error);
                }
                return whatNext(request, response);
            }

            // Non-Forbidden errors: client-side failures are delivered at once, NotAllowedError
            // also triggers provisioning, and everything else, including RadioDownError and
            // ServiceDownError, goes through whatNext.
            switch (error) {
            case ProtocolError:
            case IllegalLengthError:
            case InvalidParamsError:
            case ResponseFinishedError:
            case NotInitializedError:
            case BadRequestError:
            case ShutdownError:
            case CancelledError:
            case NotFoundError:
            case AlreadyExists:
            case WrongDevice:
            case InvalidCredsError:
                // client bugs, all cases are not allowed to retry
                // so don't waste time retrying hoping for a change.
                return new InspectionResult(Action.CONTINUE, error);
            // doRequest reports this when a request needs a provisioned device that has no ID, so
            // provisioning is kicked off before the retry decision.
            case NotAllowedError:
                initiateDeviceProvisioning();
                return whatNext(request, response);
            default:
                if (ErrorCodes.ServiceDownError == error) {
                    mServiceDownCount++;
                    if (mServiceDownCount >= mMaxServiceDownCount) {
                    }
                }
                return whatNext(request, response);
            }
        } else {
            // Reset error count for service down. One success response means service is up, we don't
            // treat individual errors as service being down.
            mServiceDownCount = 0;
            if (mLastWSSuccess != null) {
                mLastWSSuccess.set("Last MMApi WS success req: " + request.id());
            }
            // Reporting success lets the back-off service reset its state for this tag.
            mBackOffService.connectStatus(MMAPIWEBSERVICESTATTAG, true);
            // a login's waiting requests go again once its session is stored (successful login)
            if (!(request instanceof ProvisionWS.Request || request instanceof UserDevice.Request)
                    && hasWaitingReqs()) {
                retryWaitingReqs();
            }
            return new InspectionResult(Action.CONTINUE, error);
        }
    }

    /**
     * The provisioning broadcast is sent only when the single-parent-mode config is exactly "1";
     * the proxy service start is attempted either way.
     */
    private void initiateDeviceProvisioning() {
        String motherParentMode = mConfig.getConfigValue(
                Configuration.MOTHER_SINGLE_PARENT_MODE.dbName());

        if (motherParentMode != null && motherParentMode.equals("1")) {
            mLog.i(TAG, "initiateDeviceProvisioning(): sending provisioning request");
            BSUtils.sendBroadcast(mCtxt, new Intent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE"));
        }
        startProxyMother(mCtxt);
    }

    /**
     * Carries the invalid-session reason. On Moto devices the request goes out as a broadcast; on
     * other devices it is sent through CCEUtils.sendIntent.
     */
    private void initiateDeviceLogin() {
        Intent intent = new Intent(FORCE_LOGIN_ACTION);
        intent.putExtra("KEY_REQUEST_REASON", REASON_INVALID_SESSION);
        mLog.i(TAG, "initiateDeviceLogin(): sending login request");
        if (CCEUtils.isMotoDevice(mCtxt)) {
            BSUtils.sendBroadcast(mCtxt, intent);
        } else {
            CCEUtils.sendIntent(mCtxt, intent);
        }
        startProxyMother(mCtxt);
    }

    /**
     * Starts the BlurServiceMother class in the device-management package, and only on Moto
     * devices.
     */
    private void startProxyMother(Context context) {
        if (CCEUtils.isMotoDevice(context)) {
            Intent intent = new Intent();
            intent.setClassName("com.motorola.ccc.devicemanagement", BlurServiceMother.class.getName());
            context.startService(intent);
        }
    }

    /*
     * parses the error text and computes the timeskew from server
     * @return true if the server time is successfully computed, false otherwise
     */
    private boolean _computeTimeSkew(String errorText) {
        if (errorText == null || errorText.length() == 0) {
            return false;
        }
        final String[] splitText = errorText.split(":");
        if (splitText.length == 2 && splitText[0].equalsIgnoreCase("serverTimeInMills")) {
            try {
                long serverTime = Long.parseLong(splitText[1]);
                long timeSkew = (serverTime - System.currentTimeMillis()) / 1000;
                mConfig.setConfigValue("blur.service.cred.timeskew", String.valueOf(timeSkew));
                mMMApiWSBase.setTimeSkew(timeSkew);
                return true;
            } catch (Exception e) {
                mLog.i(TAG, "_computeTimeSkew: exception while calculating timeskew: " + e);
            }
        }
        return false;
    }

    /**
     * A request that still allows retries is reported to the back-off service as a failed
     * connection and parked; otherwise its response, error included, goes to the requester.
     */
    private InspectionResult whatNext(MMApiWSRequest request, MMApiWSResponse response) {
        if (request.shouldRetry()) {
            /*
             * Let someone know we've had issues with this WebService request.
             */
            mBackOffService.connectStatus(MMAPIWEBSERVICESTATTAG, false);
            return new InspectionResult(Action.TRY_AGAIN_LATER, response.getError());
        }
        return new InspectionResult(Action.CONTINUE, response.getError());
    }

    /**
     * With core and maximum sizes equal and an unbounded queue, the pool never grows past
     * maxPoolSize; extra tasks wait in the queue instead of being rejected.
     */
    private static class MyThreadPool extends ThreadPoolExecutor {
        MyThreadPool(int maxPoolSize, int threadTimeOut) {
            super(maxPoolSize, maxPoolSize, threadTimeOut, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), 
                    new BlurThreadFactory("Mother-MyThreadPool", Process.THREAD_PRIORITY_BACKGROUND));
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
        }
    }
    
    /**
     * Read from configuration on every call, so it reflects provisioning as soon as the stored ID
     * changes.
     */
    public String getDeviceId() {
        return mConfig.getMMApiDeviceID();
    }
}
