/*
 * Builds and parses the protocol-buffer exchange that fetches a legal text of a given type from a
 * web service. Request gathers telephony identifiers, a version string, the language, a barcode
 * and capability flags into a TextRequest. It serializes that into mData and sets the HTTP and
 * format fields that the MMApiWSRequest base reads. The base obtains a Response through
 * createResponse, passing the status code and body. Response then decodes the body into either the
 * text or an ErrorTranslator error code.
 */
package com.motorola.blur.service.blur.legaltext;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.legal.protocol.LegalProtocol;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol;

public class GetLegalTextMMApiWS {

    public static class Request extends MMApiWSRequest {

        public Request(Context context, LegalProtocol.TextRequest.Type type) {
            LegalProtocol.TextRequest.Builder req = LegalProtocol.TextRequest.newBuilder();
            req.setType(type);

            // Fixed fallback strings are used for any telephony value that comes back null, so the
            // protobuf setters never receive null. If the TelephonyManager itself is missing, all
            // three fallbacks are sent.
            String localPhoneNumber = "NO_PHONE_NUMBER";
            String localIMSI = "NO_IMSI";
            String serialNumber = "NO_SERIAL_NUMBER";

            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telManager != null) {
                String phoneNumberTmp = telManager.getLine1Number();
                if (phoneNumberTmp != null) {
                    localPhoneNumber = phoneNumberTmp;
                }

                String IMSItmp = telManager.getSubscriberId();
                if (IMSItmp != null) {
                    localIMSI = IMSItmp;
                }

                // The serial number field is filled from getDeviceId.
                String serialNumberTmp = telManager.getDeviceId();
                if (serialNumberTmp != null) {
                    serialNumber = serialNumberTmp;
                }
            } else {
                Log.e("GetLegalTextMMApiWS.Request", "YOU'RE PROBABLY IN BIG TROUBLE BECAUSE YOU DON'T HAVE A TELEPHONY MANAGER!");
            }

            // get the device information
            ProvisioningProtocol.ClientDeviceInfo.Builder deviceInfo = ProvisioningProtocol.ClientDeviceInfo.newBuilder();
            String version = BSUtils.getBlurVersion();

            // fall back to a default version when none is available
            if (version == null || version.equals("")) {
                // The choice between the two fallback version strings depends only on whether the
                // IMSI equals this exact value. The "NO_IMSI" fallback therefore selects the
                // second string.
                if (localIMSI.equals("310260000000000")) {
                    version = "Blur_Version.0.0.1.MB200.Blurdev.en.US";
                } else {
                    version = "Blur_Version.1.0.8.MB200.T-Mobile.en.US";
                }
            }

            deviceInfo.setBlurVersion(version);
            deviceInfo.setSerialNumber(serialNumber);

            deviceInfo.setLanguage(BSUtils.composeLangString());
            deviceInfo.setBarCode(BSUtils.readBarcode());

            // set the device capability flags
            deviceInfo.setFlags(getAccountFlags());

            // get the sim info
            ProvisioningProtocol.ClientSimInfo.Builder simInfo = ProvisioningProtocol.ClientSimInfo.newBuilder();
            simInfo.setPhone(localPhoneNumber);
            simInfo.setIMSI(localIMSI);

            deviceInfo.setSimInfo(simInfo);

            req.setDeviceInfo(deviceInfo);

            // Serialization happens here, after every field is set. Changes made to the builders
            // after this line would not reach the request body.
            mData = req.build().toByteArray();

            // set other params
            mRequireProvisionedDevice = false;
            // The base request reads these fields: the body is sent by POST as raw protobuf, and
            // mRequireProvisionedDevice being false lets the call go out without a provisioned
            // device.
            mHttpRequestType = MMApiWSRequest.HttpRequestType.POST;
            mMessageFormat = MMApiWSRequest.MessageFormat.GPB;
        }

        @Override
        protected String getRootUrl() {
            // This path is relative to the service root, and id() below uses the same file name.
            return "/v1/dp/legaltext.pb";
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            // The web service builds the typed Response here. This is why a callback can cast the
            // MMApiWSResponse it receives to GetLegalTextMMApiWS.Response.
            return new Response(statusCode, data);
        }

