package co.silento.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * STAND-IN for the UnifiedPush server that the app's distributor registers with (no package serves
 * one): an external component of the local prosody ({@code up.chat.local}, stubs/prosody) with an HTTP
 * server on loopback. A {@code register} iq from an account gets an endpoint URL of its own
 * (application and instance of that account); each POST to an endpoint becomes a {@code push}
 * message to that account carrying the body. Tests and tools/start start it once per run; when
 * another run's stand-in already serves the component, that one answers.
 */
public final class PushServerStub {

    public static final String NAMESPACE = "urn:silento:push:0";
    public static final String DOMAIN = "up." + XmppHost.DOMAIN;
    /** As in stubs/prosody/prosody.cfg.lua. */
    static final int COMPONENT_PORT = 15347;
    static final String SECRET = "silento-push-stand-in";

    private static PushServerStub running;

    /** token -> {account bare JID, application, instance} */
    private final Map<String, String[]> registrations = new ConcurrentHashMap<>();
    private final HttpServer http;
    private Socket socket;
    private Writer writer;
    private volatile boolean connected;

    private PushServerStub() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/up/", this::post);
        http.start();
    }

    /** Starts prosody if needed and joins it as the push component, unless this run's stand-in is joined already. */
    public static synchronized void ensureRunning() throws IOException, InterruptedException {
        XmppHost.ensureRunning();
        if (running == null) running = new PushServerStub();
        if (!running.connected) running.connect();
    }

    private void connect() throws IOException, InterruptedException {
        // prosody opens its component port after the client port that XmppHost waits for: wait until it takes us
        for (int tries = 1; ; tries++) {
            socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(XmppHost.HOST, COMPONENT_PORT), 5000);
                break;
            } catch (ConnectException e) {
                socket.close();
                if (tries == 100) throw e;
                Thread.sleep(100);
            }
        }
        writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        final XMLStreamReader in;
        try {
            final XMLInputFactory factory = XMLInputFactory.newFactory();
            factory.setProperty(XMLInputFactory.IS_COALESCING, true);
            send("<?xml version='1.0'?><stream:stream xmlns='jabber:component:accept'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' to='" + DOMAIN + "'>");
            in = factory.createXMLStreamReader(socket.getInputStream(), "UTF-8");
            in.nextTag();
            final String id = in.getAttributeValue(null, "id");
            send("<handshake>" + sha1Hex(id + SECRET) + "</handshake>");
            final Node answer = Node.read(in);
            if (answer == null || !"handshake".equals(answer.name)) {
                socket.close();
                // another run's stand-in holds the component (conflict): that one serves the endpoints
                if (answer != null && answer.child("conflict") != null) return;
                throw new IOException("push component refused: " + (answer == null || answer.children.isEmpty() ? "stream closed" : answer.children.get(0).name));
            }
        } catch (XMLStreamException e) {
            socket.close();
            throw new IOException(e);
        }
        connected = true;
        final Thread reader = new Thread(() -> {
            try {
                while (true) {
                    final Node stanza = Node.read(in);
                    if (stanza == null) break;
                    onStanza(stanza);
                }
            } catch (XMLStreamException | IOException e) {
                // the stream ended: prosody stopped
            }
            connected = false;
        }, "push-server-stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    private void onStanza(Node stanza) throws IOException {
        final Node register = stanza.child("register");
        if (!"iq".equals(stanza.name) || !"set".equals(stanza.attrs.get("type")) || register == null) {
            if ("iq".equals(stanza.name) && ("get".equals(stanza.attrs.get("type")) || "set".equals(stanza.attrs.get("type")))) {
                send("<iq type='error' from='" + DOMAIN + "' to='" + esc(stanza.attrs.get("from")) + "' id='"
                        + esc(stanza.attrs.get("id")) + "'><error type='cancel'><feature-not-implemented"
                        + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
            }
            return;
        }
        final String from = stanza.attrs.get("from");
        final String account = from.contains("/") ? from.substring(0, from.indexOf('/')) : from;
        final String application = register.attrs.getOrDefault("application", "");
        final String instance = register.attrs.getOrDefault("instance", "");
        // One endpoint per account, application and instance: registering again hands back the same.
        String token = null;
        for (Map.Entry<String, String[]> e : registrations.entrySet()) {
            final String[] r = e.getValue();
            if (r[0].equals(account) && r[1].equals(application) && r[2].equals(instance)) token = e.getKey();
        }
        if (token == null) {
            token = PortalStub.randomHex(16);
            registrations.put(token, new String[] {account, application, instance});
        }
        send("<iq type='result' from='" + DOMAIN + "' to='" + esc(from) + "' id='" + esc(stanza.attrs.get("id"))
                + "'><registered xmlns='" + NAMESPACE + "' endpoint='http://" + XmppHost.HOST + ":"
                + http.getAddress().getPort() + "/up/" + token + "'/></iq>");
    }

    /** A POST to an endpoint: its body goes to the registration's account as a push. */
    private void post(HttpExchange exchange) throws IOException {
        final String token = exchange.getRequestURI().getPath().substring("/up/".length());
        final byte[] body = exchange.getRequestBody().readAllBytes();
        final String[] r = registrations.get(token);
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (r == null) {
            status = 404;
        } else if (!connected) {
            status = 503;
        } else {
            send("<message from='" + DOMAIN + "' to='" + esc(r[0]) + "' id='" + PortalStub.randomHex(6) + "'><push xmlns='"
                    + NAMESPACE + "' application='" + esc(r[1]) + "' instance='" + esc(r[2]) + "'>"
                    + Base64.getEncoder().encodeToString(body) + "</push></message>");
            status = 201;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private synchronized void send(String data) throws IOException {
        writer.write(data);
        writer.flush();
    }

    private static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static String sha1Hex(String s) throws IOException {
        try {
            return PortalStub.hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** One element read whole from the stream: name, attributes, children. */
    private static final class Node {
        final String name;
        final Map<String, String> attrs = new HashMap<>();
        final List<Node> children = new ArrayList<>();

        private Node(String name) {
            this.name = name;
        }

        Node child(String name) {
            for (Node c : children) if (c.name.equals(name)) return c;
            return null;
        }

        /** The next element at this level, or null at the end of the stream. */
        static Node read(XMLStreamReader in) throws XMLStreamException {
            while (in.hasNext()) {
                final int event = in.next();
                if (event == XMLStreamConstants.END_ELEMENT || event == XMLStreamConstants.END_DOCUMENT) return null;
                if (event != XMLStreamConstants.START_ELEMENT) continue;
                final Node node = new Node(in.getLocalName());
                for (int i = 0; i < in.getAttributeCount(); i++) node.attrs.put(in.getAttributeLocalName(i), in.getAttributeValue(i));
                for (Node child = read(in); child != null; child = read(in)) node.children.add(child);
                return node;
            }
            return null;
        }
    }
}
