/*
 * Stand-in for the cloud's wellness endpoints, v1/omni/omnidaily and v1/omni/heartrateperiodic:
 * a POST stores the entities of {"entitiesList": [...]} for the user in the userid query
 * parameter (a later entity with the same timeStamp replaces the earlier one); a GET returns that
 * user's entities whose timeStamp lies in [start_time, end_time] (either bound may be missing),
 * oldest first, as {"kind": "<endpoint>#resources", "items": [...]}. Calls are signed with the
 * phone's device session (ProvisioningApi.sessionDevice). State is kept in memory.
 */
package com.motorola.cloudstub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class OmniApi {
    private static final String PREFIX = "/v1/omni/";

    /** endpoint -> user id -> timeStamp -> entity */
    private final Map<String, Map<String, TreeMap<Long, JSONObject>>> mStore = new HashMap<>();

    private OmniApi() {
    }

    static void install(CloudServer server) {
        final OmniApi api = new OmniApi();
        server.handle(PREFIX, exchange -> api.serve(exchange));
    }

    private static String kindOf(String endpoint) {
        switch (endpoint) {
            case "omnidaily":
                return "omnidailyendpoint";
            case "heartrateperiodic":
                return "hrperiodicendpoint";
            default:
                return null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        // The web-service proxy appends the request format to the path ("omnidaily.json").
        String endpoint = exchange.getRequestURI().getPath().substring(PREFIX.length())
                .replaceFirst("\\.json$", "");
        String kind = kindOf(endpoint);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String user = query.get("userid");
        if (ProvisioningApi.refusedSession(exchange)) {
            return;
        }
        if (kind == null) {
            reply(exchange, 404, error("NotFound", "no such wellness endpoint: " + endpoint));
            return;
        }
        if (user == null || user.isEmpty()) {
            reply(exchange, 400, error("BadRequest", "userid is missing"));
            return;
        }
        try {
            String method = exchange.getRequestMethod();
            if ("POST".equalsIgnoreCase(method)) {
                JSONArray entities = new JSONObject(new String(CloudServer.body(exchange),
                        StandardCharsets.UTF_8)).getJSONArray("entitiesList");
                TreeMap<Long, JSONObject> rows = rows(endpoint, user);
                synchronized (mStore) {
                    for (int i = 0; i < entities.length(); i++) {
                        JSONObject entity = entities.getJSONObject(i);
                        rows.put(entity.getLong("timeStamp"), entity);
                    }
                }
                reply(exchange, 200, new JSONObject().put("kind", kind + "#stored")
                        .put("count", entities.length()));
            } else if ("GET".equalsIgnoreCase(method)) {
                long from = query.containsKey("start_time") ? Long.parseLong(query.get("start_time")) : Long.MIN_VALUE;
                long to = query.containsKey("end_time") ? Long.parseLong(query.get("end_time")) : Long.MAX_VALUE;
                JSONArray items = new JSONArray();
                synchronized (mStore) {
                    for (JSONObject entity : rows(endpoint, user).subMap(from, true, to, true).values()) {
                        items.put(entity);
                    }
                }
                reply(exchange, 200, new JSONObject().put("kind", kind + "#resources").put("items", items));
            } else {
                reply(exchange, 405, error("MethodNotAllowed", method));
            }
        } catch (JSONException | NumberFormatException e) {
            reply(exchange, 400, error("BadRequest", e.getMessage()));
        }
    }

    private TreeMap<Long, JSONObject> rows(String endpoint, String user) {
        synchronized (mStore) {
            return mStore.computeIfAbsent(endpoint, k -> new HashMap<>())
                    .computeIfAbsent(user, k -> new TreeMap<>());
        }
    }

    private static JSONObject error(String code, String text) {
        try {
            return new JSONObject().put("error", code).put("errorText", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        CloudServer.reply(exchange, status, "application/json",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
