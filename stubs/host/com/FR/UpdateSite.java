/*
 * STAND-IN for the update site that ConnectActivity's Prog_url names, which can't be reached
 * here: a small HTTP server on 127.0.0.1 that serves the files under stubs/site
 * (<equipment>/lista.txt and the firmware files it lists) with their Content-Length (or chunked,
 * with none, when chunked is set), and 404 for anything else.
 */
package com.FR;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateSite {

    private final HttpServer server;
    /** What Prog_url is set to. */
    public final String url;
    /** Whether files go out chunked, with no Content-Length. */
    public boolean chunked;

    public UpdateSite(File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
