package eu.pelnemex.conversations.xmpp.manager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.XmppConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.PeerConnection;

/** The STUN/TURN servers the account's server offers (XEP-0215 external service discovery). */
public class ExternalServiceDiscoveryManager {

    static final String NAMESPACE = "urn:xmpp:extdisco:2";

    private final XmppConnection connection;
    private final Map<String, SettableFuture<Collection<PeerConnection.IceServer>>> pending = new ConcurrentHashMap<>();

    public ExternalServiceDiscoveryManager(XmppConnection connection) {
        this.connection = connection;
    }

    /** Asks the server; fails when the stream is down or the server has no such service. */
    public ListenableFuture<Collection<PeerConnection.IceServer>> getIceServers() {
        final SettableFuture<Collection<PeerConnection.IceServer>> future = SettableFuture.create();
        final String id = connection.nextId();
        final Element iq = new Element("iq").setAttribute("type", "get").setAttribute("id", id)
                .setAttribute("to", connection.account.getJid().getDomain());
        iq.addChild("services", NAMESPACE);
        pending.put(id, future);
        // socket writes stay off the caller's (main) thread
        new Thread(() -> {
            if (!connection.sendStanza(iq) && pending.remove(id) != null) {
                future.setException(new IOException("not connected"));
            }
        }).start();
        return future;
    }

    /** Takes the answer to a request of ours; false for any other stanza. */
    public boolean onIqResponse(Element iq) {
        final String type = iq.getAttribute("type");
        if (!"result".equals(type) && !"error".equals(type)) return false;
        final SettableFuture<Collection<PeerConnection.IceServer>> future = pending.remove(String.valueOf(iq.getAttribute("id")));
        if (future == null) return false;
        final Element services = iq.findChild("services", NAMESPACE);
        if ("error".equals(type) || services == null) {
            future.setException(new IOException("no external services"));
            return true;
        }
        final List<PeerConnection.IceServer> servers = new ArrayList<>();
        for (Element service : services.getChildren()) {
            final String kind = service.getAttribute("type");
            final String host = service.getAttribute("host");
            if (!"service".equals(service.getName()) || host == null
                    || !("stun".equals(kind) || "stuns".equals(kind) || "turn".equals(kind) || "turns".equals(kind))) continue;
            final String port = service.getAttribute("port");
            final String transport = service.getAttribute("transport");
            final String url = kind + ":" + (host.contains(":") ? "[" + host + "]" : host) + (port == null ? "" : ":" + port)
                    + (transport != null && kind.startsWith("turn") ? "?transport=" + transport : "");
            final PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(url);
            if (service.getAttribute("username") != null) builder.setUsername(service.getAttribute("username"));
            if (service.getAttribute("password") != null) builder.setPassword(service.getAttribute("password"));
            servers.add(builder.createIceServer());
        }
        future.set(servers);
        return true;
    }
}
