/*
 * Sends web-service calls over one shared HttpClient, optionally signs them with OAuth, and turns
 * each HTTP reply into an MMApiWSResponse. A single instance is created lazily by getInstance. Its
 * constructor runs updateConfiguration, which reads base URLs, credentials, timeouts, clock skew
 * and read size from the platform configuration and then rebuilds the client. doRequest builds the
 * request, signs it, resends it once as an overridden POST on status 405, and reads the body
 * either whole or split into per-line responses. It then reports request and byte counters to a
 * statistics content provider, and every call uses the state last set by updateConfiguration.
 */
package com.motorola.blur.service.blur.ws;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.chunking.io.ChunkedInputStream;
import com.motorola.blur.service.blur.BlurBadSignatureException;
import com.motorola.blur.service.blur.BlurIllegalLengthException;
import com.motorola.blur.service.blur.BlurOAuthException;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.optimized.io.ItemListInputStream;
import com.motorola.ccc.sso.accounts.MotoAccount;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public class MMApiWSBase implements IMMApiWSRequestHandler {
    /**
     * Content provider URI whose "update" call receives each request's traffic counters at the end
     * of doRequest.
     */
    private static final Uri STATS_URL = Uri.parse("content://com.motorola.ccc.cce.datausage/statistics");

    private static final String TAG = "MMApiWSBase";
    
    // singleton instance
    private static volatile MMApiWSBase instance_;
    
    // internal context
    private Context mContext;
    
    // HTTP client
    private DefaultHttpClient mHttpClient;
    
    // MMI SSL URL
    private String mMasterServerUrlSSL;
    
    // MMI Clear URL
    private String mMasterServerUrlClear;
    
    // Oauth token
    private String mOAuthToken;
    
    // Oauth secret
    private String mOAuthTokenSecret;
    
    // Internal Logger
    private IPlatform.Logger mLog;
    
    // Network
    private IPlatform.Network mNetwork;

    /**
     * Source of URLs, OAuth credentials, timeout, skew and chunk size; it is read again each time
     * updateConfiguration runs.
     */
    private IPlatform.Configurations mConfig;
    
    // Socket timeout
    private int mSocketTimeout;

    // time skew to correct the clock
    private Long mTimeSkew;
    
    /**
     * Size in bytes of the read array and of each initial response buffer in doRequest;
     * updateConfiguration keeps it between 1 and 255999, otherwise it takes the configured
     * default.
     */
    private int mChunkSize;
    
    /**
     * Environment hook whose services may adjust the HTTP client; it is applied after each client
     * rebuild and again before every request.
     */
    private IWsENV mIWebServiceENV;

    /**
     * Singleton
     *
     * @param env The environment
     *
     * @return The MMApiWSBase
     */
    public static MMApiWSBase getInstance(IPlatform env, IWsENV wsEnv) {
        // The unlocked first check skips synchronization once the instance exists, and volatile on
        // instance_ makes the fully built object visible to other threads. Arguments passed after
        // the first creation are ignored.
        if (instance_ == null) {
            synchronized (MMApiWSBase.class) {
                //this check is necessary for double-locking idiom to work
                if (instance_ == null) {
                    instance_ = new MMApiWSBase(env, wsEnv);
                }
            }
        }

        return instance_;
    }
    
    /**
     * Changes the seconds added to OAuth timestamps for later signatures; the next
     * updateConfiguration replaces it with the configured value, or 0 when none is set.
     */
    void setTimeSkew( long timeSkew ) {
        this.mTimeSkew = timeSkew;
    }
    
    /**
     * Re-reads every setting and replaces mHttpClient with a new client, so it must run before
     * doRequest uses the client; the constructor calls it for that reason.
     */
    public void updateConfiguration() {
        constructMasterUrl();
        mOAuthToken = mConfig.getOAuthToken(); 
        mOAuthTokenSecret = mConfig.getOAuthSecret();
        mSocketTimeout = mConfig.getSocketTimeout();
        // A null configured skew becomes 0, so computeOAuthRequest can unbox mTimeSkew when it
        // adds it to the timestamp.
        mTimeSkew = ( mConfig.getTimeSkew() != null ) ? mConfig.getTimeSkew() : 0;
        mChunkSize = mConfig.getChunkSize();
        // Example: a configured size of 0 or 300000 is replaced by the default, while 65536 is
        // kept as is.
        if ( mChunkSize <= 0 || mChunkSize >=  256000 ) { //max 256K max
            mChunkSize = mConfig.getChunkSizeDefault();
        }
        // The client uses mSocketTimeout, so it is built only after the timeout has been read
        // above.
        setupHttpClient();
        
        // credentials are masked so they never reach the log
        mLog.d(TAG, String.format(
                "MMApiWSBase configured as mOAuthToken=%s, mOAuthTokenSecret=%s, mSocketTimeout=%s, mTimeSkew=%s, mChunkSize=%s",
                TextUtils.isEmpty(mOAuthToken) ? "" : "***",
                TextUtils.isEmpty(mOAuthTokenSecret) ? "" : "***",
                mSocketTimeout, mTimeSkew, mChunkSize));
        
        // Runs after the new client exists, so the environment's customizations land on the client
        // that requests will actually use.
        mIWebServiceENV.getServices().doAnyHttpClientConfig(mHttpClient);
    }
    
    // default, private ctor
    private MMApiWSBase(IPlatform env, IWsENV wsEnv) {
        mContext = env.getContext();
        mLog = env.getLogger();
        mLog.registerTag(TAG);
        mNetwork = env.getNetwork();
        mConfig = env.getConfiguration();
        mIWebServiceENV = wsEnv;
        // Runs last because it reads mConfig, logs through mLog and calls mIWebServiceENV, which
        // are all assigned above.
        updateConfiguration();      
    }
    
    /**
     * Builds the client on a thread-safe connection manager so concurrent doRequest calls can
     * share it; connect and read timeouts both come from mSocketTimeout.
     */
    private void setupHttpClient() {
        
        // Sets up the http part            
        BasicHttpParams httpParams = new BasicHttpParams(); 
        HttpConnectionParams.setConnectionTimeout(httpParams, mSocketTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, mSocketTimeout);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // If the trust store or SSL factory cannot be built, the error is logged and only the http
        // scheme is registered, so https requests then fail when they are executed.
        try {
            KeyStore trustStore = loadDefaultKeystore();
            SSLSocketFactory sf =  new SSLSocketFactory(trustStore);
            // always do ssl to 443
            schemeRegistry.register(new Scheme("https", sf, 443));
        } catch (Exception e) {
            mLog.e(TAG, "exception creating SSL socket factory ", e);
        }
                
        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        mHttpClient = new DefaultHttpClient(cm, httpParams);
        //make sure to disable the retry for ws
        mHttpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        mLog.v(TAG, "started new http client ");   
    }
    


    /**
     * Loads the platform CA store by name, and load(null, null) fills it from the system
     * certificates. Each checked failure is logged. If getInstance fails, null is returned; if
     * only load fails, the unloaded store object is returned.
     */
    private KeyStore loadDefaultKeystore() {
        // Load the system CA key store
        KeyStore trustStore = null;
        String keyStoreName = "AndroidCAStore";
        mLog.v(TAG, "loading default keystore. keystorename=" + keyStoreName);
        try {
            trustStore = KeyStore.getInstance(keyStoreName);
            trustStore.load(null, null);
        } catch (CertificateException ce) {
            mLog.e(TAG, "CertificateException creating SSL socket factory. keyStoreName=" + keyStoreName, ce);
        } catch (NoSuchAlgorithmException nae) {
            mLog.e(TAG, "NoSuchAlgorithmException creating SSL socket factory. keyStoreName=" + keyStoreName, nae);
        } catch (IOException ioe) {
            mLog.e(TAG, "IOException creating SSL socket factory. keyStoreName=" + keyStoreName, ioe);
        } catch (KeyStoreException kse) {
            mLog.e(TAG, "KeyStoreException creating SSL socket factory. keyStoreName=" + keyStoreName, kse);
        }
        return trustStore;
    }
    
    // see {@link IMMApiWSRequestHandler.doRequest}
    public MMApiWSResponse doRequest(MMApiWSRequest req, String udid, WSRequestNotifyType wsRequestNotifyType) {
        
        // Allows the calling app to customize the HttpClient, see IWsENV.
        mIWebServiceENV.getServices().doAnyHttpClientConfig(mHttpClient);
        
        // Holds the failure to attach to the response; a later assignment, such as one from
        // consumeContent, replaces an earlier one.
        Exception e = null;

        MMApiWSResponse resp = null;
        HttpEntity httpEntity = null;
        HttpRequestBase httpReq = null;

        // Counters for the statistics provider. reqCount counts executes, which is 1, or 2 after a
        // 405. errCount counts a 405 plus any final status of 400 or more. req_data and resp_data
        // are approximate byte totals. Example: a 405 followed by a 500 gives reqCount 2 and
        // errCount 2.
        int reqCount = 0;
        int errCount = 0;
        int req_data = 0;
        int resp_data = 0;

        try {
            boolean secure = req.isSecure();
            // The secure flag picks which base URL from constructMasterUrl the full request URL is
            // built on.
            String url = req.getUrl(secure ? mMasterServerUrlSSL : mMasterServerUrlClear, req.getAppId(), udid, null);
            req_data += url.length();  // aprox size for URL
            MMApiWSRequest.HttpRequestType method = req.getHttpRequestType();
            // An explicit method wins. With NONE, a body implies POST and no body implies GET.
            // POST and PUT attach the entity only when hasData is true, and GET and DELETE never
            // carry one.
            if (method != MMApiWSRequest.HttpRequestType.NONE) {
                switch (method) {
                case POST:
                    HttpPost postReq = new HttpPost(url);
                    if (req.hasData()) {
                        postReq.setEntity(req.getEntity());
                        req_data += req.getBodySize();
                    }
                    httpReq = postReq;
                    break;
                case PUT:
                    HttpPut putReq = new HttpPut(url);
                    if (req.hasData()) {
                        putReq.setEntity(req.getEntity());
                        req_data += req.getBodySize();
                    }
                    httpReq = putReq;
                    break;
                case GET:
                    HttpGet getReq = new HttpGet(url);
                    httpReq = getReq;
                    break;
                case DELETE:
                    HttpDelete deleteReq = new HttpDelete(url);
                    httpReq = deleteReq;
                    break;
                // Any other enum value is logged as invalid and sent as GET.
                default:
                    mLog.e(TAG, "doRequest(): invalid http method specified: " + method);
                    mLog.d(TAG, "doRequest(): using HTTP GET as the default method type ");
                    httpReq = new HttpGet(url);
                    break;
                }
            } else if (req.hasData()) {
                HttpPost postReq = new HttpPost(url);
                postReq.setEntity(req.getEntity());
                req_data += req.getBodySize();
                httpReq = postReq;
            } else {
                httpReq = new HttpGet(url);
            }

            // Every request asks the server to close the connection after replying, and the
            // header's string length is counted in req_data.
            BasicHeader keepAlive = new BasicHeader("Connection", "close");
            
            httpReq.addHeader(keepAlive);
            req_data += getHeaderSize(keepAlive);
            List<Header> headers = req.getHeaders();
            mLog.v(TAG, "doRequest(): Headers " + headers.size());
            for (Header header : headers) {
                mLog.v(TAG, "doRequest(): Header: " + header.getName() + ":" + header.getValue());
                httpReq.addHeader(header);
                req_data += getHeaderSize(header);
            }

            // The signature covers the final method and URL, so it is computed only after the
            // request object exists; the app id and app secret serve as consumer key and secret.
            if (req.useOAuth()) {
                OAuthMessage oauthRequest = computeOAuthRequest(httpReq.getMethod(), url, req
                        .getAppId(), req.getAppSecret(), req.getToken(), req.getTokenProvider());
                Header auth = new BasicHeader("Authorization", oauthRequest
                        .getAuthorizationHeader(""));
                httpReq.addHeader(auth);
                req_data += getHeaderSize(auth);
            }

            mLog.i(TAG, "doRequest(): url: " + httpReq.getURI() + getLoggableDetails(req));
            Long beforeRequestTime = System.currentTimeMillis();

            mLog.v("CCE:TimeMarkers", "About to execute HTTP request");
            reqCount++;
            HttpResponse httpResp = mHttpClient.execute(httpReq);
            mLog.v("CCE:TimeMarkers", "HTTP connection is open");
            int statusCode = httpResp.getStatusLine().getStatusCode();
            // A 405 triggers exactly one resend. The first reply body is drained and counted, then
            // the request is rebuilt as a POST carrying X-HTTP-Method-Override: PUT, followed by
            // the request's own headers. A second 405 is not resent and counts as an error in the
            // check below.
            if (statusCode == 405) {  // retry the request as a POST overriding the method to PUT
                errCount++;
                httpEntity = httpResp.getEntity();
                if (httpEntity != null) {
                    byte[] data = EntityUtils.toByteArray(httpEntity);
                    resp_data += data.length;
                }
                mLog.i(TAG, "doRequest(): got http error code 405"+" - retrying this request as a POST");
                // Example: ".../items?id=1" becomes ".../items?id=1&xhttpmethod=PUT"; the extended
                // URL's length is added to req_data on top of the original URL's length.
                url = url + "&xhttpmethod=PUT";
                req_data += url.length();
                HttpPost postReq = new HttpPost(url);
                if (req.hasData()) {
                    postReq.setEntity(req.getEntity());
                    req_data += req.getBodySize();
                }
                httpReq = postReq;

                keepAlive = new BasicHeader("Connection", "close");
                
                postReq.addHeader(keepAlive);
                req_data += getHeaderSize(keepAlive);

                BasicHeader xhttpmethod = new BasicHeader("X-HTTP-Method-Override", "PUT");
                postReq.addHeader(xhttpmethod);
                req_data += getHeaderSize(xhttpmethod);

                for (Header header : headers) {
                    postReq.addHeader(header);
                    req_data += getHeaderSize(header);
                }

                // Both the method and the URL changed, so the signature is computed again over
                // "POST" and the extended URL.
                if (req.useOAuth()) {
                    OAuthMessage oauthRequest = computeOAuthRequest("POST",
                            url, req.getAppId(), req.getAppSecret(),
                            req.getToken(), req.getTokenProvider());
                    Header auth = new BasicHeader("Authorization",
                            oauthRequest.getAuthorizationHeader(""));
                    postReq.addHeader(auth);
                    req_data += getHeaderSize(auth);
                }

                mLog.i(TAG, "doRequest(): url: " + httpReq.getURI() + getLoggableDetails(req));

                beforeRequestTime = System.currentTimeMillis();
                reqCount++;
                httpResp = mHttpClient.execute(postReq);
                statusCode = httpResp.getStatusLine().getStatusCode();
            }

            if (statusCode >= 400) {
                errCount++;
            }

            httpEntity = httpResp.getEntity();

            byte[] data = null;
            String chunkSeparator = req.getChunkSeparator();
            
            // Only 200 and 400 bodies are read as payload. Other statuses that have a body go to
            // the else branch, where the body is logged as an error but is still passed to
            // createResponse.
            if ( ( httpEntity != null ) && (( statusCode == 200 ) || ( statusCode == 400 ) ) ) {
                InputStream inputStream = httpEntity.getContent();
                
                ByteArrayBuffer buffer = new ByteArrayBuffer(mChunkSize);
                int chunkCount = 0;
                
                byte[] array = new byte[mChunkSize];
                int bytesRead = 0;
                // Reads until end of stream in mChunkSize pieces. When the request has a chunk
                // separator (only its nullness is checked; splitting is on '\n'), each complete
                // line is sent at once through notifyOfResponse as its own response. The
                // unfinished tail carries over to the next read. Example: reading "ab\ncd" emits
                // "ab" and keeps "cd"; if the stream then ends, "cd" becomes the final data.
                // Without a separator, the whole body accumulates.
                do {
                    if ((bytesRead = inputStream.read(array)) != -1 ) {
                        if( chunkSeparator != null ) {
                            mLog.d("CCE:TimeMarkers", "Read " + bytesRead + " bytes");
                            int start = 0;
                            for (int i = 0; i < bytesRead; i++) {
                                if (array[i] == '\n') {   // each line is delivered as its own response
                                    buffer.append(array, start, i - start);
                                    // The +1 counts the newline byte, which is left out of the
                                    // chunk itself.
                                    resp_data += buffer.length() + 1;
                                    mLog.d("CCE:TimeMarkers", "Packing chunk #: " + chunkCount);
                                    MMApiWSResponse wsResponse = req.createResponse(statusCode, buffer.toByteArray());
                                    wsResponse.setMessageFormat(req.getMessageFormat());
                                    wsRequestNotifyType.notifyOfResponse(wsResponse);
                                    mLog.d("CCE:TimeMarkers", "Chunk #: " + chunkCount++ + " sent");
                                    // A fresh buffer per line keeps bytes from earlier chunks out
                                    // of the next one.
                                    buffer = new ByteArrayBuffer(mChunkSize);
                                    start = i+1;
                                }
                            }
                            buffer.append(array, start, bytesRead - start);                            
                        } else {
                            buffer.append(array, 0, bytesRead);
                        }
                    }
                } while (bytesRead != -1); // until we reach the end of the inputstream

                data = buffer.toByteArray();

                resp_data += data.length;
                // An empty body yields null data rather than a zero-length array; in line mode
                // this happens when the body ends with a newline.
                if (data.length == 0) data = null;
            } else if (httpEntity != null) {
                mLog.i(TAG, "doRequest(): error in response: " + statusCode);
                //Push the error to the log.
                data = EntityUtils.toByteArray(httpEntity);
                resp_data += data.length;
                if (data.length == 0) data = null;
                mLog.i(TAG, "doRequest(): error in response: " + (data != null ? new String(data) : ""));
            }
            resp = req.createResponse(statusCode, data);
            resp.setMessageFormat(req.getMessageFormat());
        } catch (RuntimeException re) {
            e = re;
            if (httpReq != null) {
                httpReq.abort();
            }
        } catch (ChunkedInputStream.BadSignatureException mise) {
            e = new BlurBadSignatureException(mise.toString());
        } catch (ItemListInputStream.IllegalLengthException mile) {
            e = new BlurIllegalLengthException(mile.toString());
        } catch (OAuthProblemException gpe) {
            e = new BlurOAuthException(gpe.getMessage(), gpe.getCause());
        } catch (Exception ex) {
            e = ex;
        } finally {
            // Consuming the entity releases the connection back to the manager; a failure here
            // replaces any earlier exception in e.
            if (httpEntity != null) {
                try {
                    httpEntity.consumeContent();
                } catch (Exception ena) {
                    e = ena;
                }
            }
            // Guarantees a non-null response: after a failure it has status 0 and no data, and it
            // carries the exception set below.
            if (resp == null) {
                resp = req.createResponse(0, null);
            }
            resp.setReqKey(req.getReqKey());
            mLog.d(TAG, "doRequest(): " + req.getRootUrl() + " resp length: " + resp_data);
        }

        if (e != null) {
            mLog.e(TAG, "doRequest(): got exception: " + e);
            resp.setException(e);
        }
        
        // Stats are credited to the request's app id, or to the configured CCE app id when the
        // request has none; when both are empty, no counters are sent.
        String commonAppId = req.getAppId();
        if (TextUtils.isEmpty(commonAppId)) {
            commonAppId = mConfig.getCCEAppId();
        } else {
            commonAppId = req.getAppId();
        }
        
        // populate and send the stats counters
        if (!TextUtils.isEmpty(commonAppId)) {
            // Counters go to the provider's "update" method with the app id as its argument.
            Bundle counters = new Bundle();
            counters.putLong("out", reqCount);
            counters.putLong("out_bytes", req_data);
            counters.putLong("err", errCount);
            counters.putLong("in_bytes", resp_data);

            // A reporting failure never changes the returned response, and it is logged only when
            // verbose logging is enabled for TAG.
            try {
                mContext.getContentResolver().call(STATS_URL, "update", commonAppId, counters);
            } catch (Exception ex) {
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    mLog.w(TAG, "failed to update stat counter for ws request: " + ex);
                }
            }
        } 

        return resp;
    }

    /**
     * compute the header size as the length of the header's string form
     *
     * @param rawHeader - the header to be measured
     *
     * @return the size of the header, or 0 if there is none
     */
    private int getHeaderSize(Header rawHeader) {
        String header = null;
        
        // Example: a header whose string form is "Connection: close" counts 17, and a null header
        // counts 0.
        if (rawHeader != null) { 
            header = rawHeader.toString();
        }

        return (header != null) ? header.length() : 0;
    }

    /**
     * Builds a signed OAuth message for one call. The consumer key and secret come from the app,
     * and the access token is used as given with no token secret. addRequiredParameters adds the
     * remaining OAuth parameters and the signature.
     */
    private OAuthMessage computeOAuthRequest(String method, String url, String consumerKey,
            String consumerSecret, String oauthToken, MotoAccount.Provider tokenType) 
            throws IOException, OAuthException, URISyntaxException {

        OAuthConsumer oconsumer = new OAuthConsumer(null, consumerKey, consumerSecret, null);
        OAuthAccessor oauthAccessor = new OAuthAccessor(oconsumer);

        // set the access token to the one given; no request token or secret
        oauthAccessor.accessToken = oauthToken;
        oauthAccessor.requestToken = null;
        oauthAccessor.tokenSecret = null;
        OAuthMessage oauthRequest = new OAuthMessage(method, url, null); // creates the standard OAuth request
        // The timestamp is in seconds, shifted by mTimeSkew to correct the device clock. Example:
        // at 5000 ms with a skew of 2, the value is "7".
        oauthRequest.addParameter("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000 + mTimeSkew));
        // The provider parameter is added only when a token provider is given, so it is signed
        // along with the rest.
        if (tokenType != null) {
            oauthRequest.addParameter("oauth_provider", tokenType.toString());
        }
        
        oauthRequest.addRequiredParameters(oauthAccessor);

        return oauthRequest;
    }
    
    private void constructMasterUrl() {
        
        // build the SSL and clear URLs from the configured base URL
        String mmiUrl = mConfig.getMmiApiBaseUrl();
        
        if (mmiUrl.contains(":")) {
            mLog.d(TAG, "constructMasterUrl(): MMI URL already contains port, not adding default ssl/clear ports to url: " + mmiUrl);
            mMasterServerUrlSSL = "https://" + mmiUrl;
            mMasterServerUrlClear = "http://" + mmiUrl;
        } else {
            mMasterServerUrlSSL = "https://" + mmiUrl + ":443";
            mMasterServerUrlClear = "http://" + mmiUrl;
        }
    }

    /**
     * Builds a short summary of the OAuth setup for the request log without printing secrets. "a+"
     * means both the app id and secret are set. A letter then gives the token type, with n for
     * none, followed by + when a token is present. Example: a USER token with full app credentials
     * gives " (oauth:a+u+)", and a request without OAuth gives "".
     */
    private static String getLoggableDetails(MMApiWSRequest req) {
        StringBuilder builder = new StringBuilder();
        if (req.useOAuth()) {
            builder.append(" (oauth:");
            builder.append("a"); // a for appid
            builder.append( ( ( !TextUtils.isEmpty(req.getAppId()) && !TextUtils.isEmpty(req.getAppSecret()) ) ? "+" : "-" ));
            // The token-type letter and token flag are added only when a token or a token type
            // exists; otherwise the text is just " (oauth:a+)" or " (oauth:a-)".
            if (!TextUtils.isEmpty(req.getToken()) || req.getTokenType() != null) {
                
                MMApiWSRequest.TokenType tokenType = req.getTokenType();
                if ( tokenType != null ) {
                    switch( tokenType ) {
                        case USER:
                            builder.append("u");
                            break;
                        case DEVICE:
                            builder.append("d");
                            break;
                        case SIGNATURE:
                            builder.append("s");
                            break;
                        default:
                            builder.append("n");
                            break;
                    }
                } else {
                    builder.append("n");
                }
                
                builder
                        .append( (TextUtils.isEmpty(req.getToken())) ? "-" : "+");
            }
            builder.append(")");
        }
        return (builder.length() > 0) ? builder.toString() : "";
    }

}