        @Override
        public String id() {
            return "legaltext.pb";
        }

        @Override
        public boolean isSecure() {
            return true;
        }

        /**
         * Combines the capability flag numbers with bitwise OR into the single int sent in
         * ClientDeviceInfo flags. The method is public static, so it can be called without a
         * request instance.
         */
        public static int getAccountFlags() {
            return ProvisioningProtocol.ClientDeviceInfo.FlagBit.MULTIPLE_HOME_SCREEN_CAPABILITY.getNumber() |
                    ProvisioningProtocol.ClientDeviceInfo.FlagBit.NO_GOOGLE_PROVIDER.getNumber() |
                    ProvisioningProtocol.ClientDeviceInfo.FlagBit.YAHOO_AUTH_CAPABILITY.getNumber() |
                    ProvisioningProtocol.ClientDeviceInfo.FlagBit.SNP_OAUTH_CAPABILITY.getNumber() |
                    ProvisioningProtocol.ClientDeviceInfo.FlagBit.EMAIL_VERIFICATION_CAPABILITY.getNumber() |
                    ProvisioningProtocol.ClientDeviceInfo.FlagBit.LOCK_DEVICE_CAPABILITY.getNumber() |
                    ProvisioningProtocol.ClientDeviceInfo.FlagBit.STATUS_APP_SYNC_SOURCE_CAPABILITY.getNumber() |
                    ProvisioningProtocol.ClientDeviceInfo.FlagBit.STABLE_4_5_FEATURES_SUPPORT.getNumber() |
                    ProvisioningProtocol.ClientDeviceInfo.FlagBit.HSS6_FEATURES_SUPPORT.getNumber() |
                    ProvisioningProtocol.ClientDeviceInfo.FlagBit.HSS7_FEATURES_SUPPORT.getNumber();
        }
    }

    public static class Response extends MMApiWSResponse {

        private String mText;

        @Override
        public String getAction() {
            // Logs an error and returns an empty string on every call.
            Log.e("GetLegalTextMMApiWS.Response", "getAction(): should never be called!!!");
            return "";
        }

        public Response(int statusCode, byte[] data) {
            super(statusCode, data);
            expand();
        }

        /**
         * Runs from the constructor, after the base class has stored the status and body. If the
         * base already reports an error, the body is not parsed and mText stays null.
         */
        protected void expand() {
            if (getError() != ErrorTranslator.ErrorCodes.None) {
                return;
            }

            if (mData != null) {
                try {
                    LegalProtocol.TextResponse resp = LegalProtocol.TextResponse.parseFrom(mData);

                    // An error inside the body overrides an HTTP-level None. NOT_FOUND,
                    // INTERNAL_SERVER_ERROR and BAD_PARAM map to their ErrorTranslator codes, and
                    // mErrorMsg always receives the error's name. No text is read in this branch.
                    if (resp.hasError()) {
                        LegalProtocol.TextResponse.Error err = resp.getError();
                        mErrorMsg = err.toString();

                        if (LegalProtocol.TextResponse.Error.NOT_FOUND == err) {
                            mError = ErrorTranslator.ErrorCodes.NotFoundError;
                        } else if (LegalProtocol.TextResponse.Error.INTERNAL_SERVER_ERROR == err) {
                            mError = ErrorTranslator.ErrorCodes.InternalServerError;
                        } else if (LegalProtocol.TextResponse.Error.BAD_PARAM == err) {
                            mError = ErrorTranslator.ErrorCodes.InvalidParamsError;
                        }
                    } else {
                        // A reply without a text field gives null here, which the receiver turns
                        // into an empty string.
                        mText = resp.hasText() ? resp.getText() : null;
                    }
                } catch (InvalidProtocolBufferException e) {
                    // When the body is not valid protobuf, the exception is kept and mError is
                    // reset from the base class's _getError.
                    mException = e;
                    mError = _getError();
                }
            }
        }

        public String getText() {
            return mText;
        }
    }
}
