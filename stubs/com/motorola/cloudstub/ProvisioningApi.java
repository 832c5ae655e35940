/*
 * Stand-in for the cloud's device service and legal-text service, as the cloud-services core
 * (blur.service.blur) calls them:
 * - POST /v1/gdi/user/devices.json?appid=&userid= registers a device of a verified Moto ID user (the
 *   phone, or a watch by its serial) and opens a device session; PUT /v1/gdi/user/devices.json/<id>
 *   logs the device in again with a fresh session. The body is JSON (deviceInfo, serialNumber,
 *   settingFilters); the reply carries error "OK", deviceId, sessionToken and sessionExpiration
 *   (seconds). The OAuth consumer key must be a known app, and the OAuth token must be the body's
 *   HMAC-SHA1 under that app's secret, as the client signs these requests. The services that take
 *   a device session (check-in, wellness, notification list) answer 403 INVALID_SESSION to a token
 *   that is not a device's open session (sessionDevice).
 * - POST /v1/dp/legaltext.pb takes a protobuf TextRequest and answers a TextResponse with the
 *   text of the asked type.
 * Errors are answered as the cloud does: 403 with {"error": name, "error_text": text}. Tests can
 * make the next requests fail (failNext), e.g. 500, or RATE_LIMITED with "[delay=N]".
 */
package com.motorola.cloudstub;

