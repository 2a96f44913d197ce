package eu.pelnemex.conversations.xmpp;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.crypto.axolotl.AxolotlService;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.manager.AdHocCommandsManager;
import eu.pelnemex.conversations.xmpp.manager.BookmarkManager;
import eu.pelnemex.conversations.xmpp.manager.EasyOnboardingManager;
import eu.pelnemex.conversations.xmpp.manager.ExternalServiceDiscoveryManager;
import eu.pelnemex.conversations.xmpp.manager.JingleManager;
import eu.pelnemex.conversations.xmpp.manager.JingleMessageManager;
import eu.pelnemex.conversations.xmpp.manager.MessageArchiveManager;
import eu.pelnemex.conversations.xmpp.manager.MultiUserChatManager;
import eu.pelnemex.conversations.xmpp.manager.PresenceManager;

import im.conversations.android.xmpp.model.stanza.Iq;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One account's client-to-server stream over TCP: SASL PLAIN login, resource binding, then the
 * stanza loop that hands iq, presence and message elements to the listener. TLS is not offered
 * here, so it is meant for a server on this machine that allows plain login: the password goes
 * out only when the socket's peer is a loopback address.
 */
public class XmppConnection implements Runnable {

    public interface Listener {
        void onStatusChanged(Account account);

        void onOnline(Account account);

        void onStanza(Account account, Element stanza);

        /** The server asks for a captcha before it registers the account; answer through {@link #captchaAnswer}. */
        default void onCaptchaRequested(Account account, im.conversations.android.xmpp.model.data.Data data, android.graphics.Bitmap captcha) {}
    }

    private static final String NS_REGISTER = "jabber:iq:register";
    /** The filled captcha form, or null when the user gave up; set while a registration waits for it. */
    public volatile com.google.common.util.concurrent.SettableFuture<im.conversations.android.xmpp.model.data.Data> captchaAnswer;

    public final Account account;
    private final Listener listener;
    private final AtomicInteger ids = new AtomicInteger();
    private Socket socket;
    private Writer writer;
    private XmlPullParser parser;
    private InputStream in;
    private volatile boolean closed;
    private Jid boundJid;
    /** The account's OMEMO; null until OMEMO is set up for it. */
    public AxolotlService axolotlService;
    private final Map<Class<?>, Object> managers = new HashMap<>();

    public XmppConnection(Account account, Listener listener) {
        this.account = account;
        this.listener = listener;
    }

    public Jid getBoundJid() {
        return boundJid;
    }

    /** The account's OMEMO on this device, made on first use. */
    public synchronized AxolotlService getAxolotlService() {
        if (axolotlService == null) axolotlService = new AxolotlService((Context) listener, account);
        return axolotlService;
    }

    /** The connection's manager of that type (presence, group chats), made on first use. */
    public <T> T getManager(Class<T> type) {
        synchronized (managers) {
            Object manager = managers.get(type);
            if (manager == null) {
                if (type == PresenceManager.class) manager = new PresenceManager((Context) listener, this);
                else if (type == MultiUserChatManager.class) manager = new MultiUserChatManager();
                else if (type == ExternalServiceDiscoveryManager.class) manager = new ExternalServiceDiscoveryManager(this);
                else if (type == JingleManager.class) manager = new JingleManager((Context) listener, this);
                else if (type == JingleMessageManager.class) manager = new JingleMessageManager(this);
                else if (type == MessageArchiveManager.class) manager = new MessageArchiveManager((XmppConnectionService) listener, this);
                else if (type == BookmarkManager.class) manager = new BookmarkManager((Context) listener, this);
                else if (type == EasyOnboardingManager.class) manager = new EasyOnboardingManager((Context) listener, this);
                else if (type == AdHocCommandsManager.class) manager = new AdHocCommandsManager((Context) listener, this);
                else throw new IllegalArgumentException(type.getName());
                managers.put(type, manager);
            }
            return type.cast(manager);
        }
    }

