/*
 * Stand-in for the servers this SDK talks to and that can't be had here: the ad server that
 * hands out the wall's tab list (/exad/get), the statistics server that the agent uploads to
 * (any POST outside /exad/), and the download host (/files/NAME, served from a folder the caller
 * names, with Range support). It listens on 127.0.0.1:80; stubs/hosts points the code's host
 * names at it through -Djdk.net.hosts.file.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StubServer {

    /** Tab names of each wall mode; the tab list answer has one tab per name. */
    private static final Map<String, String[]> TABS = new HashMap<>();

    static {
        TABS.put("exchange", new String[] {"soft", "game", "recommend", "hot"});
        TABS.put("cps", new String[] {"light", "game", "news", "life"});
    }

    private final HttpServer server;
    private final File filesDir;
    /** Request lines seen, e.g. "POST /exad/get?type=3&...". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Bodies of the statistics uploads, in arrival order. */
    public final List<String> uploads = Collections.synchronizedList(new ArrayList<>());

    private StubServer(File filesDir) throws IOException {
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in; files under filesDir are served as /files/NAME. */
    public static StubServer start(File filesDir) throws IOException {
        return new StubServer(filesDir);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (path.equals("/exad/get")) {
                answer(exchange, 200, tabList(query(exchange.getRequestURI().getRawQuery())));
            } else if (path.startsWith("/files/")) {
                serveFile(exchange, new File(filesDir, path.substring("/files/".length())));
            } else if ("POST".equals(exchange.getRequestMethod())) {
                uploads.add(new String(body, StandardCharsets.UTF_8));
                answer(exchange, 200, "{\"errno\":0}");
            } else {
                answer(exchange, 404, "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /** The tab list for the request's mode, each tab's page on the portal host. */
    private static String tabList(Map<String, String> params) {
        String mode = params.get("mode");
        String pname = params.get("pname");
        if (!TABS.containsKey(mode)) {
            return "{\"errno\":1,\"error\":\"unknown mode\"}";
        }
        if (pname == null || pname.isEmpty() || "null".equals(pname)) {
            return "{\"errno\":2,\"error\":\"missing pname\"}";
        }
        StringBuilder tabs = new StringBuilder();
        for (String name : TABS.get(mode)) {
            if (tabs.length() > 0) {
                tabs.append(',');
            }
            tabs.append("{\"name\":\"").append(name).append("\",\"tab_url\":\"http://portal.example/")
                    .append(mode).append('/').append(name).append("?pname=").append(pname)
                    .append("&channel=").append(params.get("channel")).append("\"}");
        }
        return "{\"errno\":0,\"data\":{\"tabs\":[" + tabs + "]}}";
    }

    private static void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            answer(exchange, 404, "not found");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
