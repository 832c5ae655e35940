/*
 * Stand-in for the cloud server that the program reaches through the MMAPI_URL setting
 * (blur.service.blur.Configuration): a small HTTP server on this machine's loopback address, which
 * answers http and https (CloudTls) on the one port, and the same on 443, where the program sends
 * https for the cloud's hosts (stubs/hosts) once the phone is registered. Each area's endpoints
 * are a class of this package that keeps its state in memory and registers its paths in start().
 * One server serves the whole JVM (it is kept in the system properties, which every Robolectric
 * sandbox shares); each sandbox's start() registers its own endpoints on it.
 */
package com.motorola.cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

public final class CloudServer {
    /** The port of the MMAPI_URL default, 127.0.0.1:8089. */
    public static final int PORT = 8089;
    /** The https port that MMApiWSBase adds to a MMAPI_URL host without a port. */
    static final int HTTPS_PORT = 443;

    private static CloudServer sInstance;

    private final HttpServer[] mServers;

    private static final String SERVER_KEY = "com.motorola.cloudstub.server";

    private CloudServer(HttpServer[] servers) {
        mServers = servers;
    }

    /** Starts the server once per process and returns it, with this sandbox's endpoints. */
    public static CloudServer start() throws IOException {
        synchronized (System.class) {
            if (sInstance == null) {
                HttpServer[] servers = (HttpServer[]) System.getProperties().get(SERVER_KEY);
                if (servers == null) {
                    servers = listen();
                    System.getProperties().put(SERVER_KEY, servers);
                }
                CloudServer server = new CloudServer(servers);
                // Each area's endpoints.
                CheckinApi.install(server);
                AccountsApi.install(server);
                NotificationApi.install(server);
                OmniApi.install(server);
                WeatherApi.install(server);
                ProvisioningApi.install(server);
                sInstance = server;
            }
            return sInstance;
        }
    }

    /**
     * Plain http and https on each port, as the program sends both to MMAPI_URL's host and
     * port: each connection goes to the inner server that its first byte asks for (a TLS
     * handshake starts with 0x16).
     */
    private static HttpServer[] listen() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        try {
            https.setHttpsConfigurator(new HttpsConfigurator(CloudTls.serverContext()));
        } catch (Exception e) {
            throw new IOException(e);
        }
        CloudTls.trustOnThisDevice();
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        for (int frontPort : new int[] {PORT, HTTPS_PORT}) {
            ServerSocket front = new ServerSocket(frontPort, 50, loopback);
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try {
                        Socket client = front.accept();
                        InputStream in = client.getInputStream();
                        int first = in.read();
                        int port = (first == 0x16 ? https : http).getAddress().getPort();
                        Socket inner = new Socket(loopback, port);
                        if (first >= 0) {
                            inner.getOutputStream().write(first);
                        }
                        relay(in, inner.getOutputStream(), inner);
                        relay(inner.getInputStream(), client.getOutputStream(), client);
                    } catch (IOException e) {
                        // The next connection is served all the same.
                    }
                }
            }, "cloudstub-front-" + frontPort);
            acceptor.setDaemon(true);
            acceptor.start();
        }
        return new HttpServer[] {http, https};
    }

    private static void relay(InputStream from, OutputStream to, Socket toSocket) {
        Thread pump = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                int n;
                while ((n = from.read(buffer)) > 0) {
                    to.write(buffer, 0, n);
                    to.flush();
                }
            } catch (IOException e) {
                // The other side closed.
            } finally {
                try {
                    toSocket.shutdownOutput();
                } catch (IOException e) {
                    // Already closed.
                }
            }
        }, "cloudstub-relay");
        pump.setDaemon(true);
        pump.start();
    }

    /** Serves the paths under prefix with handler, in place of an earlier sandbox's. */
    public void handle(String prefix, HttpHandler handler) {
        for (HttpServer server : mServers) {
            try {
                server.removeContext(prefix);
            } catch (IllegalArgumentException noneYet) {
                // First registration of this prefix.
            }
            server.createContext(prefix, handler);
        }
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
