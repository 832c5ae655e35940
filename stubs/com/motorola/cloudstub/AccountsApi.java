/*
 * Stand-in for the cloud's user-management service (the Moto ID accounts): sign-up, login, user
 * info, verification mail, password change and reset, device unlink. Users, sessions and sent
 * mails are kept in memory. A login with a wrong password counts as a failure; after
 * MAX_FAILURES failures in a row the account is locked until its password is reset, which also
 * ends the user's sessions. A Google
 * user is identified by the e-mail and token that the device's account manager gave the client.
 */
package com.motorola.cloudstub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class AccountsApi {
    /** Wrong passwords in a row that lock an account. */
    static final int MAX_FAILURES = 5;

    private static final class User {
        String userId;
        String login;
        String userName;
        String password;
        String provider;
        boolean verified;
        int failures;
        boolean locked;
    }

    private static final class Session {
        final String userId;
        final String provider;
        final String deviceId;

        Session(String userId, String provider, String deviceId) {
            this.userId = userId;
            this.provider = provider;
            this.deviceId = deviceId;
        }
    }

    private static final Map<String, User> sUsers = new HashMap<>();
    private static final Map<String, Session> sSessions = new HashMap<>();
    /** The last mail sent to each login: the link it holds. */
    private static final Map<String, String> sMails = new HashMap<>();
    /** Open links: key -> login, for verification and password reset. */
    private static final Map<String, String> sLinks = new HashMap<>();
    /** The e-mails users sent through the mail service, by user id. */
    private static final Map<String, java.util.List<JSONObject>> sSentEmails = new HashMap<>();

    private AccountsApi() {
    }

    /** Registers the account paths on the server. */
    public static void install(CloudServer server) {
        server.handle("/v1/gui/login.json", exchange -> serve(exchange, AccountsApi::login));
        server.handle("/v2/gui/user.json", exchange -> serve(exchange, AccountsApi::user));
        server.handle("/v2/gui/password/change.json", exchange -> serve(exchange, AccountsApi::changePassword));
        server.handle("/v2/gui/password/forgot.json", exchange -> serve(exchange, AccountsApi::forgotPassword));
        server.handle("/v1/gui/pin.json", exchange -> serve(exchange, AccountsApi::verify));
        server.handle("/v1/gui/association.json", exchange -> serve(exchange, AccountsApi::unlink));
        server.handle("/v1/gui/link", exchange -> serve(exchange, AccountsApi::followLink));
        server.handle("/v1/ges/email.json", exchange -> serve(exchange, AccountsApi::sendEmail));
    }

    /** The link in the last mail sent to login (verification or password reset), or null. */
    public static synchronized String lastMail(String login) {
        return sMails.get(key(login));
    }

    private interface Handler {
        Reply handle(HttpExchange exchange) throws IOException, JSONException;
    }

    private static final class Reply {
        final int status;
        final JSONObject json;

        Reply(int status, JSONObject json) {
            this.status = status;
            this.json = json;
        }
    }

    private static void serve(HttpExchange exchange, Handler handler) throws IOException {
        Reply reply;
        try {
            synchronized (AccountsApi.class) {
                reply = handler.handle(exchange);
            }
        } catch (JSONException e) {
            reply = error("UM_INVALID_ARGUMENTS");
        }
        CloudServer.reply(exchange, reply.status, "application/json",
                reply.json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(JSONObject json) throws JSONException {
        json.put("error", "OK");
        return new Reply(200, json);
    }

    private static Reply error(String error) {
        try {
            return new Reply(200, new JSONObject().put("error", error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A session token that is missing, unknown or of another user. */
    private static Reply invalidSession() {
        try {
            return new Reply(403, new JSONObject().put("error", "INVALID_SESSION"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String key(String login) {
        return login == null ? null : login.toLowerCase(Locale.US);
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(CloudServer.body(exchange), StandardCharsets.UTF_8));
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        return params;
    }

    /** The path segments after the registered prefix. */
    private static String[] tail(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        String prefix = exchange.getHttpContext().getPath();
        String rest = path.substring(prefix.length());
        return rest.isEmpty() || "/".equals(rest) ? new String[0] : rest.substring(1).split("/");
    }

    static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** The user of the request's OAuth token, or null: for the other areas' endpoints. */
    static synchronized String userOf(HttpExchange exchange) {
        Session session = session(exchange);
        return session == null ? null : session.userId;
    }

    /** The session of the request's OAuth token, or null. */
    private static Session session(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            return null;
        }
        for (String part : auth.replaceFirst("^OAuth\\s*", "").split(",")) {
            String p = part.trim();
            if (p.startsWith("oauth_token=")) {
                String token = decode(p.substring("oauth_token=".length()).replace("\"", ""));
                return sSessions.get(token);
            }
        }
        return null;
    }

    private static String newSession(User user, String provider, String token, String deviceId) {
        String authToken = token != null ? token : UUID.randomUUID().toString();
        sSessions.put(authToken, new Session(user.userId, provider, deviceId));
        if (!"Motorola".equals(provider)) {
            // the client also signs its calls with the Moto token of a Google user
            authToken = UUID.randomUUID().toString();
            sSessions.put(authToken, new Session(user.userId, "Motorola", deviceId));
        }
        return authToken;
    }

    private static User byId(String userId) {
        for (User user : sUsers.values()) {
            if (user.userId.equals(userId)) {
                return user;
            }
        }
        return null;
    }

    private static String status(User user) {
        return user.verified ? "Verified" : "Unverified";
    }

    private static void mail(User user, String kind) {
        String link = UUID.randomUUID().toString();
        sLinks.put(kind + ":" + link, user.login);
        sMails.put(key(user.login), "/v1/gui/link/" + kind + "/" + link);
    }

    /** POST /v2/gui/user.json creates a user; GET /v2/gui/user.json/<userId> reads one. */
    private static Reply user(HttpExchange exchange) throws IOException, JSONException {
        if ("GET".equals(exchange.getRequestMethod())) {
            String[] tail = tail(exchange);
            Session session = session(exchange);
            if (tail.length != 1 || session == null || !session.userId.equals(tail[0])) {
                return invalidSession();
            }
            User user = byId(session.userId);
            return ok(new JSONObject().put("login", user.login).put("userName", user.userName)
                    .put("verificationStatus", status(user))
                    .put("session", new JSONObject().put("userId", user.userId)));
        }
        JSONObject req = body(exchange);
        String login = req.optString("email", "");
        String provider = req.optString("providerType", "");
        boolean motorola = "Motorola".equals(provider);
        if (login.isEmpty() || (motorola ? req.optString("password", "").isEmpty()
                : req.optString("token", "").isEmpty())) {
            return error("UM_INVALID_ARGUMENTS");
        }
        if (motorola && req.optString("userName", "").trim().isEmpty()) {
            return error("UM_INVALID_NAME");
        }
        if (sUsers.containsKey(key(login))) {
            return error("UM_ACCOUNT_EXISTS");
        }
        User user = new User();
        user.userId = UUID.randomUUID().toString();
        user.login = login;
        user.provider = provider;
        if (motorola) {
            user.userName = req.getString("userName");
            user.password = req.getString("password");
            if ("true".equals(req.optString("sendVerifyEmail"))) {
                mail(user, "verify");
            }
        } else {
            // the provider has checked the e-mail already
            user.userName = login.substring(0, Math.max(login.indexOf('@'), 0));
            user.verified = true;
        }
        sUsers.put(key(login), user);
        String authToken = newSession(user, provider, motorola ? null : req.getString("token"),
                req.optString("deviceId", null));
        return ok(new JSONObject().put("login", user.login).put("userName", user.userName)
                .put("verificationStatus", status(user))
                .put("session", new JSONObject().put("userId", user.userId).put("authToken", authToken)));
    }

    /** POST /v1/gui/login.json with e-mail and password, or e-mail and provider token. */
    private static Reply login(HttpExchange exchange) throws IOException, JSONException {
        JSONObject req = body(exchange);
        String provider = req.optString("providerType", "");
        User user = sUsers.get(key(req.optString("email", "")));
        if (user == null) {
            return error("UM_ACCOUNT_NOT_FOUND");
        }
        if (user.locked) {
            return error("UM_ACCOUNT_LOCKED");
        }
        String token = null;
        if ("Motorola".equals(provider)) {
            if (user.password == null || !user.password.equals(req.optString("password"))) {
                if (user.password != null && ++user.failures >= MAX_FAILURES) {
                    user.locked = true;
                    return error("UM_ACCOUNT_LOCKED");
                }
                return error("UM_INVALID_CREDENTIALS");
            }
        } else {
            token = req.optString("token", "");
            if (token.isEmpty() || !provider.equals(user.provider)) {
                return error("UM_INVALID_CREDENTIALS");
            }
        }
        user.failures = 0;
        String authToken = newSession(user, provider, token, req.optString("deviceId", null));
        JSONObject profile = new JSONObject().put("userName", user.userName)
                .put("verificationStatus", status(user));
        return ok(new JSONObject().put("session", new JSONObject().put("userId", user.userId)
                .put("authToken", authToken)
                .put("userInfo", new JSONObject().put("login", user.login).put("profile", profile))));
    }

    /**
     * POST /v2/gui/password/change.json?userid= with login, password and newPassword. The request
     * is signed with the payload, not a session, so the current password identifies the user.
     */
    private static Reply changePassword(HttpExchange exchange) throws IOException, JSONException {
        JSONObject req = body(exchange);
        User user = sUsers.get(key(req.optString("login", "")));
        if (user == null || !user.userId.equals(query(exchange).get("userid"))) {
            return error("UM_ACCOUNT_NOT_FOUND");
        }
        if (user.locked) {
            return error("UM_ACCOUNT_LOCKED");
        }
        if (user.password == null || !user.password.equals(req.optString("password"))) {
            return error("UM_INVALID_CREDENTIALS");
        }
        String newPassword = req.optString("newPassword", "");
        if (newPassword.isEmpty()) {
            return error("UM_INVALID_ARGUMENTS");
        }
        user.password = newPassword;
        // the other sessions of the user end with the old password
        sSessions.values().removeIf(session -> session.userId.equals(user.userId));
        String authToken = newSession(user, "Motorola", null, null);
        return ok(new JSONObject().put("session",
                new JSONObject().put("userId", user.userId).put("authToken", authToken)));
    }

    /** POST /v2/gui/password/forgot.json with login: mails a reset link. */
    private static Reply forgotPassword(HttpExchange exchange) throws IOException, JSONException {
        User user = sUsers.get(key(body(exchange).optString("login", "")));
        if (user == null) {
            return error("UM_ACCOUNT_NOT_FOUND");
        }
        if (user.password == null) {
            return error("ACCESS_DENIED");
        }
        mail(user, "reset");
        return ok(new JSONObject());
    }

    /** POST /v1/gui/pin.json/<userId>: mails the verification link again. */
    private static Reply verify(HttpExchange exchange) throws JSONException {
        String[] tail = tail(exchange);
        Session session = session(exchange);
        if (tail.length != 1 || session == null || !session.userId.equals(tail[0])) {
            return invalidSession();
        }
        User user = byId(session.userId);
        if (!user.verified) {
            mail(user, "verify");
        }
        return ok(new JSONObject());
    }

    /** DELETE /v1/gui/association.json/<deviceId>/<userId>: ends the device's sessions. */
    private static Reply unlink(HttpExchange exchange) throws JSONException {
        String[] tail = tail(exchange);
        Session session = session(exchange);
        if (tail.length != 2 || session == null || !session.userId.equals(tail[1])) {
            return invalidSession();
        }
        // sessions opened on the phone before it registered have no device id yet
        sSessions.values().removeIf(s -> s.userId.equals(tail[1])
                && (s.deviceId == null || s.deviceId.isEmpty() || tail[0].equals(s.deviceId)));
        return ok(new JSONObject());
    }

    /**
     * GET /v1/gui/link/verify/<key> verifies the user; GET /v1/gui/link/reset/<key>?password= sets
     * a new password and unlocks the account. Each link works once.
     */
    private static Reply followLink(HttpExchange exchange) throws JSONException {
        String[] tail = tail(exchange);
        String login = tail.length == 2 ? sLinks.remove(tail[0] + ":" + tail[1]) : null;
        if (login == null) {
            return error("UM_INVALID_ARGUMENTS");
        }
        User user = sUsers.get(key(login));
        if ("verify".equals(tail[0])) {
            user.verified = true;
        } else {
            String password = query(exchange).get("password");
            if (password == null || password.isEmpty()) {
                sLinks.put(tail[0] + ":" + tail[1], login);
                return error("UM_INVALID_ARGUMENTS");
            }
            user.password = password;
            user.failures = 0;
            user.locked = false;
            // the sessions opened with the old password end
            sSessions.values().removeIf(session -> session.userId.equals(user.userId));
        }
        return ok(new JSONObject());
    }

    /** Whether userId is a known user whose e-mail is verified (the device service asks). */
    static synchronized boolean isVerified(String userId) {
        User user = byId(userId);
        return user != null && user.verified;
    }

    /** The number of open sessions of a user, on any device. */
    public static synchronized int sessions(String userId) {
        return (int) sSessions.values().stream().filter(s -> s.userId.equals(userId)).count();
    }

    /** The e-mails that a user sent through the mail service. */
    public static synchronized java.util.List<JSONObject> sentEmails(String userId) {
        java.util.List<JSONObject> sent = sSentEmails.get(userId);
        return sent == null ? new java.util.ArrayList<JSONObject>() : new java.util.ArrayList<>(sent);
    }

    /** POST /v1/ges/email.json/<userId>: sends the e-mail in the body for the signed-in user. */
    private static Reply sendEmail(HttpExchange exchange) throws IOException, JSONException {
        String[] tail = tail(exchange);
        Session session = session(exchange);
        if (tail.length != 1 || session == null || !session.userId.equals(tail[0])) {
            return invalidSession();
        }
        sSentEmails.computeIfAbsent(session.userId, id -> new java.util.ArrayList<>()).add(body(exchange));
        return ok(new JSONObject());
    }
}
