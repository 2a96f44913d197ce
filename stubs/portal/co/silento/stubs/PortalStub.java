package co.silento.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the vendor portal (no package serves it): an HTTP server on loopback that answers the
 * app's portal clients ({@code PolicyManager.getBaseUrl()} + Bearer device token). It keeps its state
 * in memory and computes every answer from the requests. Each area registers its endpoints with
 * {@link #route}; a device token is valid once the portal has issued it.
 */
public final class PortalStub {

    /** One endpoint. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public final String body;
        /** The body as sent (for binary uploads). */
        public final byte[] raw;
        /** The Bearer token, or null. */
        public final String token;

        Request(HttpExchange exchange) throws IOException {
            // A client whose HTTP stack has no PATCH (HttpURLConnection) posts with X-HTTP-Method-Override.
            final String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            this.method = "POST".equals(exchange.getRequestMethod()) && override != null ? override.toUpperCase() : exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            this.raw = exchange.getRequestBody().readAllBytes();
            this.body = new String(raw, StandardCharsets.UTF_8);
            final String auth = headers.get("authorization");
            this.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        }

        public JSONObject json() throws org.json.JSONException {
            return new JSONObject(body.isEmpty() ? "{}" : body);
        }
    }

    public static final class Response {
        public final int status;
        public final String body;
        public final String contentType;
        /** A binary body; when set it is sent instead of {@link #body}. */
        public final byte[] bytes;

        public Response(int status, String body, String contentType) {
            this(status, body, contentType, null);
        }

        private Response(int status, String body, String contentType, byte[] bytes) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        public static Response binary(int status, byte[] bytes) {
            return new Response(status, null, "application/octet-stream", bytes);
        }

        public static Response json(int status, Object body) {
            return new Response(status, String.valueOf(body), "application/json");
        }

        public static Response ok(Object body) {
            return json(200, body);
        }

        /** 204, no body. */
        public static Response noContent() {
            return new Response(204, "", "application/json");
        }

        public static Response error(int status, String message) {
            return json(status, new JSONObject(Map.of("error", message)));
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final boolean open;
        final Handler handler;

        Route(String method, String template, boolean open, Handler handler) {
            this.method = method;
            this.names = new ArrayList<>();
            final Matcher m = Pattern.compile("\\{(\\w+)}").matcher(template);
            while (m.find()) names.add(m.group(1));
            this.pattern = Pattern.compile(template.replaceAll("\\{\\w+}", "([^/]+)"));
            this.open = open;
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    private final Set<String> deviceTokens = ConcurrentHashMap.newKeySet();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** State that the areas' endpoints keep, by area name. */
    public final Map<String, Object> state = new ConcurrentHashMap<>();

    private PortalStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts the portal on a free loopback port with every area's endpoints. */
    public static PortalStub start() throws IOException {
        return start(0);
    }

    public static PortalStub start(int port) throws IOException {
        final PortalStub portal = new PortalStub(port);
        PortalEndpoints.registerAll(portal);
        return portal;
    }

    /** The state an area keeps under {@code name}, made by {@code init} on first use. */
    @SuppressWarnings("unchecked")
    public <T> T state(String name, Supplier<T> init) {
        return (T) state.computeIfAbsent(name, k -> init.get());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** An endpoint that needs a device token the portal issued; {@code {name}} parts become params. */
    public void route(String method, String template, Handler handler) {
        routes.add(new Route(method, template, false, handler));
    }

    /** An endpoint that needs no device token. */
    public void openRoute(String method, String template, Handler handler) {
        routes.add(new Route(method, template, true, handler));
    }

    public String issueDeviceToken() {
        final String token = "dt_" + randomHex(24);
        deviceTokens.add(token);
        return token;
    }

    /** {@code bytes} random bytes in lower-case hex. */
    public static String randomHex(int bytes) {
        final byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    /** The bytes in lower-case hex. */
    public static String hex(byte[] bytes) {
        final StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    public void revokeDeviceToken(String token) {
        deviceTokens.remove(token);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            response = dispatch(new Request(exchange));
        } catch (Exception e) {
            response = Response.error(500, String.valueOf(e));
        }
        final byte[] bytes = response.bytes != null ? response.bytes : response.body == null ? new byte[0] : response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Response dispatch(Request request) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            final Matcher m = route.pattern.matcher(request.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(request.method)) continue;
            if (!route.open && (request.token == null || !deviceTokens.contains(request.token))) {
                return Response.error(401, "unauthorized");
            }
            for (int i = 0; i < route.names.size(); i++) {
                request.params.put(route.names.get(i), URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8));
            }
            return route.handler.handle(request);
        }
        return Response.error(pathKnown ? 405 : 404, pathKnown ? "method_not_allowed" : "not_found");
    }

    private static Map<String, String> parseQuery(String raw) {
        final Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            final int eq = pair.indexOf('=');
            final String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }
}