import com.google.protobuf.CodedOutputStream;
import com.motorola.blur.service.cloudsvc.protocol.CloudsvcProtocol;
import com.motorola.blur.service.legal.protocol.LegalProtocol;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ProvisioningApi {
    /** The apps the cloud knows: app id -> app secret (the program's configured pair). */
    private static final Map<String, String> APPS = new HashMap<>();
    static {
        APPS.put("YOUR_APP_ID", "YOUR_APP_SECRET");
    }

    /** Length of a device session, in seconds. */
    static final long SESSION_SECONDS = 86400;

    /** A registered device. */
    public static final class Device {
        public final String deviceId;
        public final String userId;
        public final String serialNumber;
        public final String hwType;
        public String sessionToken;
        /** When sessionToken expires, in milliseconds. */
        public long sessionEnd;
        public JSONObject deviceInfo;
        public int logins;

        Device(String deviceId, String userId, String serialNumber, String hwType) {
            this.deviceId = deviceId;
            this.userId = userId;
            this.serialNumber = serialNumber;
            this.hwType = hwType;
        }

        /** A fresh session of SESSION_SECONDS, in place of the one before. */
        void openSession() {
            sessionToken = UUID.randomUUID().toString();
            sessionEnd = System.currentTimeMillis() + SESSION_SECONDS * 1000;
        }
    }

    private static final Map<String, Device> sDevices = new HashMap<>();
    private static final PlannedFailures sFailures = new PlannedFailures();
    private static final Map<String, String> LEGAL_TEXTS = new HashMap<>();
    static {
        LEGAL_TEXTS.put("EULA", "End user licence agreement: use of the software is licensed, not sold.");
        LEGAL_TEXTS.put("ToS", "Terms of service: the service is provided as is.");
        LEGAL_TEXTS.put("Privacy", "Privacy policy: device data is used to provide the service.");
    }

    private ProvisioningApi() {
    }

    static void install(CloudServer server) {
        server.handle("/v1/gdi/user/devices.json", ProvisioningApi::devices);
        server.handle("/v1/dp/legaltext.pb", ProvisioningApi::legalText);
    }

    /** Forgets the devices and the failures still to answer. */
    public static synchronized void reset() {
        sDevices.clear();
        sFailures.clear();
    }

    /** Answers the next request of this service with status and, if given, the error body. */
    public static synchronized void failNext(int status, String error, String errorText) {
        sFailures.add(status, error, errorText);
    }

    /** The device registered under this id, or null. */
    public static synchronized Device device(String deviceId) {
        return sDevices.get(deviceId);
    }

    /** The device registered with this serial number, or null. */
    public static synchronized Device deviceBySerial(String serialNumber) {
        for (Device device : sDevices.values()) {
            if (device.serialNumber.equals(serialNumber)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Registers a device of the user and opens its session, as the device service's POST does:
     * for a phone that a test finds registered.
     */
    public static synchronized Device register(String userId, String serialNumber, String hwType) {
        Device device = new Device(UUID.randomUUID().toString(), userId, serialNumber, hwType);
        sDevices.put(device.deviceId, device);
        device.openSession();
        return device;
    }

    /** The device whose open session the request's OAuth token is, or null (unknown or expired). */
    static synchronized Device sessionDevice(HttpExchange exchange) {
        String token = oauth(exchange, "oauth_token");
        for (Device device : sDevices.values()) {
            if (device.sessionToken != null && device.sessionToken.equals(token)
                    && System.currentTimeMillis() < device.sessionEnd) {
                return device;
            }
        }
        return null;
    }

    /** Answers 403 INVALID_SESSION and returns true unless the request has a device's open session. */
    static boolean refusedSession(HttpExchange exchange) throws IOException {
        if (sessionDevice(exchange) != null) {
            return false;
        }
        reply(exchange, 403, "INVALID_SESSION", "unknown or expired device session");
        return true;
    }

    private static void devices(HttpExchange exchange) throws IOException {
        byte[] body = CloudServer.body(exchange);
        synchronized (ProvisioningApi.class) {
            if (sFailures.answer(exchange) || !signedByApp(exchange, body)) {
                return;
            }
            try {
                Map<String, String> query = AccountsApi.query(exchange);
                String userId = query.get("userid");
                if (userId == null || !AccountsApi.isVerified(userId)) {
                    error(exchange, "ACCESS_DENIED", "unknown or unverified user");
                    return;
                }
                JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
                String path = exchange.getRequestURI().getPath();
                String rest = path.substring(exchange.getHttpContext().getPath().length());
                Device device;
                if ("POST".equals(exchange.getRequestMethod()) && rest.isEmpty()) {
                    String serial = req.optString("serialNumber", "");
                    if (serial.isEmpty()) {
                        error(exchange, "MISSING_PARAMETER", "serialNumber");
                        return;
                    }
                    device = deviceBySerial(serial);
                    if (device != null && !device.userId.equals(userId)) {
                        sDevices.remove(device.deviceId);
                        device = null;
                    }
                    if (device == null) {
                        String hwType = req.getJSONObject("settingFilters").optString("hwType");
                        device = new Device(UUID.randomUUID().toString(), userId, serial, hwType);
                        sDevices.put(device.deviceId, device);
                    }
                } else if ("PUT".equals(exchange.getRequestMethod()) && rest.length() > 1) {
                    device = sDevices.get(AccountsApi.decode(rest.substring(1)));
                    if (device == null || !device.userId.equals(userId)) {
                        error(exchange, "NO_MATCHING_DEVICE", "");
                        return;
                    }
                    device.logins++;
                } else {
                    error(exchange, "UNSUPPORTED_HTTP_METHOD", "");
                    return;
                }
                device.deviceInfo = req.optJSONObject("deviceInfo");
                device.openSession();
                JSONObject reply = new JSONObject().put("error", "OK")
                        .put("deviceId", device.deviceId)
                        .put("sessionToken", device.sessionToken)
                        .put("sessionExpiration", String.valueOf(SESSION_SECONDS));
                CloudServer.reply(exchange, 200, "application/json",
                        reply.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                error(exchange, "PAYLOAD_PARSING_ERROR", e.getMessage());
            }
        }
    }

    private static void legalText(HttpExchange exchange) throws IOException {
        byte[] body = CloudServer.body(exchange);
        synchronized (ProvisioningApi.class) {
            if (sFailures.answer(exchange)) {
                return;
            }
            if (!APPS.containsKey(oauth(exchange, "oauth_consumer_key"))) {
                error(exchange, "OAUTH_INVALID_CONSUMER_KEY", "");
                return;
            }
        }
        LegalProtocol.TextResponse.Builder reply = LegalProtocol.TextResponse.newBuilder();
        try {
            LegalProtocol.TextRequest req = LegalProtocol.TextRequest.newBuilder().mergeFrom(body).buildPartial();
            String text = req.hasType() ? LEGAL_TEXTS.get(req.getType().name()) : null;
            if (!req.hasType() || !req.hasDeviceInfo()) {
                reply.setError(LegalProtocol.TextResponse.Error.BAD_PARAM);
            } else if (text == null) {
                reply.setError(LegalProtocol.TextResponse.Error.NOT_FOUND);
            } else {
                reply.setText(text);
            }
        } catch (IOException e) {
            reply.setError(LegalProtocol.TextResponse.Error.BAD_PARAM);
        }
        CloudServer.reply(exchange, 200, "application/octet-stream", reply.build().toByteArray());
    }

    /**
     * The request's consumer key must be a known app and its token the HMAC-SHA1 of the body
     * under the app's secret, Base64 (the client's payload signature).
     */
    private static boolean signedByApp(HttpExchange exchange, byte[] body) throws IOException {
        String secret = APPS.get(oauth(exchange, "oauth_consumer_key"));
        if (secret == null) {
            error(exchange, "OAUTH_INVALID_CONSUMER_KEY", "");
            return false;
        }
        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            expected = Base64.getEncoder().encodeToString(mac.doFinal(body));
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (!expected.equals(oauth(exchange, "oauth_token"))) {
            error(exchange, "OAUTH_TOKEN_NOT_AUTHORIZED", "payload signature does not match");
            return false;
        }
        return true;
    }

    private static void error(HttpExchange exchange, String error, String errorText) throws IOException {
        reply(exchange, 403, error, errorText);
    }

    /**
     * An error body in the request's format: a protobuf ErrorResponse (error = 1, error_text = 2)
     * for the .pb paths (legaltext.pb, checkin.pb/<deviceId>), JSON otherwise.
     */
    static void reply(HttpExchange exchange, int status, String error, String errorText)
            throws IOException {
        if (exchange.getRequestURI().getPath().contains(".pb")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CodedOutputStream coded = CodedOutputStream.newInstance(out);
            coded.writeEnum(1, CloudsvcProtocol.Error.valueOf(error).getNumber());
            coded.writeString(2, errorText);
            coded.flush();
            CloudServer.reply(exchange, status, "application/octet-stream", out.toByteArray());
            return;
        }
        try {
            CloudServer.reply(exchange, status, "application/json", new JSONObject().put("error", error)
                    .put("error_text", errorText).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A parameter of the request's OAuth Authorization header, or null. */
    private static String oauth(HttpExchange exchange, String name) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            return null;
        }
        for (String part : auth.replaceFirst("^OAuth\\s*", "").split(",")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) {
                return AccountsApi.decode(p.substring(name.length() + 1).replace("\"", ""));
            }
        }
        return null;
    }
}
