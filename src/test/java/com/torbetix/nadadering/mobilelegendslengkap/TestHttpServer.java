/*
 * Runs the JDK's built-in HTTP server on the loopback address and starts it at once. Each serve
 * call adds a handler for one path that answers every request with the same status, type and body.
 * url builds addresses with the bound port, and close stops the server without waiting.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** A server on this machine's loopback address for the tests: each path answers a fixed body. */
final class TestHttpServer implements AutoCloseable {
    private final HttpServer server;

    TestHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back, and backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** Serves body at path with the content type and status given. */
    TestHttpServer serve(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // A length of -1 means no body is sent, while 0 would mean chunked encoding, so an
            // empty body is sent as -1.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
