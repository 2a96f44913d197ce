package eu.pelnemex.conversations.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import co.silento.chat.R;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.persistance.UnifiedPushDatabase;
import eu.pelnemex.conversations.xml.Element;

import global.omemo.app.notify.PushMessageReceiver;
import global.omemo.app.notify.WorldPhonePushRegistration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This device's UnifiedPush distributor over XMPP. When the push account (pref {@code up_push_account})
 * comes online, each application instance of {@link UnifiedPushDatabase} is registered with the push
 * server (pref {@code up_push_server}); an endpoint the server hands back that is new is stored and
 * published. Each push the server sends is handed to the app's push receiver when it names an instance
 * registered on that account with that server; any other push is dropped.
 */
public class UnifiedPushDistributor {

    public static final String NAMESPACE = "urn:silento:push:0";

    private final Context context;
    /** account uuid and iq id -> {application, instance, push server} of a registration asked for */
    private final Map<String, String[]> pending = new ConcurrentHashMap<>();

    public UnifiedPushDistributor(Context context) {
        this.context = context;
    }

    /** Prepares the registrations with the account that came online, and registers them when it is the push account. */
    public void onOnline(Account account) {
        // iq ids start again on each connection: what an earlier one asked is not answered any more
        pending.keySet().removeIf(key -> key.startsWith(account.getUuid() + "/"));
        WorldPhonePushRegistration.prepare(context, account);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!account.getJid().asBareJid().toString().equals(preferences.getString("up_push_account", null))) return;
        final String stored = preferences.getString("up_push_server", null);
        final String server = stored == null || stored.trim().isEmpty()
                ? context.getString(R.string.default_push_server) : stored.trim();
        for (String[] registration : UnifiedPushDatabase.getInstance(context).getRegistrations()) {
            final String id = account.xmppConnection.nextId();
            final Element iq = new Element("iq").setAttribute("type", "set").setAttribute("id", id).setAttribute("to", server);
            iq.addChild("register", NAMESPACE).setAttribute("application", registration[0])
                    .setAttribute("instance", registration[1]);
            pending.put(account.getUuid() + "/" + id, new String[] {registration[0], registration[1], server});
            if (!account.xmppConnection.sendStanza(iq)) pending.remove(account.getUuid() + "/" + id);
        }
    }

    /** Takes the push server's answer to a registration; false for any other iq. */
    public boolean onIqResponse(Account account, Element iq) {
        final String type = iq.getAttribute("type");
        if (!"result".equals(type) && !"error".equals(type)) return false;
        final String key = account.getUuid() + "/" + iq.getAttribute("id");
        final String[] asked = pending.get(key);
        if (asked == null || !asked[2].equals(iq.getAttribute("from"))) return false;
        pending.remove(key);
        final Element registered = iq.findChild("registered", NAMESPACE);
        final String endpoint = registered == null ? null : registered.getAttribute("endpoint");
        if ("error".equals(type) || endpoint == null || endpoint.isEmpty()) {
            Log.d(Config.LOGTAG, account.getJid() + ": push server refused " + asked[1]);
        } else if (UnifiedPushDatabase.getInstance(context).setEndpoint(asked[0], asked[1], account.getUuid(), asked[2], endpoint)) {
            WorldPhonePushRegistration.publish(context, asked[0], asked[1], endpoint);
        }
        return true;
    }

    /** Takes a push message: hands it to the push receiver, or drops it; false for any other message. */
    public boolean onMessage(Account account, Element message) {
        final Element push = message.findChild("push", NAMESPACE);
        if (push == null) return false;
        final String from = message.getAttribute("from");
        final String instance = push.getAttribute("instance");
        final UnifiedPushDatabase.ApplicationEndpoint held = from == null || instance == null ? null
                : UnifiedPushDatabase.getInstance(context).getEndpoint(account.getUuid(), from, instance);
        if (held == null || !held.application.equals(push.getAttribute("application"))) {
            Log.d(Config.LOGTAG, account.getJid() + ": dropped a push for no registration of " + from);
            return true;
        }
        final byte[] payload;
        try {
            payload = Base64.decode(String.valueOf(push.getContent()), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return true;
        }
        context.sendBroadcast(new Intent(context, PushMessageReceiver.class).setAction(PushMessageReceiver.ACTION_MESSAGE)
                .putExtra(PushMessageReceiver.EXTRA_APPLICATION, held.application)
                .putExtra(PushMessageReceiver.EXTRA_INSTANCE, instance)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, payload));
        return true;
    }
}
