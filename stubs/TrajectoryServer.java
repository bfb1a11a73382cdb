/*
 * Stand-in for the trajectory server, which cannot be reached from here. On 127.0.0.1 it answers the
 * two calls the service makes, coachTrajectoryAdd and coachUpdate, keeps what it gets in memory and
 * prints one line a request. Run: java stubs/TrajectoryServer.java PORT ORDER_ID...
 * (the order ids are the active orders; port 0 takes a free one). Tests start it in their process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TrajectoryServer {

    public final Set<Integer> activeOrders;
    /** Stored order points by point_id, in arrival order. */
    public final Map<String, Map<String, Object>> points = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The latest coach position {lat, lng} by autograph. */
    public final Map<String, double[]> coachPositions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TrajectoryServer(int port, Collection<Integer> activeOrders) throws IOException {
        this.activeOrders = new HashSet<>(activeOrders);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public static void main(String[] args) throws IOException {
        var orders = new ArrayList<Integer>();
        for (int i = 1; i < args.length; i++) {
            orders.add(Integer.parseInt(args[i]));
        }
        var server = new TrajectoryServer(Integer.parseInt(args[0]), orders);
        System.out.println("trajectory server stand-in at " + server.url() + " active orders " + orders);
    }

    /** The base URL for the service's trajectory.url setting. */
    public String url() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/index.php?";
    }

    public void stop() {
        this.server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        var path = queryParameter(exchange.getRequestURI().getRawQuery(), "s");
        var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        var autograph = exchange.getRequestHeaders().getFirst("autograph");
        var status = 200;
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || autograph == null || autograph.isBlank()) {
                status = 401;
                answer = "{\"code\":401,\"data\":\"no autograph\"}";
            } else if ("massage/app/IndexCoach/coachTrajectoryAdd".equals(path)) {
                answer = "{\"code\":200,\"data\":" + addPoint(asObject(Json.parse(body))) + "}";
            } else if ("massage/app/IndexCoach/coachUpdate".equals(path)) {
                var position = asObject(Json.parse(body));
                this.coachPositions.put(autograph, new double[]{
                        ((Number) position.get("lat")).doubleValue(), ((Number) position.get("lng")).doubleValue()});
                answer = "{\"code\":200,\"data\":true}";
            } else {
                status = 404;
                answer = "{\"code\":404,\"data\":\"unknown path\"}";
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = "{\"code\":400,\"data\":\"bad request\"}";
        }
        System.out.println(path + " got " + body + " answered " + status + " " + answer);
        var bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** false for an order that is not active, "point_rejected" for a capture time over 10 minutes ahead. */
    private String addPoint(Map<String, Object> request) {
        var orderId = ((Number) request.get("order_id")).intValue();
        if (!this.activeOrders.contains(orderId)) {
            return "false";
        }
        var capturedAt = ((Number) request.get("captured_at")).longValue();
        if (capturedAt > System.currentTimeMillis() / 1000L + 600L) {
            return "\"point_rejected\"";
        }
        var text = asObject(request.get("text"));
        var point = new LinkedHashMap<String, Object>();
        point.put("order_id", orderId);
        point.put("lat", ((Number) text.get("lat")).doubleValue());
        point.put("lng", ((Number) text.get("lng")).doubleValue());
        point.put("point_id", (String) request.get("point_id"));
        point.put("captured_at", capturedAt);
        if (request.get("sample_age_ms") != null) {
            point.put("sample_age_ms", ((Number) request.get("sample_age_ms")).longValue());
        }
        this.points.putIfAbsent((String) point.get("point_id"), point);
        return "true";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asObject(Object value) {
        return (Map<String, Object>) value;
    }

    private static String queryParameter(String query, String name) {
        for (var part : (query == null ? "" : query).split("&")) {
            var pair = part.split("=", 2);
            if (pair[0].equals(name) && pair.length == 2) {
                return URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Reads JSON objects, strings, numbers (as Double), true, false and null. */
    private static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            var json = new Json(text);
            var value = json.value();
            json.space();
            if (json.at != text.length()) {
                throw new IllegalArgumentException("Text after the JSON value at " + json.at);
            }
            return value;
        }

        private Object value() {
            space();
            if (take('{')) {
                var object = new LinkedHashMap<String, Object>();
                space();
                if (take('}')) {
                    return object;
                }
                do {
                    space();
                    var key = string();
                    space();
                    expect(':');
                    object.put(key, value());
                    space();
                } while (take(','));
                expect('}');
                return object;
            }
            if (this.text.startsWith("\"", this.at)) {
                return string();
            }
            for (var word : new String[]{"true", "false", "null"}) {
                if (this.text.startsWith(word, this.at)) {
                    this.at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            var start = this.at;
            while (this.at < this.text.length() && "+-.eE0123456789".indexOf(this.text.charAt(this.at)) >= 0) {
                this.at++;
            }
            return Double.valueOf(this.text.substring(start, this.at));
        }

        private String string() {
            expect('"');
            var out = new StringBuilder();
            for (char c; (c = this.text.charAt(this.at++)) != '"'; out.append(c)) {
                if (c == '\\') {
                    c = this.text.charAt(this.at++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(this.text.substring(this.at, this.at += 4), 16);
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
            }
            return out.toString();
        }

        private void space() {
            while (this.at < this.text.length() && Character.isWhitespace(this.text.charAt(this.at))) {
                this.at++;
            }
        }

        private boolean take(char c) {
            if (this.at < this.text.length() && this.text.charAt(this.at) == c) {
                this.at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) {
                throw new IllegalArgumentException("Expected " + c + " at " + this.at);
            }
        }
    }
}
