package co.silento.stubs;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * STAND-IN for the Secure Radio relay (no package serves it), on loopback over TLS with a
 * certificate of its own that the test JVM trusts. Its WebSocket at /relay does the relay's work:
 * hello with a portal-issued token, per-socket topic subscriptions, one floor holder per topic
 * (pub / busy), fan-out of the holder's binary frames to the topic's other subscribers, and
 * end-of-stream. Every other request is passed on to the portal stand-in, so
 * {@link #httpsBaseUrl()} is the portal over https, which the radio requires.
 */
public final class PttRelayStub {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static SSLSocketFactory sslSocketFactory;

    private final PortalStub portal;
    private final MockWebServer server = new MockWebServer();
    private final OkHttpClient forward = new OkHttpClient();
    /** Subscribed topics of each socket. */
    private final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();
    /** The socket holding each topic's floor, and its publication. */
    private final Map<String, WebSocket> floor = new ConcurrentHashMap<>();
    private final Map<String, String> publications = new ConcurrentHashMap<>();
    /** Frames fanned out, for tests. */
    public volatile int framesRelayed;

    private PttRelayStub(PortalStub portal) {
        this.portal = portal;
    }

    /** Starts the relay in front of {@code portal}. */
    public static PttRelayStub start(PortalStub portal) throws IOException {
        final PttRelayStub relay = new PttRelayStub(portal);
        relay.server.useHttps(sslSocketFactory(), false);
        relay.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return relay.dispatch(request);
            }
        });
        relay.server.start(InetAddress.getLoopbackAddress(), 0);
        return relay;
    }

    /** The portal, over https. */
    public String httpsBaseUrl() {
        return "https://127.0.0.1:" + server.getPort();
    }

    public String wssUrl() {
        return "wss://127.0.0.1:" + server.getPort() + "/relay";
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /**
     * The relay's loopback certificate (stubs/portal/ptt-relay-key.p12); the test JVM trusts it
     * through stubs/portal/ptt-relay-trust.p12, which the pom names as javax.net.ssl.trustStore so
     * that every client the app builds, whenever it builds it, trusts the relay.
     */
    private static synchronized SSLSocketFactory sslSocketFactory() throws IOException {
        if (sslSocketFactory != null) return sslSocketFactory;
        try (InputStream in = new FileInputStream(new File(System.getProperty("silento.ptt.relay.keystore",
                "stubs/portal/ptt-relay-key.p12")))) {
            final KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD);
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            sslSocketFactory = context.getSocketFactory();
            return sslSocketFactory;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private MockResponse dispatch(RecordedRequest request) {
        if ("/relay".equals(request.getPath())) return new MockResponse().withWebSocketUpgrade(new Socket());
        try {
            final Request.Builder to = new Request.Builder().url(portal.baseUrl() + request.getPath());
            for (String name : request.getHeaders().names()) {
                if (name.equalsIgnoreCase("Authorization") || name.toLowerCase().startsWith("x-")) {
                    to.header(name, request.getHeader(name));
                }
            }
            final String type = request.getHeader("Content-Type");
            final boolean hasBody = !"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod());
            to.method(request.getMethod(), hasBody ? RequestBody.create(request.getBody().readByteArray(),
                    type == null ? null : MediaType.parse(type)) : null);
            try (Response response = forward.newCall(to.build()).execute()) {
                final MockResponse out = new MockResponse().setResponseCode(response.code())
                        .setBody(new Buffer().write(response.body() == null ? new byte[0] : response.body().bytes()));
                final String contentType = response.header("Content-Type");
                if (contentType != null) out.setHeader("Content-Type", contentType);
                return out;
            }
        } catch (IOException e) {
            return new MockResponse().setResponseCode(502).setBody(String.valueOf(e));
        }
    }

    /** One client's relay socket. */
    private final class Socket extends WebSocketListener {
        private boolean authenticated;
        private String published;

        @Override
        public void onMessage(WebSocket ws, String text) {
            try {
                final JSONObject m = new JSONObject(text);
                final String t = m.optString("t");
                if ("hello".equals(t)) {
                    authenticated = PttEndpoints.relayTokens(portal).contains(m.optString("token"));
                    ws.send(authenticated ? "{\"t\":\"ok\",\"ping\":30}" : "{\"t\":\"error\",\"error\":\"bad_token\"}");
                    if (authenticated) subscriptions.put(ws, ConcurrentHashMap.newKeySet());
                    return;
                }
                if (!authenticated) {
                    ws.send("{\"t\":\"error\",\"error\":\"not_authenticated\"}");
                    return;
                }
                switch (t) {
                    case "sub": {
                        final JSONArray topics = m.getJSONArray("tok");
                        for (int i = 0; i < topics.length(); i++) subscriptions.get(ws).add(topics.getString(i));
                        ws.send("{\"t\":\"sub_ok\"}");
                        break;
                    }
                    case "unsub": {
                        final JSONArray topics = m.getJSONArray("tok");
                        for (int i = 0; i < topics.length(); i++) subscriptions.get(ws).remove(topics.getString(i));
                        break;
                    }
                    case "pub": {
                        final String topic = m.getString("tok");
                        final String publication = m.getString("burst") + "/" + m.getString("psecret");
                        final WebSocket holder = floor.putIfAbsent(topic, ws);
                        if (holder == null || holder == ws || publication.equals(publications.get(topic))) {
                            floor.put(topic, ws);
                            publications.put(topic, publication);
                            published = topic;
                            ws.send("{\"t\":\"pub_ok\"}");
                        } else {
                            ws.send("{\"t\":\"busy\"}");
                        }
                        break;
                    }
                    case "eos":
                        if (published != null) release(ws, published);
                        break;
                    default:
                        ws.send("{\"t\":\"error\",\"error\":\"unknown\"}");
                }
            } catch (org.json.JSONException e) {
                ws.send("{\"t\":\"error\",\"error\":\"bad_message\"}");
            }
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            if (published == null || floor.get(published) != ws || bytes.size() < 18) return;
            final byte[] token = Arrays.copyOfRange(bytes.toByteArray(), 2, 18);
            if (!published.equals(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(token))) return;
            for (Map.Entry<WebSocket, Set<String>> e : subscriptions.entrySet()) {
                if (e.getKey() != ws && e.getValue().contains(published)) e.getKey().send(bytes);
            }
            framesRelayed++;
        }

        /** Frees the floor and tells the topic's other subscribers the stream ended. */
        private void release(WebSocket ws, String topic) {
            if (!floor.remove(topic, ws)) return;
            publications.remove(topic);
            published = null;
            final String eos = "{\"t\":\"eos\",\"tok\":\"" + topic + "\",\"advisory\":false}";
            for (Map.Entry<WebSocket, Set<String>> e : subscriptions.entrySet()) {
                if (e.getKey() != ws && e.getValue().contains(topic)) e.getKey().send(eos);
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            gone(ws);
            ws.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            gone(ws);
        }

        private void gone(WebSocket ws) {
            if (published != null) release(ws, published);
            subscriptions.remove(ws);
        }
    }
}