    public String nextId() {
        return "s" + ids.incrementAndGet();
    }

    @Override
    public void run() {
        setStatus(Account.STATUS_CONNECTING);
        try {
            connect();
            listener.onOnline(account);
            while (!closed) {
                final Element stanza = readElement();
                if (stanza == null) break;
                listener.onStanza(account, stanza);
            }
            if (!closed) setStatus(Account.STATUS_OFFLINE);
        } catch (SecurityException e) {
            Log.d(Config.LOGTAG, account.jid + ": login refused");
            setStatus(Account.STATUS_UNAUTHORIZED);
        } catch (IOException | XmlPullParserException e) {
            Log.d(Config.LOGTAG, account.jid + ": connection ended: " + e.getMessage());
            if (!closed) setStatus(socket == null || !socket.isConnected()
                    ? Account.STATUS_SERVER_NOT_FOUND : Account.STATUS_OFFLINE);
        } finally {
            closeSocket();
            if (axolotlService != null) axolotlService.onStreamEnded();
        }
    }

    private void connect() throws IOException, XmlPullParserException {
        final String host = account.hostname != null ? account.hostname : account.jid.getDomain();
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, account.port), 15000);
        if (!socket.getInetAddress().isLoopbackAddress()) throw new SecurityException("no TLS to " + host);
        in = socket.getInputStream();
        writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Element features = openStream();
        if (account.isOptionSet(Account.OPTION_REGISTER)) register();
        final Element mechanisms = features.findChild("mechanisms", "urn:ietf:params:xml:ns:xmpp-sasl");
        boolean plain = false;
        if (mechanisms != null) {
            for (Element m : mechanisms.getChildren()) plain |= "PLAIN".equals(m.getContent());
        }
        if (!plain) throw new IOException("server offers no PLAIN login");
        final String credentials = "\0" + account.jid.getLocal() + "\0" + account.password;
        write(new Element("auth", "urn:ietf:params:xml:ns:xmpp-sasl").setAttribute("mechanism", "PLAIN")
                .setContent(Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .toString());
        final Element result = readElement();
        if (result == null || !"success".equals(result.getName())) throw new SecurityException("auth");
        features = openStream();
        if (!features.hasChild("bind", "urn:ietf:params:xml:ns:xmpp-bind")) throw new IOException("no bind");
        final Element bind = new Element("iq").setAttribute("type", "set").setAttribute("id", nextId());
        bind.addChild("bind", "urn:ietf:params:xml:ns:xmpp-bind").addChild("resource", null)
                .setContent("chat-" + account.uuid.substring(0, 8)); // one per device of the account
        write(bind.toString());
        final Element bound = readElement();
        final Element bindResult = bound == null ? null : bound.findChild("bind");
        if (bindResult == null || bindResult.findChildContent("jid") == null) throw new IOException("bind failed");
        boundJid = Jid.of(bindResult.findChildContent("jid"));
        setStatus(Account.STATUS_ONLINE);
    }

    /** Registers the account on its server (XEP-0077), with the captcha (XEP-0158) the server may ask for. */
    private void register() throws IOException, XmlPullParserException {
        final Element get = new Element("iq").setAttribute("type", "get").setAttribute("id", nextId());
        get.addChild("query", NS_REGISTER);
        write(get.toString());
        final Element form = readElement();
        final Element query = form == null ? null : form.findChild("query", NS_REGISTER);
        if (query == null) throw new SecurityException("no registration");
        final Element x = query.findChild("x", im.conversations.android.xmpp.model.data.Data.NAMESPACE);
        final Element bob = query.hasChild("data", "urn:xmpp:bob") ? query.findChild("data", "urn:xmpp:bob") : form.findChild("data", "urn:xmpp:bob");
        final Element set = new Element("iq").setAttribute("type", "set").setAttribute("id", nextId());
        if (x != null && bob != null) {
            final im.conversations.android.xmpp.model.data.Data data = new im.conversations.android.xmpp.model.data.Data(x);
            data.put("username", account.jid.getLocal());
            data.put("password", account.password);
            final byte[] image = Base64.decode(bob.getContent(), Base64.DEFAULT);
            captchaAnswer = com.google.common.util.concurrent.SettableFuture.create();
            listener.onCaptchaRequested(account, data, android.graphics.BitmapFactory.decodeByteArray(image, 0, image.length));
            final im.conversations.android.xmpp.model.data.Data answer;
            try {
                answer = captchaAnswer.get(5, java.util.concurrent.TimeUnit.MINUTES);
            } catch (Exception e) {
                throw new IOException("no captcha answer", e);
            }
            if (answer == null) throw new SecurityException("captcha cancelled");
            set.addChild("query", NS_REGISTER).addChild(answer);
        } else {
            final Element fields = set.addChild("query", NS_REGISTER);
            fields.addChild("username", null).setContent(account.jid.getLocal());
            fields.addChild("password", null).setContent(account.password);
        }
        write(set.toString());
        final Element result = readElement();
        if (result == null || !"result".equals(result.getAttribute("type"))) throw new SecurityException("registration refused");
        account.setOption(Account.OPTION_REGISTER, false);
        eu.pelnemex.conversations.persistance.DatabaseBackend.getInstance((Context) listener).updateAccount(account);
    }

    /** Sends the stream header and returns the server's stream features. */
    private Element openStream() throws IOException, XmlPullParserException {
        write("<?xml version='1.0'?><stream:stream to='" + Element.escape(account.jid.getDomain())
                + "' version='1.0' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
        parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, "UTF-8");
        while (parser.next() != XmlPullParser.START_TAG) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) throw new IOException("stream closed");
        }
        if (!"stream".equals(parser.getName())) throw new IOException("not a stream");
        final Element features = readElement();
        if (features == null || !"features".equals(features.getName())) throw new IOException("no features");
        return features;
    }

    /** The next top-level element of the stream, or null when the stream ends. */
    private Element readElement() throws IOException, XmlPullParserException {
        int event;
        do {
            event = parser.next();
            if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) return null;
        } while (event != XmlPullParser.START_TAG);
        return readCurrent();
    }

    private Element readCurrent() throws IOException, XmlPullParserException {
        final Element element = "iq".equals(parser.getName()) ? new Iq(parser.getNamespace()) : new Element(parser.getName(), parser.getNamespace());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        final StringBuilder text = new StringBuilder();
        while (true) {
            final int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                element.addChild(readCurrent());
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                if (text.length() > 0) element.setContent(text.toString());
                return element;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new IOException("stream ended inside " + element.getName());
            }
        }
    }

    /** True once {@link #disconnect()} ended it on purpose. */
    public boolean isClosed() {
        return closed;
    }

    public boolean isOnline() {
        return account.status == Account.STATUS_ONLINE && !closed;
    }

    /** Sends a stanza; false when the stream is not up. */
    public boolean sendStanza(Element stanza) {
        if (!isOnline()) return false;
        try {
            write(stanza.toString());
            return true;
        } catch (IOException e) {
            Log.d(Config.LOGTAG, account.jid + ": could not send: " + e.getMessage());
            return false;
        }
    }

    private synchronized void write(String data) throws IOException {
        writer.write(data);
        writer.flush();
    }

    /** Ends the stream; its socket I/O runs on a thread of its own, as callers are on the main thread. */
    public void disconnect() {
        closed = true;
        new Thread(() -> {
            try {
                if (writer != null) write("</stream:stream>");
            } catch (IOException ignored) {
                // the socket is closed below either way
            }
            closeSocket();
        }).start();
        setStatus(Account.STATUS_OFFLINE);
    }

    private void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // nothing left to do with it
        }
    }

    private void setStatus(int status) {
        account.status = status;
        listener.onStatusChanged(account);
    }
}
