/*
 * Stand-in for the cloud's notification service, which the notification client calls through the
 * signed web-service proxy: POST /v2/gns/devices/messages.json/<senderDevice>?userid=&allowpartial= stores
 * a message for each target device of the signed-in user (ProvisioningApi), and POST
 * /v1/gns/list/messages.json/<deviceId> lists a device's messages of each app type after the anchor the
 * device gives, signed with a device session (ProvisioningApi.sessionDevice). Messages are kept in memory per device and app type, numbered in order. Tests can
 * make the next requests fail (failNext), e.g. 403 with the error name INTERNAL_ERROR.
 */
package com.motorola.cloudstub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NotificationApi {
    private static final String SEND = "/v2/gns/devices/messages.json";
    private static final String LIST = "/v1/gns/list/messages.json";
    private static final String PARTIAL =
            "NOTIFICATION_REQUEST_NOT_SUCCESSFUL_SEE_DEVICE_NOTIFICATION_STATUS_FOR_MORE_INFORMATION";

    /** Device id -> app type -> its messages, oldest first. */
    private static final Map<String, Map<String, List<JSONObject>>> sMessages = new HashMap<>();
    private static long sLastId;
    private static final PlannedFailures sFailures = new PlannedFailures();

    private NotificationApi() {
    }

    static void install(CloudServer server) {
        server.handle(SEND, exchange -> serve(exchange, NotificationApi::send));
        server.handle(LIST, exchange -> serve(exchange, NotificationApi::list));
    }

    /** The messages kept for deviceId, of every app type. */
    public static synchronized List<JSONObject> messagesFor(String deviceId) {
        List<JSONObject> all = new ArrayList<>();
        sMessages.getOrDefault(deviceId, new HashMap<>()).values().forEach(all::addAll);
        return all;
    }

    /** Answers the next request of this service with status and, if given, the error body. */
    public static synchronized void failNext(int status, String error, String errorText) {
        sFailures.add(status, error, errorText);
    }

    private interface Handler {
        JSONObject handle(HttpExchange exchange, String device, JSONObject body) throws JSONException;
    }

    private static void serve(HttpExchange exchange, Handler handler) throws IOException {
        String prefix = exchange.getHttpContext().getPath();
        String device = exchange.getRequestURI().getPath().substring(prefix.length()).replaceFirst("^/", "");
        JSONObject reply;
        int status = 200;
        try {
            if (sFailures.answer(exchange)) {
                return;
            }
            JSONObject body = new JSONObject(new String(CloudServer.body(exchange), StandardCharsets.UTF_8));
            synchronized (NotificationApi.class) {
                reply = handler.handle(exchange, device, body);
            }
            if (reply == null) {
                status = 403;
                reply = new JSONObject().put("error", "INVALID_SESSION");
            }
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
        }
        CloudServer.reply(exchange, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a message to devices of the signed-in user; null when the session is not the user's. */
    private static JSONObject send(HttpExchange exchange, String sender, JSONObject body) throws JSONException {
        String user = AccountsApi.userOf(exchange);
        String query = exchange.getRequestURI().getRawQuery();
        if (user == null || query == null || !query.contains("userid=" + user)) {
            return null;
        }
        boolean partial = query.contains("allowpartial=true");
        JSONArray targets = body.getJSONArray("deviceids");
        JSONArray statuses = new JSONArray();
        List<String> known = new ArrayList<>();
        for (int i = 0; i < targets.length(); i++) {
            String target = targets.getString(i);
            ProvisioningApi.Device device = ProvisioningApi.device(target);
            boolean ok = device != null && user.equals(device.userId);
            if (ok) {
                known.add(target);
            }
            JSONObject error = ok ? new JSONObject().put("code", "OK")
                    : new JSONObject().put("code", "DEVICE_NOT_FOUND").put("errorText", "no device " + target);
            statuses.put(new JSONObject().put("deviceid", target).put("errors", new JSONArray().put(error)));
        }
        if (known.size() == targets.length() || partial) {
            for (String target : known) {
                JSONObject message = new JSONObject(body.toString());
                message.remove("deviceids");
                message.put("notifStoreId", ++sLastId);
                sMessages.computeIfAbsent(target, d -> new HashMap<>())
                        .computeIfAbsent(body.getString("appType"), a -> new ArrayList<>()).add(message);
            }
        }
        if (known.size() == targets.length()) {
            return new JSONObject().put("code", "OK");
        }
        return new JSONObject().put("code", PARTIAL).put("errorText", "not every device got it")
                .put("deviceNotificationStatus", statuses);
    }

    /**
     * The device's messages after each app type's anchor, a page at most per app type; null
     * without a device session.
     */
    private static JSONObject list(HttpExchange exchange, String device, JSONObject body) throws JSONException {
        if (ProvisioningApi.sessionDevice(exchange) == null) {
            return null;
        }
        if (ProvisioningApi.device(device) == null) {
            return new JSONObject().put("code", "FORBIDDEN").put("errorText", "no device " + device);
        }
        JSONArray anchors = body.getJSONArray("appidNotifStoreMessageidPageSizeList");
        JSONArray details = new JSONArray();
        boolean more = false;
        for (int i = 0; i < anchors.length(); i++) {
            JSONObject anchor = anchors.getJSONObject(i);
            String appType = anchor.getString("appid");
            long after = anchor.getLong("notifStoreMessageid");
            int pageSize = anchor.getInt("pageSize");
            JSONArray page = new JSONArray();
            for (JSONObject message : sMessages.getOrDefault(device, new HashMap<>())
                    .getOrDefault(appType, new ArrayList<>())) {
                if (message.getLong("notifStoreId") > after) {
                    if (page.length() == pageSize) {
                        more = true;
                        break;
                    }
                    page.put(message);
                }
            }
            details.put(new JSONObject().put("appid", appType).put("NotificationMessageDetails", page));
        }
        return new JSONObject().put("code", "OK").put("more", more).put("appidMessageDetails", details);
    }
}
