package eu.pelnemex.conversations.services;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.ui.RtpSessionActivity;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.jingle.JingleRtpConnection;
import eu.pelnemex.conversations.xmpp.jingle.Media;
import eu.pelnemex.conversations.xmpp.manager.JingleManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The app's self-managed Telecom connection service: XMPP calls go through the system's call
 * handling, each chat account being a phone account of its own. An outgoing call the system lets
 * through is proposed to the contact and its screen opened; an incoming one gets its connection
 * here. The chat backend is bound on creation; requests that come before it is there wait for it.
 */
public class CallIntegrationConnectionService extends ConnectionService {

    public static final String EXTRA_MEDIA = "eu.pelnemex.conversations.extra.MEDIA";

    private XmppConnectionService service;
    private final List<Consumer<XmppConnectionService>> waiting = new ArrayList<>();
    private final ServiceConnection binding = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof XmppConnectionService.XmppConnectionBinder)) return;
            service = ((XmppConnectionService.XmppConnectionBinder) binder).getService();
            for (Consumer<XmppConnectionService> task : waiting) task.accept(service);
            waiting.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /** Asks Telecom to place a call from the account to the address, with the given media. */
    public static void placeCall(XmppConnectionService service, Account account, Jid with, Set<Media> media) {
        final TelecomManager telecom = service.getSystemService(TelecomManager.class);
        final PhoneAccountHandle handle = registerPhoneAccount(service, account);
        final ArrayList<String> mediaNames = new ArrayList<>();
        for (Media m : media) mediaNames.add(m.name());
        final Bundle callExtras = new Bundle();
        callExtras.putStringArrayList(EXTRA_MEDIA, mediaNames);
        final Bundle extras = new Bundle();
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
        extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callExtras);
        telecom.placeCall(Uri.fromParts("xmpp", with.toString(), null), extras);
    }

    /** Tells Telecom that the account has an incoming call from the address. */
    public static void addNewIncomingCall(XmppConnectionService service, Account account, Jid with) {
        final Bundle extras = new Bundle();
        extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts("xmpp", with.toString(), null));
        service.getSystemService(TelecomManager.class).addNewIncomingCall(registerPhoneAccount(service, account), extras);
    }

    private static PhoneAccountHandle registerPhoneAccount(XmppConnectionService service, Account account) {
        final PhoneAccountHandle handle = new PhoneAccountHandle(
                new ComponentName(service, CallIntegrationConnectionService.class), account.uuid);
        service.getSystemService(TelecomManager.class).registerPhoneAccount(
                PhoneAccount.builder(handle, account.getJid().asBareJid().toString())
                        .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                        .build());
        return handle;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, XmppConnectionService.class), binding, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(binding);
        super.onDestroy();
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
        final CallIntegration call = new CallIntegration();
        call.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        call.setDialing();
        final Jid with = Jid.of(request.getAddress().getSchemeSpecificPart());
        final Set<Media> media = EnumSet.noneOf(Media.class);
        for (String name : request.getExtras().getStringArrayList(EXTRA_MEDIA)) media.add(Media.valueOf(name));
        withService(service -> {
            final JingleManager manager = jingleManager(service, handle);
            if (manager == null) {
                call.error();
                return;
            }
            final JingleRtpConnection rtp = manager.proposeJingleRtpSession(with, media, call);
            startActivity(RtpSessionActivity.intent(this, rtp).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        });
        return call;
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
        final CallIntegration call = new CallIntegration();
        call.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        call.setRinging();
        final Jid with = Jid.of(request.getAddress().getSchemeSpecificPart());
        withService(service -> {
            final JingleManager manager = jingleManager(service, handle);
            final JingleRtpConnection rtp = manager == null ? null : manager.findIncoming(with);
            if (rtp == null) call.error(); else rtp.setCallIntegration(call);
        });
        return call;
    }

    private void withService(Consumer<XmppConnectionService> task) {
        if (service != null) task.accept(service); else waiting.add(task);
    }

    /** The calls of the account the phone account stands for, or null when it is gone or offline. */
    private static JingleManager jingleManager(XmppConnectionService service, PhoneAccountHandle handle) {
        for (Account account : service.getAccounts()) {
            if (account.uuid.equals(handle.getId()) && account.xmppConnection != null) {
                return account.xmppConnection.getManager(JingleManager.class);
            }
        }
        return null;
    }
}
