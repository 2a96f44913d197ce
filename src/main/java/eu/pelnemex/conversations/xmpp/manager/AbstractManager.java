package eu.pelnemex.conversations.xmpp.manager;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.XmppConnection;

import im.conversations.android.xmpp.model.stanza.Iq;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** A manager of one connection that asks the server through the backend's iq requests. */
public abstract class AbstractManager {

    /** Ends the waits for answers that take too long. */
    public static final ScheduledExecutorService FUTURE_TIMEOUT_EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "future-timeouts");
        thread.setDaemon(true);
        return thread;
    });

    protected final XmppConnectionService service;
    public final XmppConnection connection;

    protected AbstractManager(Context context, XmppConnection connection) {
        this.service = (XmppConnectionService) context;
        this.connection = connection;
    }

    /** Sends the iq of the connection's account; its answer, a result or an error. */
    protected ListenableFuture<Iq> sendIq(Iq iq) {
        return Futures.transform(service.sendIq(connection.account, iq), answer -> (Iq) answer, MoreExecutors.directExecutor());
    }
}
