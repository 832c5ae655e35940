/*
 * Serializes a batch of checkin events and stats into one protobuf byte array. It then sends the
 * array as a single asynchronous POST and reports the translated result to the caller's
 * IResultHandler. marshalRequestData must run before upload, since upload sends the stored
 * _payload. _handler marks an upload in flight: upload sets it under the object lock, and
 * handleResponse clears it before telling the handler. The nested Request and Response fix the
 * path, the GPB format and the secure flag of the exchange.
 */
package com.motorola.checkin.uploader;

import android.text.TextUtils;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.checkin.api.ICheckinMetaDataBuilder;
import com.motorola.checkin.collector.CheckinMetaDataBuilder;
import com.motorola.data.gcs.protobuf.CheckinProtocol;

import java.util.List;

/**
 * Uploads a checkin batch as a protobuf CheckinRequest (POST /v1/checkin/checkin.pb/{deviceId})
 * through the MMApi web service of BlurServiceMother. The device metadata and properties of the
 * check-in store go with every batch.
 */
final class BcsMMApiWSGpb implements IBcsNet, MMApiWebService.WSRequestCallback {

    private final IBcsPlatform _platform;
    private final IBcsPlatform.Logger _log;
    /**
     * The last marshalled request; null after an empty batch, which makes upload return
     * ERROR_FAIL.
     */
    private byte[] _payload;
    /**
     * Non-null only between a successful upload call and its response; read and written under the
     * object lock.
     */
    private IResultHandler _handler;

    public BcsMMApiWSGpb(IBcsPlatform platform) {
        _platform = platform;
        _log = platform.getLogger();
    }

    /** A device id from provisioning is the credential of the upload. */
    public boolean hasCreds() {
        // Only the presence of a device id in the configuration is checked.
        return !TextUtils.isEmpty(_platform.getConfig().getConfigValue(
                Configuration.MMAPI_DEVICE_ID.dbName()));
    }

    public boolean marshalRequestData(List<CheckinProtocol.Event> events,
            List<CheckinProtocol.Stat> stats, boolean fastTracked) {
        // An empty batch also clears any earlier payload, so an old request is never resent.
        if (events.isEmpty() && stats.isEmpty()) {
            _payload = null;
            return false;
        }
        CheckinProtocol.CheckinRequest.Builder req = CheckinProtocol.CheckinRequest.newBuilder();
        for (CheckinProtocol.Event e : events) {
            req.addEvent(e);
        }
        for (CheckinProtocol.Stat s : stats) {
            req.addStat(s);
        }
        // Metadata comes from a fresh CheckinMetaDataBuilder each time. Device properties come
        // from the platform, not from this class's getDeviceProperties.
        String metadata = getMetadataJSON();
        if (metadata != null) {
            req.setMetadata(metadata);
        }
        String devProps = _platform.getDeviceProperties();
        if (devProps != null) {
            req.setDeviceProperties(devProps);
        }
        req.setFastTracked(fastTracked);
        req.setDeviceType(_platform.getConfig().deviceType());
        _payload = req.build().toByteArray();
        return true;
    }

    public long getCheckinPayloadSize() {
        return _payload == null ? 0 : _payload.length;
    }

