// Stand-in for the reports service that TripService and NativeNotifications read, which cannot be
// had here. It answers GET /api/reports with {"reports":[…]} from a JSON file holding the array of
// reports, read anew at each request, and listens on loopback on the port given at its start.
// Start: java stubs/ReportsServer.java PORT REPORTS.json; the app reads it with
// -Dreports.url=http://127.0.0.1:PORT/api/reports
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ReportsServer {
    public static HttpServer start(int port, Path reports) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/reports", exchange -> {
            byte[] body = new byte[0]; int code = 405;
            if ("GET".equals(exchange.getRequestMethod())) {
                try { body = ("{\"reports\":" + Files.readString(reports) + "}").getBytes(StandardCharsets.UTF_8); code = 200; }
                catch (IOException error) { code = 500; }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Signalements sur http://127.0.0.1:" + server.getAddress().getPort() + "/api/reports, depuis " + args[1]);
    }
}
