package com.zaldara.thettalos.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the association's web site, which can't be had here: an HTTP server on the loopback
 * address serving the files of one folder, and a route that sends the app's fixed
 * https://www.association.example/... URLs to it. A test or the start fills the folder, for example
 * downloads/android-update.json and the APK that the manifest names.
 */
public final class UpdateSite {

    public static final String HOST = "www.association.example";

    private static HttpServer server;
    private static volatile Path root;

    private UpdateSite() {}

    /**
     * Serves folder from now on. The server and the URL route are set up once per JVM.
     */
    public static synchronized void serve(Path folder) throws IOException {
        root = folder;
        if (server != null) return;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", UpdateSite::handle);
        server.start();
        int port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // This machine's network has no other https host.
                if (!HOST.equals(url.getHost())) throw new UnknownHostException(url.getHost());
                return new URL("http", loopback.getHostAddress(), port, url.getFile()).openConnection();
            }
        });
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
        }
        exchange.close();
    }
}
