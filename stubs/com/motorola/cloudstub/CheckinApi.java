/*
 * Stand-in for the cloud's check-in upload service: POST /v1/checkin/checkin.pb/{deviceId}?appid=..
 * with a protobuf CheckinRequest body (the batch the phone's checkin uploader sends through the
 * MMApi web service), signed with the device's session (ProvisioningApi.sessionDevice). Each batch
 * is decoded and kept in memory; tests read them with batches(), and plan failures with failNext.
 */
package com.motorola.cloudstub;

import com.motorola.data.gcs.protobuf.CheckinProtocol;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class CheckinApi implements HttpHandler {

    /** One received batch: the device it came for and the decoded request. */
    public static final class Batch {
        public final String deviceId;
        public final CheckinProtocol.CheckinRequest request;

        Batch(String deviceId, CheckinProtocol.CheckinRequest request) {
            this.deviceId = deviceId;
            this.request = request;
        }
    }

    private static final String PATH = "/v1/checkin/checkin.pb";

    private static final List<Batch> sBatches = new ArrayList<Batch>();
    private static final PlannedFailures sFailures = new PlannedFailures();

    private CheckinApi() {
    }

    static void install(CloudServer server) {
        server.handle(PATH, new CheckinApi());
    }

    /** The batches received so far, oldest first. */
    public static synchronized List<Batch> batches() {
        return new ArrayList<Batch>(sBatches);
    }

    /** Forgets the batches and the failures still to answer. */
    public static synchronized void reset() {
        sBatches.clear();
        sFailures.clear();
    }

    /** Answers the next upload with status and, if given, the error body. */
    public static void failNext(int status, String error, String errorText) {
        sFailures.add(status, error, errorText);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = CloudServer.body(exchange);
        if (sFailures.answer(exchange) || ProvisioningApi.refusedSession(exchange)) {
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            CloudServer.reply(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        String rest = exchange.getRequestURI().getPath().substring(PATH.length());
        String deviceId = rest.startsWith("/") ? rest.substring(1) : rest;
        if (deviceId.isEmpty()) {
            CloudServer.reply(exchange, 400, "text/plain", "missing device id".getBytes("UTF-8"));
            return;
        }
        CheckinProtocol.CheckinRequest request;
        try {
            request = CheckinProtocol.CheckinRequest.parseFrom(body);
        } catch (IOException e) {
            CloudServer.reply(exchange, 400, "text/plain", "bad checkin request".getBytes("UTF-8"));
            return;
        }
        synchronized (CheckinApi.class) {
            sBatches.add(new Batch(deviceId, request));
        }
        CloudServer.reply(exchange, 200, "application/octet-stream", new byte[0]);
    }
}
