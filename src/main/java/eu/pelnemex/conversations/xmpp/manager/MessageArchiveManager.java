package eu.pelnemex.conversations.xmpp.manager;

import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.XmppConnection;
import eu.pelnemex.conversations.xmpp.mam.MamReference;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The account's message archive on its server (XEP-0313, prosody's mod_mam): queries a chat's
 * history page by page and hands each archived message to the service.
 */
public class MessageArchiveManager {

    public static final String NAMESPACE = "urn:xmpp:mam:2";
    private static final int PAGE_SIZE = 50;

    /** One query of a chat's history, between two points in time (ms). */
    public static final class Query {
        public final Conversation conversation;
        public final long start;
        public final long end;
        final String queryId = UUID.randomUUID().toString();

        Query(Conversation conversation, long start, long end) {
            this.conversation = conversation;
            this.start = start;
            this.end = end;
        }
    }

    private final XmppConnectionService service;
    private final XmppConnection connection;
    private final Map<String, Query> running = new ConcurrentHashMap<>();

    public MessageArchiveManager(XmppConnectionService service, XmppConnection connection) {
        this.service = service;
        this.connection = connection;
    }

    /**
     * Fetches the chat's archived messages from {@code start} up to {@code end}; null when refused:
     * a chat whose messages burn keeps nothing older than its burn time, so history before that
     * is not fetched back. No catch-up queries run in this program (messages arrive live), so
     * {@code allowCatchup} changes nothing.
     */
    public Query query(Conversation conversation, MamReference start, long end, boolean allowCatchup) {
        final long retention = conversation.getLongAttribute("burn_default_seconds") * 1000;
        if (retention > 0 && start.timestamp < System.currentTimeMillis() - retention) return null;
        final Query query = new Query(conversation, start.timestamp, end);
        running.put(query.queryId, query);
        new Thread(() -> page(query, null)).start(); // off the caller's (main) thread
        return query;
    }

    /** Asks for the page of the query after the archive id {@code after} (the first page when null). */
    private void page(Query query, String after) {
        final Element iq = new Element("iq").setAttribute("type", "set");
        final Element request = iq.addChild("query", NAMESPACE).setAttribute("queryid", query.queryId);
        final Element form = request.addChild("x", "jabber:x:data").setAttribute("type", "submit");
        field(form, "FORM_TYPE", NAMESPACE).setAttribute("type", "hidden");
        field(form, "with", query.conversation.contactJid.asBareJid().toString());
        field(form, "start", format(query.start));
        field(form, "end", format(query.end));
        final Element set = request.addChild("set", "http://jabber.org/protocol/rsm");
        set.addChild("max", null).setContent(String.valueOf(PAGE_SIZE));
        if (after != null) set.addChild("after", null).setContent(after);
        Futures.addCallback(service.sendIq(connection.account, iq), new FutureCallback<Element>() {
            @Override
            public void onSuccess(Element answer) {
                final Element fin = answer.findChild("fin", NAMESPACE);
                final Element last = fin == null ? null : fin.findChild("set", "http://jabber.org/protocol/rsm");
                final String lastId = last == null ? null : last.findChildContent("last");
                if (fin != null && !"true".equals(fin.getAttribute("complete")) && lastId != null) {
                    page(query, lastId);
                    return;
                }
                if (fin == null) Log.d(Config.LOGTAG, connection.account.getJid() + ": archive query refused");
                running.remove(query.queryId);
                query.conversation.messagesLeftOnServer = false;
                service.updateConversationUi();
            }

            @Override
            public void onFailure(Throwable t) {
                running.remove(query.queryId);
                Log.d(Config.LOGTAG, connection.account.getJid() + ": archive query failed: " + t.getMessage());
            }
        }, MoreExecutors.directExecutor());
    }

    private static Element field(Element form, String name, String value) {
        final Element field = form.addChild("field", null).setAttribute("var", name);
        field.addChild("value", null).setContent(value);
        return field;
    }

    /** Takes a result of a running query of ours; false for any other stanza. */
    public boolean onMessage(Element stanza) {
        final Element result = stanza.findChild("result", NAMESPACE);
        if (result == null) return false;
        final String from = stanza.getAttribute("from");
        // only the account's own archive answers; a result from anyone else is dropped
        if (from != null && !Jid.of(from).asBareJid().equals(connection.account.getJid().asBareJid())) return true;
        final Query query = running.get(String.valueOf(result.getAttribute("queryid")));
        final Element forwarded = result.findChild("forwarded", "urn:xmpp:forward:0");
        final Element message = forwarded == null ? null : forwarded.findChild("message");
        final Element delay = forwarded == null ? null : forwarded.findChild("delay", "urn:xmpp:delay");
        if (query == null || message == null || delay == null) return true;
        try {
            service.onArchivedMessage(query.conversation, message, parse(delay.getAttribute("stamp")));
        } catch (ParseException | IllegalArgumentException e) {
            Log.d(Config.LOGTAG, connection.account.getJid() + ": dropped an archived message: " + e.getMessage());
        }
        return true;
    }

    /** XEP-0082 date and time in UTC. */
    private static String format(long time) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static long parse(String stamp) throws ParseException {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(String.valueOf(stamp)).getTime();
    }
}