    /**
     * Checks run in order: an upload in flight gives ERROR_ALREADY, no payload gives ERROR_FAIL,
     * and no web service gives ERROR_NO_WS. The handler is stored only after all three pass, so a
     * failed call marks nothing in flight.
     */
    public synchronized CheckinUtils.Error upload(IResultHandler handler) {
        if (_handler != null) {
            return CheckinUtils.Error.ERROR_ALREADY;
        }
        if (_payload == null) {
            return CheckinUtils.Error.ERROR_FAIL;
        }
        MMApiWebService ws = null;
        try {
            // An IllegalStateException from getInstance and a null service both lead to
            // ERROR_NO_WS below.
            ws = BlurServiceMother.getInstance().getMMApiWebService();
        } catch (IllegalStateException e) {
            // BlurServiceMother is not running.
        }
        if (ws == null) {
            _log.e("CWCheckin", "BcsMMApiWSGpb.upload: MMApi web service not running");
            return CheckinUtils.Error.ERROR_NO_WS;
        }
        // Set before the request starts, so handleResponse always finds the handler to notify.
        _handler = handler;
        Request req = new Request(_payload,
                _platform.getConfig().getConfigValue(Configuration.MMAPI_APP_ID.dbName()));
        _log.d("CWCheckin", "BcsMMApiWSGpb.upload: sending " + _payload.length + " bytes");
        ws.initiateWebRequest(req, this);
        // ERROR_OK means only that the request was started; the outcome arrives later through
        // handleResponse.
        return CheckinUtils.Error.ERROR_OK;
    }

    public synchronized boolean inProgress() {
        return _handler != null;
    }

    public String getMetadataJSON() {
        return metaData().buildDeviceInfo();
    }

    public String getDeviceProperties() {
        return metaData().buildDeviceProperties();
    }

    /**
     * Maps the web service error onto CheckinUtils.Error: None to OK, RadioDownError to NET, the
     * three credential errors to CREDS, ServiceDownError to NO_WS, and anything else to FAIL.
     */
    public boolean handleResponse(MMApiWSResponse resp) {
        ErrorTranslator.ErrorCodes code = resp.getError();
        _log.i("CWCheckin", "BcsMMApiWSGpb.handleResponse: " + resp.getStatusCode() + " " + code);
        final CheckinUtils.Error error;
        if (code == ErrorTranslator.ErrorCodes.None) {
            error = CheckinUtils.Error.ERROR_OK;
        } else if (code == ErrorTranslator.ErrorCodes.RadioDownError) {
            error = CheckinUtils.Error.ERROR_NET;
        } else if (code == ErrorTranslator.ErrorCodes.InvalidCredsError
                || code == ErrorTranslator.ErrorCodes.UnauthorizedError
                || code == ErrorTranslator.ErrorCodes.NotAllowedError) {
            error = CheckinUtils.Error.ERROR_CREDS;
        } else if (code == ErrorTranslator.ErrorCodes.ServiceDownError) {
            error = CheckinUtils.Error.ERROR_NO_WS;
        } else {
            error = CheckinUtils.Error.ERROR_FAIL;
        }
        final IResultHandler handler;
        // The handler is taken and cleared under the lock but called outside it. That handler can
        // therefore start a new upload without getting ERROR_ALREADY.
        synchronized (this) {
            handler = _handler;
            _handler = null;
        }
        if (handler != null) {
            handler.status(error);
        }
        return true;
    }

    private ICheckinMetaDataBuilder metaData() {
        return new CheckinMetaDataBuilder(_platform.getAppContext());
    }

    private static final class Request extends MMApiWSRequest {

        /**
         * Each request carries the whole payload and the configured app id as a GPB POST.
         */
        Request(byte[] payload, String appId) {
            mData = payload;
            mAppId = appId;
            mHttpRequestType = MMApiWSRequest.HttpRequestType.POST;
            mMessageFormat = MMApiWSRequest.MessageFormat.GPB;
        }

        @Override
        protected String getRootUrl() {
            return "/v1/checkin/checkin.pb";
        }

        @Override
        public String id() {
            return "checkin.pb";
        }

        @Override
        public boolean isSecure() {
            return true;
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            // Each reply is wrapped in Response so that it is also read as GPB.
            return new Response(statusCode, data);
        }
    }

    private static final class Response extends MMApiWSResponse {

        Response(int statusCode, byte[] data) {
            super(statusCode, data);
            mMessageFormat = MMApiWSRequest.MessageFormat.GPB;
        }

        @Override
        public String getAction() {
            // Answered through the request callback, not a broadcast.
            return "";
        }
    }
}
