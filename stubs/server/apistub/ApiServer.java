// Stand-in for the app's API server at ApiUrl, which can't be had here. It keeps in memory what
// it is told and prints a line for each request with the record it touched.
// Run: java stubs/server/apistub/ApiServer.java PORT (it listens on 127.0.0.1 only).
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static final Pattern PLAYED = Pattern.compile("/games/([^/]+)/played(?:/(\\d+))?");
    private static final Pattern MARK_END = Pattern.compile("/game/mark_end_time/(-?\\d+)");
    private static final Pattern GAME_ID = Pattern.compile("\"gameId\"\\s*:\\s*\"?([^\",}]*)");

    /** A watch record: the game, the audio id and when it was opened and ended. */
    static final class Watch {
        final String gameId;
        final int audioId;
        final long start = System.currentTimeMillis();
        long end;

        Watch(String gameId, int audioId) {
            this.gameId = gameId;
            this.audioId = audioId;
        }

        @Override
        public String toString() {
            return "{game=" + gameId + ", audio=" + audioId + ", start=" + start + ", end=" + end + "}";
        }
    }

    private final HttpServer server;
    private final Map<Integer, Watch> watches = new LinkedHashMap<>();
    private final List<String> lines = new ArrayList<>();

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(Integer.parseInt(args[0]));
        System.out.println("API stand-in listening on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The lines printed so far, one a request. */
    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher played = PLAYED.matcher(path);
        Matcher markEnd = MARK_END.matcher(path);
        int status = 200;
        String answer = "{}";
        String line;
        if (method.equals("POST") && path.equals("/sessions/apikey_activity")) {
            Matcher gameId = GAME_ID.matcher(body);
            line = "activity " + keys(exchange.getRequestURI().getRawQuery())
                    + " gameId=" + (gameId.find() ? gameId.group(1) : null);
        } else if (method.equals("POST") && played.matches()) {
            int id = watches.size() + 1;
            Watch watch = new Watch(played.group(1), played.group(2) == null ? 0 : Integer.parseInt(played.group(2)));
            watches.put(id, watch);
            answer = "{\"id\": " + id + "}";
            line = "played id=" + id + " " + watch;
        } else if (method.equals("PUT") && markEnd.matches()) {
            int id = Integer.parseInt(markEnd.group(1));
            Watch watch = watches.get(id);
            if (watch == null) {
                status = 404;
                line = "mark_end_time id=" + id + " unknown";
            } else {
                watch.end = System.currentTimeMillis();
                line = "mark_end_time id=" + id + " " + watch;
            }
        } else {
            status = 404;
            line = "unknown " + method + " " + path;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        lines.add(line);
        System.out.println("[api] " + status + " " + line);
    }

    /** The query's PRODUCT_ID, API_KEY, APP_ID and APP_KEY, or whatever it holds. */
    private static Map<String, String> keys(String query) {
        Map<String, String> keys = new TreeMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                keys.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return keys;
    }
}
