/*
 * Starts the reports server before each test and shuts it down afterwards, giving the app its URL
 * through the reports.url system property. Tests rewrite the served file between polls to change
 * what the next fetch sees.
 */
package com.dorvinex.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.rules.ExternalResource;

import stubs.ReportsServer;

/** The reports stand-in of stubs/ on a free loopback port, serving a file that the test writes, with the app pointed at it. */
public class Reports extends ExternalResource {
    private Path file;
    private HttpServer server;

    static String report(String id, String title, String kind, double lat, double lon, long expires) {
        // Locale.ROOT keeps a dot as the decimal mark for the coordinates; the title is inserted
        // as given, so it must hold no quote.
        return String.format(Locale.ROOT, "{\"id\":\"%s\",\"title\":\"%s\",\"kind\":\"%s\",\"lat\":%s,\"lon\":%s,\"expires\":%d}", id, title, kind, lat, lon, expires);
    }

    void write(String... reports) throws IOException { Files.writeString(file, "[" + String.join(",", reports) + "]"); }
    /**
     * Also called mid-test so that later fetches fail.
     */
    void stop() { server.stop(0); }

    @Override protected void before() throws IOException {
        // Starts with an empty list; port 0 lets the system pick a free port.
        file = Files.createTempFile("reports", ".json"); write();
        server = ReportsServer.start(0, file);
        System.setProperty("reports.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/reports");
    }

    @Override protected void after() { stop(); System.clearProperty("reports.url"); file.toFile().delete(); }
}
