// STAND-IN for the licence (voucher activation) server that ActivationThread asks
// (voucher_verify.php). The real server can't be had; this one accepts no key at all: every
// request is answered with the digit the app reads as "no valid licence" (1). It serves plain
// HTTP on this machine; the host points the app at it with the JVM property
// msdict.activation.url=http://127.0.0.1:<port>/voucher_verify.php
// Run alone: java com.fenlerel.stubs.LicenseServerStandIn [port]
package com.fenlerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenseServerStandIn implements AutoCloseable {
    /** The answer for a key the server does not know. */
    public static final char INVALID_KEY = '1';

    private final HttpServer server;

    private LicenseServerStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts on the loopback address; port 0 picks a free port. */
    public static LicenseServerStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/voucher_verify.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = String.valueOf(INVALID_KEY).getBytes(StandardCharsets.US_ASCII);
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
        });
        server.start();
        return new LicenseServerStandIn(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL to give the app in msdict.activation.url. */
    public String getActivationUrl() {
        return "http://127.0.0.1:" + getPort() + "/voucher_verify.php";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LicenseServerStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.getActivationUrl());
    }
}
