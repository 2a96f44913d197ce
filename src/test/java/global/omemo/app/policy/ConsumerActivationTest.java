package global.omemo.app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.silento.chat.ChatBackend;
import co.silento.stubs.PolicyEndpoints;
import co.silento.stubs.PortalStub;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.Jid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Consumer repair: a brand account's XMPP credentials get a device token, at most every 10 minutes. */
@RunWith(RobolectricTestRunner.class)
public class ConsumerActivationTest {

    private PortalStub portal;
    private XmppConnectionService service;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        portal = PortalStub.start();
        System.setProperty("silento.portal.brand.origin", portal.baseUrl());
        service = ChatBackend.install();
    }

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
        System.clearProperty("silento.portal.brand.origin");
        portal.stop();
    }

    private Account online(String jid, String password) {
        final Account account = new Account(Jid.of(jid), password);
        account.status = Account.STATUS_ONLINE;
        service.accounts.add(account);
        return account;
    }

    private void repair() {
        ConsumerActivation.repairInBackground(service, Runnable::run);
    }

    private void setLastAttempt(long ms) {
        context.getSharedPreferences("consumer_activation", Context.MODE_PRIVATE).edit()
                .putLong("last_attempt_ms", ms).commit();
    }

    @Test
    public void brandAccountGetsATokenOnlyOncePerTenMinutes() {
        online("other@chat.local", "pw");
        final Account alice = online("alice@chat.brand.example", "wrong");
        PolicyEndpoints.addConsumerAccount(portal, "chat.brand.example", "alice", "right");
        repair();
        assertTrue(ConsumerActivation.lastStatus(context).startsWith("portal refused"));

        alice.password = "right";
        repair();
        assertNull("throttled within 10 minutes", new PolicyManager(context).getDeviceToken());

        setLastAttempt(System.currentTimeMillis() - 11 * 60 * 1000L);
        repair();
        final PolicyManager pm = new PolicyManager(context);
        assertEquals("activated", ConsumerActivation.lastStatus(context));
        assertEquals(portal.baseUrl(), pm.getBaseUrl());
        assertEquals("alice@chat.brand.example", pm.getJid());
        assertEquals("alice@chat.brand.example", PolicyEndpoints.device(portal, pm.getDeviceToken()).jid);
    }

    @Test
    public void aClockBeforeTheLastAttemptDoesNotThrottleAndOnlyEligibleAccountsCount() {
        final Account bob = online("bob@brand.example", "pw");
        PolicyEndpoints.addConsumerAccount(portal, "brand.example", "bob", "pw");
        setLastAttempt(System.currentTimeMillis() + 60 * 60 * 1000L);
        bob.status = Account.STATUS_CONNECTING;
        online("carol@notbrand.example", "pw");
        online("dave@brand.example", "");
        repair();
        assertEquals("no eligible account (3 total, 1 offline, 1 other domain, 1 no stored password; expecting brand.example)",
                ConsumerActivation.lastStatus(context));

        bob.status = Account.STATUS_ONLINE;
        repair();
        assertEquals("activated", ConsumerActivation.lastStatus(context));

        ConsumerActivation.repairInBackground(context, Runnable::run);
        assertEquals("waiting for the background service", ConsumerActivation.lastStatus(context));
    }
}
