/*
 * Fetches a nonce from the server, signs the device serial number with it using the device
 * certificate, and passes the nonce and signature to MMApiProvisionService.testprov. getNonce must
 * run first: it stores the context, platform and web service and creates the static platform
 * wrapper that Request.getUrl and handleResponse read for the serial number. The request goes out
 * through BlurServiceMother's web service, which later hands the parsed Response to handleResponse
 * on the singleton.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.Context;
import android.net.Uri;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.platform.AndroidPlatformImpl;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;

import org.json.JSONException;
import org.json.JSONObject;

public class Nonce implements MMApiWebService.WSRequestCallback
{
    private static Nonce objectNonce = null;
    private static String MY_URL = "/v1/gdi/nonce.json";

    private static Context mContext = null;
    private IPlatform mEnv;
    private MMApiWebService mMMApiWS;
    /**
     * Static so that the static nested Request can read the serial number through it. getNonce
     * rebuilds it from the given context on every call.
     */
    private static IPlatform mIPlatform;

    public static synchronized Nonce getInstance()
    {
        if(objectNonce == null)
        {
            objectNonce = new Nonce();
        }
        return objectNonce;
    }

    public void getNonce(Context context, IPlatform p, MMApiWebService webService)
    {
        Log.i("Nonce", "getNonce");
        mContext = context;
        mEnv = p;
        mMMApiWS = webService;
        mIPlatform = new AndroidPlatformImpl(mContext, "blur_services_config");
        // App ID and secret are empty strings here, but the URL still gets "?appid=" with whatever
        // ID the web service passes to getUrl.
        Request req = new Nonce.Request("" , "" );
        executeRequest(req);
    }

    private void executeRequest(MMApiWSRequest req)
    {
        Log.i("Nonce", "execute Request");
        // Sends through the web service held by BlurServiceMother rather than the one passed to
        // getNonce, which is kept only for reaching MMApiProvisionService.
        BlurServiceMother.getInstance().getMMApiWebService().initiateWebRequest(req, this);
    }

    public static String getRequestRootUrl() {
        return MY_URL;
    }

    public static class Request extends MMApiWSRequest {

        public Request(String appId, String appSecret) {
            mMaxRetries = -1;
            mHttpRequestType = MMApiWSRequest.HttpRequestType.GET;
            mUseOAuth = true;
            mAppId = appId;
            mAppSecret = appSecret;
            mRequireProvisionedDevice = false;
            Log.i("Nonce", "Nonce Request");
        }

        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        /**
         * Builds base + "/v1/gdi/nonce.json/" + encoded serial + "?appid=" + encoded appId, so a
         * serial "AB 12" appears as "AB%2012". It needs mIPlatform set by getNonce.
         */
        @Override
        public String getUrl(String serverUrlBase, String appId, String deviceId, String loadBalancerValue) {
            StringBuilder url = new StringBuilder(serverUrlBase);
            url.append(getRootUrl());
            StringBuilder tmp;
            tmp = new StringBuilder("/");

            tmp.append(Uri.encode(mIPlatform.getDeviceInfo().getSerialNumber()));
            url.append(tmp);
            url.append("?appid=").append(Uri.encode(appId));
            Log.d(" Nonce "," getUrl method url "+ url.toString());
            return url.toString();
        }

        @Override
        public MMApiWSRequest.HttpRequestType getHttpRequestType() {
            return mHttpRequestType;
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            return new Response(statusCode, data);
        }

        @Override
        public String id() {
            return "nonce.json";
        }

        @Override
        public boolean isSecure() {
            return true;
        }

    }

    public static class Response extends MMApiWSResponse {

        /**
         * Stays empty unless the body parses as JSON and has a "nonce" string.
         */
        private String nonce = "";

        public Response(int statusCode, byte[] data) {
            super(statusCode, data);
            Log.i("Nonce", "Nonce Response");
            // On an HTTP error it returns before mIsOk is set. Null data still gives an OK response
            // with an empty nonce; a body that is not JSON or lacks "nonce" clears mIsOk.
            if (this.getError() != ErrorTranslator.ErrorCodes.None) {
                return;
            }
            mIsOk = true;
            if(data == null) {
                return;
            }

            String respData = new String(data);
            Log.d("Nonce","processing response data: " + respData);
            try
            {
                JSONObject rdata = new JSONObject(respData);
                nonce = rdata.getString("nonce");
            }
            catch (JSONException ex) {
                Log.e("Nonce", "JSON Exception occured during reading a response");
                mIsOk = false;
            }
        }

        @Override
        public String getAction() {
            return "";
        }

        public String getNonce() { return nonce; }
    }


    @Override
    public boolean handleResponse(MMApiWSResponse response) {
        boolean result = false;
        Log.i("Nonce","Handle Response");
        // The outstanding-request flag is cleared before any check, so failure paths reset it too.
        MMApiProvisionService.getInstance(getInstance().mEnv, getInstance().mMMApiWS).setOutstandingReq(false);
        // The cast relies on the response having come from Request.createResponse.
        Response resp = (Response) response;

        if( !resp.isOk() ) {
            Log.e("Nonce","Response not OK. Bailing out..");
            return result;
        }

        // A certificate error is logged and the method returns false.
        try
        {
            GDCertificate gdcCert = new GDCertificate( mContext );
            gdcCert.getCertificate();
            String sn = mIPlatform.getDeviceInfo().getSerialNumber();
            // Signs the serial number together with the nonce. An empty nonce from a null body is
            // still signed.
            String signature = gdcCert.sign(sn,resp.getNonce());
            MMApiProvisionService.getInstance(mEnv, mMMApiWS).testprov(resp.getNonce(), signature);

        }
        catch (GDCertificate.GDCException ex)
        {
            Log.e("Nonce","GDCException occured during reading a certificate ");
            return result;
        }
        // Reached only after testprov has been handed the nonce and the signature.
        result = true;
        return result;
    }
}
