package co.silento.chat;

import static co.silento.chat.ChatBackend.await;

import co.silento.stubs.PushServerStub;
import co.silento.stubs.XmppHost;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.services.XmppConnectionService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Test helper: the activated device with the chat backend started (prosody from a cold start) and an account online, once both its push endpoints reached the portal. */
public final class PushedDevice {

    public final XmppConnectionService service;
    public final Account account;
    /** What the portal holds of the endpoints posted to it. */
    public final List<JSONObject> posted;

    private PushedDevice(ActivatedPortal activated) throws Exception {
        XmppHost.stop(); // a cold start, as tools/start's: the push server joins prosody as it comes up
        PushServerStub.ensureRunning();
        service = ChatBackend.install();
        account = ChatBackend.newAccount(service);
        posted = activated.portal.state("push-endpoints", () -> Collections.synchronizedList(new ArrayList<>()));
        await(() -> posted.size() == 2);
    }

    public static PushedDevice online(ActivatedPortal activated) throws Exception {
        return new PushedDevice(activated);
    }
}
