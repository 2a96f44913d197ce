package eu.pelnemex.conversations.services;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.jingle.Media;

import java.util.ArrayList;
import java.util.Set;

/**
 * The app's self-managed Telecom connection service: XMPP calls go through the system's call
 * handling, each chat account being a phone account of its own.
 */
public class CallIntegrationConnectionService extends ConnectionService {

    public static final String EXTRA_MEDIA = "eu.pelnemex.conversations.extra.MEDIA";

    /** Asks Telecom to place a call from the account to the address, with the given media. */
    public static void placeCall(XmppConnectionService service, Account account, Jid with, Set<Media> media) {
        final TelecomManager telecom = service.getSystemService(TelecomManager.class);
        final PhoneAccountHandle handle = new PhoneAccountHandle(
                new ComponentName(service, CallIntegrationConnectionService.class), account.uuid);
        telecom.registerPhoneAccount(PhoneAccount.builder(handle, account.getJid().asBareJid().toString())
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .build());
        final ArrayList<String> mediaNames = new ArrayList<>();
        for (Media m : media) mediaNames.add(m.name());
        final Bundle callExtras = new Bundle();
        callExtras.putStringArrayList(EXTRA_MEDIA, mediaNames);
        final Bundle extras = new Bundle();
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
        extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callExtras);
        telecom.placeCall(Uri.fromParts("xmpp", with.toString(), null), extras);
    }
}
