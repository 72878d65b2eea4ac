// Stand-in for the Modrinth API, which no machine here reaches: an HTTP server on 127.0.0.1 that
// answers GET /v2/project/SLUG/version?loaders=[..]&game_versions=[..] with the versions it was
// started with that match, newest first.
//
// Usage: java -cp standin-host.jar standin.modrinth.ModrinthStandIn PORT SLUG VERSION:LOADER:GAME_VERSION...
// Versions are given in the order they were published, oldest first.
package standin.modrinth;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModrinthStandIn {
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    private ModrinthStandIn() {
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String slug = args[1];
        List<Map<String, Object>> newestFirst = new ArrayList<>();
        for (int i = args.length - 1; i >= 2; i--) {
            String[] parts = args[i].split(":");
            // Each version here has only version_number, loaders and game_versions, while the real
            // API's version objects also carry fields such as id, project_id, files and
            // date_published.
            newestFirst.add(Map.of("version_number", parts[0], "loaders", List.of(parts[1]), "game_versions", List.of(parts[2])));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, slug, newestFirst));
        server.start();
        System.out.println("Modrinth stand-in serving " + slug + " on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, String slug, List<Map<String, Object>> versions) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Only the slug in the path is matched here; the real API also accepts the project's id in
        // its place.
        if (!"GET".equals(exchange.getRequestMethod()) || !path.equals("/v2/project/" + slug + "/version")) {
            send(exchange, 404, "{\"error\":\"not_found\"}");
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        List<String> loaders = queryList(query, "loaders");
        List<String> gameVersions = queryList(query, "game_versions");
        List<Map<String, Object>> matching = new ArrayList<>();
        for (Map<String, Object> version : versions) {
            if (matches(version.get("loaders"), loaders) && matches(version.get("game_versions"), gameVersions)) {
                matching.add(version);
            }
        }
        send(exchange, 200, new Gson().toJson(matching));
    }

    /** An absent filter matches every version. */
    private static boolean matches(Object values, List<String> wanted) {
        return wanted == null || ((List<?>) values).stream().anyMatch(wanted::contains);
    }

    private static List<String> queryList(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                List<String> values = new ArrayList<>();
                Matcher matcher = QUOTED.matcher(URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8));
                while (matcher.find()) {
                    values.add(matcher.group(1));
                }
                return values;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
