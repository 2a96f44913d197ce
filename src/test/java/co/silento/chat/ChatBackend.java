package co.silento.chat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import co.silento.stubs.XmppHost;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.Jid;

import global.omemo.app.ptt.PttManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the chat backend the way the system would for the app's screens (the service
 * created, its binder handed to every bindService), against the local prosody.
 */
public final class ChatBackend {

    private static ServiceController<XmppConnectionService> controller;

    private ChatBackend() {}

    /** A fresh service over a fresh database, bound by the screens that start after this. */
    public static XmppConnectionService install() throws Exception {
        XmppHost.ensureRunning();
        resetDatabase();
        // the radio manager is one per process, bound to the application of the test that first asked for it
        final Field radio = PttManager.class.getDeclaredField("instance");
        radio.setAccessible(true);
        radio.set(null, null);
        controller = Robolectric.buildService(XmppConnectionService.class).create();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XmppConnectionService.class), controller.get().onBind(null));
        return controller.get();
    }

    /** Stops the service (its connections end) and forgets the database. */
    public static void shutdown() throws Exception {
        if (controller != null) controller.destroy();
        controller = null;
        resetDatabase();
    }

    private static void resetDatabase() throws Exception {
        final Field instance = DatabaseBackend.class.getDeclaredField("instance");
        instance.setAccessible(true);
        final DatabaseBackend current = (DatabaseBackend) instance.get(null);
        if (current != null) current.close();
        instance.set(null, null);
    }

    /** A new account registered on prosody, added to the service and logged in. */
    public static Account newAccount(XmppConnectionService service) throws Exception {
        final String user = "t" + UUID.randomUUID().toString().substring(0, 8);
        XmppHost.register(user, "pw-" + user);
        final Account account = new Account(Jid.of(user + "@" + XmppHost.DOMAIN), "pw-" + user);
        account.hostname = XmppHost.HOST;
        account.port = XmppHost.PORT;
        service.createAccount(account);
        await(() -> account.status == Account.STATUS_ONLINE);
        // its OMEMO device is published (the server has sent the account's own device list back)
        await(() -> account.getAxolotlService() != null
                && account.getAxolotlService().fetchDeviceListStatus.containsKey(account.getJid().asBareJid()));
        return account;
    }

    /** Runs the main looper until {@code condition} holds, for at most 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(30);
        }
        fail("condition not met in time");
    }
}
