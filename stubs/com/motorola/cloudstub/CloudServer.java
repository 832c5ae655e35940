/*
 * Stand-in for the cloud server that the program reaches through the MMAPI_URL setting
 * (blur.service.blur.Configuration): a small HTTP server on this machine's loopback address. Each
 * area's endpoints are a class of this package that keeps its state in memory and registers its
 * paths in start().
 */
package com.motorola.cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class CloudServer {
    /** The port of the MMAPI_URL default, 127.0.0.1:8089. */
    public static final int PORT = 8089;

    private static CloudServer sInstance;

    private final HttpServer mServer;

    private CloudServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts the server once per process and returns it. */
    public static synchronized CloudServer start() throws IOException {
        if (sInstance == null) {
            CloudServer server = new CloudServer();
            // Each area's endpoints.
            CheckinApi.install(server);
            server.mServer.start();
            sInstance = server;
        }
        return sInstance;
    }

    /** Serves the paths under prefix with handler. */
    public void handle(String prefix, HttpHandler handler) {
        mServer.createContext(prefix, handler);
    }

    /** The whole request body. */
    public static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    /** Sends a response with the given status, content type and body. */
    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
