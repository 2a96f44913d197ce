package eu.pelnemex.conversations.xmpp.manager;

import android.content.Context;
import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.XmppConnection;
import eu.pelnemex.conversations.xmpp.pep.PublishOptions;

import im.conversations.android.model.Bookmark;
import im.conversations.android.model.ImmutableBookmark;
import im.conversations.android.xmpp.model.bookmark2.Extensions;
import im.conversations.android.xmpp.model.stanza.Iq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The account's room bookmarks (XEP-0402), one item each in its PEP node; the auto-join ones are joined at login. */
public class BookmarkManager extends AbstractManager {

    public static final String NAMESPACE = "urn:xmpp:bookmarks:1";
    private static final String NS_PUBSUB = "http://jabber.org/protocol/pubsub";

    private final Map<Jid, Bookmark> bookmarks = new ConcurrentHashMap<>();

    public BookmarkManager(Context context, XmppConnection connection) {
        super(context, connection);
    }

    /** Reads the bookmarks from the server and joins each room marked auto-join (run once the account is online). */
    public void fetch() {
        final Iq iq = new Iq(Iq.Type.GET);
        iq.addChild("pubsub", NS_PUBSUB).addChild("items", null).setAttribute("node", NAMESPACE);
        Futures.addCallback(sendIq(iq), new FutureCallback<Iq>() {
            @Override
            public void onSuccess(Iq answer) {
                final Element pubsub = answer.findChild("pubsub", NS_PUBSUB);
                final Element items = pubsub == null ? null : pubsub.findChild("items");
                if (answer.getType() != Iq.Type.RESULT || items == null) return; // no bookmarks yet
                for (Element item : items.getChildren()) {
                    final Element conference = item.findChild("conference", NAMESPACE);
                    if (conference == null || item.getAttribute("id") == null) continue;
                    final Bookmark bookmark = parse(Jid.of(item.getAttribute("id")).asBareJid(), conference);
                    bookmarks.put(bookmark.getAddress(), bookmark);
                    if (bookmark.isAutoJoin()) {
                        service.findOrCreateConversation(connection.account, bookmark.getAddress(), true, true, null, true);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(Config.LOGTAG, connection.account.jid + ": no bookmarks: " + t.getMessage());
            }
        }, MoreExecutors.directExecutor());
    }

    private Bookmark parse(Jid address, Element conference) {
        final String autoJoin = conference.getAttribute("autojoin");
        return new ImmutableBookmark(address, connection.account, "true".equals(autoJoin) || "1".equals(autoJoin),
                conference.getAttribute("name"), conference.findChildContent("nick"),
                conference.findChildContent("password"), extensions(conference));
    }

    private static Extensions extensions(Element conference) {
        final Element given = conference.findChild("extensions", NAMESPACE);
        if (given == null) return null;
        final Extensions extensions = new Extensions();
        for (Element child : given.getChildren()) extensions.addChild(child);
        return extensions;
    }

    /** Bookmarks the conversation's room as auto-join, keeping what its bookmark had; one that auto-joins stays as it is. */
    public void ensureBookmarkIsAutoJoin(Conversation conversation) {
        final Jid address = conversation.getJid().asBareJid();
        final Bookmark existing = bookmarks.get(address);
        if (existing != null && existing.isAutoJoin()) return;
        final ImmutableBookmark.Builder builder = ImmutableBookmark.builder();
        if (existing != null) builder.from(existing);
        builder.address(address);
        builder.account(conversation.getAccount());
        builder.isAutoJoin(true);
        final Bookmark bookmark = builder.build();
        bookmarks.put(address, bookmark);
        publish(bookmark, true);
    }

    /**
     * Publishes the bookmark into the node, asking for a private node that keeps every item; a node
     * that exists with another configuration takes it without those options.
     */
    private void publish(Bookmark bookmark, boolean withOptions) {
        final Iq iq = new Iq(Iq.Type.SET);
        final Element pubsub = iq.addChild("pubsub", NS_PUBSUB);
        final Element conference = pubsub.addChild("publish", null).setAttribute("node", NAMESPACE)
                .addChild("item", null).setAttribute("id", bookmark.getAddress().toString())
                .addChild("conference", NAMESPACE).setAttribute("autojoin", String.valueOf(bookmark.isAutoJoin()))
                .setAttribute("name", bookmark.getName());
        if (bookmark.getNick() != null) conference.addChild("nick", null).setContent(bookmark.getNick());
        if (bookmark.getPassword() != null) conference.addChild("password", null).setContent(bookmark.getPassword());
        if (bookmark.getExtensions() != null) conference.addChild(bookmark.getExtensions());
        if (withOptions) {
            final Element form = pubsub.addChild("publish-options", null).addChild("x", "jabber:x:data").setAttribute("type", "submit");
            field(form, "FORM_TYPE", NS_PUBSUB + "#publish-options").setAttribute("type", "hidden");
            field(form, "pubsub#persist_items", "true");
            field(form, "pubsub#max_items", "max");
            field(form, "pubsub#send_last_published_item", "never");
            field(form, "pubsub#access_model", "whitelist");
        }
        Futures.addCallback(sendIq(iq), new FutureCallback<Iq>() {
            @Override
            public void onSuccess(Iq answer) {
                if (withOptions && PublishOptions.preconditionNotMet(answer)) publish(bookmark, false);
                else if (answer.getType() != Iq.Type.RESULT) Log.d(Config.LOGTAG, "bookmark refused: " + answer);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(Config.LOGTAG, connection.account.jid + ": bookmark not published: " + t.getMessage());
            }
        }, MoreExecutors.directExecutor());
    }

    private static Element field(Element form, String var, String value) {
        final Element field = form.addChild("field", null).setAttribute("var", var);
        field.addChild("value", null).setContent(value);
        return field;
    }
}
