/*
 * Stand-in for the cloud's device registry, which blur's UserDevice calls (signed with the app
 * secret over the payload, not with the user's session): POST /v1/gdi/user/devices.json?userid=
 * registers the phone for that user and answers its device id and session; PUT
 * /v1/gdi/user/devices.json/<deviceId>?userid= renews the session of a device of that user. The
 * devices are kept in memory with their owners.
 */
package com.motorola.cloudstub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class DevicesApi {
    private static final String PATH = "/v1/gdi/user/devices.json";
    /** Device id -> the user who registered it. */
    private static final Map<String, String> sOwners = new HashMap<>();

    private DevicesApi() {
    }

    static void install(CloudServer server) {
        server.handle(PATH, DevicesApi::serve);
    }

    /** The user who registered deviceId, or null. */
    static synchronized String ownerOf(String deviceId) {
        return sOwners.get(deviceId);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String user = query == null ? null : query.replaceFirst("^(.*&)?userid=([^&]*).*$", "$2");
        String rest = exchange.getRequestURI().getPath().substring(PATH.length());
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            synchronized (DevicesApi.class) {
                String deviceId = rest.startsWith("/") ? rest.substring(1) : null;
                if (!AccountsApi.isUser(user)) {
                    status = 404;
                    reply.put("error", "UM_ACCOUNT_NOT_FOUND");
                } else if ("POST".equals(exchange.getRequestMethod()) && deviceId == null) {
                    deviceId = "dev-" + UUID.randomUUID();
                    sOwners.put(deviceId, user);
                } else if (!"PUT".equals(exchange.getRequestMethod()) || !user.equals(sOwners.get(deviceId))) {
                    status = 404;
                    reply.put("error", "DEVICE_NOT_FOUND");
                }
                if (status == 200) {
                    reply.put("deviceId", deviceId).put("sessionToken", UUID.randomUUID().toString())
                            .put("sessionExpiration", "86400").put("error", "OK");
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        CloudServer.reply(exchange, status, "application/json",
                reply.toString().getBytes(StandardCharsets.UTF_8));
    }
}
