/*
 * A local HTTP endpoint for tests. It records every request body in arrival order and answers each
 * request with one fixed status and no body. Bodies go into a copy-on-write list because the
 * server's thread adds to it while the test thread reads.
 */
package com.dorbefen.locationmanager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server for the tests: keeps each POSTed body and answers with the given status.
 */
public class RecordingServer implements AutoCloseable {
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public RecordingServer(int status) throws IOException {
        // Port 0 asks the system for a free port. url() reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        // Stops with no delay.
        server.stop(0);
    }
}
