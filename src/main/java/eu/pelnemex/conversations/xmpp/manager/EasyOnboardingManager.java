package eu.pelnemex.conversations.xmpp.manager;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.XmppConnection;

import im.conversations.android.xmpp.model.commands.Command;
import im.conversations.android.xmpp.model.stanza.Iq;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Invites to the server (XEP-0401): which of the account's server's ad-hoc commands make them. */
public class EasyOnboardingManager extends AbstractManager {

    public static final Duration INVITE_TIMEOUT = Duration.ofSeconds(10);

    /** The server's commands the account may run: node to the address that runs it. */
    private final Map<String, Jid> commands = new ConcurrentHashMap<>();

    public EasyOnboardingManager(Context context, XmppConnection connection) {
        super(context, connection);
    }

    /** Asks the account's server for its commands (run once the account is online). */
    public void discoverCommands() {
        final Iq iq = new Iq(Iq.Type.GET);
        iq.setAttribute("to", connection.account.jid.getDomain());
        iq.addChild("query", "http://jabber.org/protocol/disco#items").setAttribute("node", Command.NAMESPACE);
        Futures.addCallback(sendIq(iq), new FutureCallback<Iq>() {
            @Override
            public void onSuccess(Iq answer) {
                final Element query = answer.findChild("query");
                if (answer.getType() != Iq.Type.RESULT || query == null) return;
                for (Element item : query.getChildren()) {
                    if (item.getAttribute("node") != null && item.getAttribute("jid") != null) {
                        commands.put(item.getAttribute("node"), Jid.of(item.getAttribute("jid")));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(Config.LOGTAG, connection.account.jid + ": no ad-hoc commands: " + t.getMessage());
            }
        }, MoreExecutors.directExecutor());
    }

    public Optional<Jid> getAddressForCommand(String node) {
        return Optional.fromNullable(commands.get(node));
    }

    /** The invite link of the invite command's answer: its web page, else its xmpp: URI. */
    public Uri inviteOf(Element command) {
        String link = null;
        final Element form = command.findChild("x", "jabber:x:data");
        for (Element field : form == null ? java.util.Collections.<Element>emptyList() : form.getChildren()) {
            final String var = field.getAttribute("var");
            if (("landing-url".equals(var) || "uri".equals(var) && link == null) && field.findChildContent("value") != null) {
                link = field.findChildContent("value");
            }
        }
        if (link == null) throw new IllegalStateException("the invite command gave no link");
        return Uri.parse(link);
    }

    /** Where the server makes no invite: the account's own shareable link. */
    public Uri shareableUriInstead(Throwable reason) {
        Log.d(Config.LOGTAG, connection.account.jid + ": no invite from the server: " + reason.getMessage());
        return connection.account.getShareableUri();
    }
}
