/*
 * Runs a single group video session per process for a private, non-anonymous group conversation
 * the user is in, carrying its signaling as OMEMO-encrypted chat messages. A pane registers
 * through attachPane, which first detaches any earlier pane. join fetches ICE servers
 * asynchronously, and finishJoin then builds and starts a SecureVideoEngine on the main thread.
 * The engine's outgoing control strings go out through sendControl, and incoming control messages
 * pass the filters in maybeHandleIncoming before reaching the engine. The active controller,
 * conversation, service, engine and startup token are shared state guarded by the instance
 * monitor, and leave or detachPane tear down the engine and audio routing.
 */
package global.omemo.app.securevideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import co.silento.chat.R;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import eu.pelnemex.conversations.AppSettings;
import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Conversational;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.entities.MucOptions;
import eu.pelnemex.conversations.services.AppRTCAudioManager;
import eu.pelnemex.conversations.services.CallIntegration;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.utils.SecureVideoWire;
import eu.pelnemex.conversations.xmpp.XmppConnection;
import eu.pelnemex.conversations.xmpp.manager.ExternalServiceDiscoveryManager;

import im.conversations.android.xmpp.model.muc.Affiliation;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public final class SecureVideoManager {
    /**
     * How far ahead of the local clock a sender's timestamp may be: maybeHandleIncoming rejects a
     * signal stamped more than 120 seconds in the future.
     */
    private static final long MAX_CLOCK_SKEW_MS = 120_000L;
    /**
     * Created lazily under the class lock in get.
     */
    private static volatile SecureVideoManager instance;

    private final Context appContext;
    /**
     * Moves ICE lookup results and outgoing sends onto the main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SecureVideoPaneController activeController;
    private Conversation activeConversation;
    private XmppConnectionService activeService;
    private AppRTCAudioManager audioManager;
    private SecureVideoEngine engine;
    /**
     * Identifies the join in flight; finishJoin compares against it, and leave, detachPane and
     * finishJoin clear it.
     */
    private String startupToken;

    private SecureVideoManager(final Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static synchronized SecureVideoManager get(final Context context) {
        if (instance == null) instance = new SecureVideoManager(context);
        return instance;
    }

    public synchronized Object attachPane(
            final FragmentActivity activity,
            final XmppConnectionService service,
            final Conversation conversation,
            final ViewGroup container) {
        // Returns null and leaves the current state untouched when an input is missing or the room
        // is unsupported; otherwise the returned object is the handle a caller later passes to
        // detachPane.
        if (activity == null
                || service == null
                || container == null
                || !isSupportedFor(conversation)) {
            return null;
        }
        // Only one pane can be active, so attaching a new one first tears down the previous pane's
        // engine and audio.
        if (activeController != null) detachPane(activeController);
        final SecureVideoPaneController controller =
                new SecureVideoPaneController(activity, this, service, conversation, container);
        activeController = controller;
        activeConversation = conversation;
        activeService = service;
        // The fields are set before attach, so any call the controller makes back into the manager
        // during attach passes the activeController check.
        controller.attach();
        return controller;
    }

    public synchronized void detachPane(final Object pane) {
        // Ignores foreign or stale handles, so detaching a pane that has already been replaced
        // does nothing.
        if (!(pane instanceof SecureVideoPaneController) || pane != activeController) return;
        final SecureVideoPaneController controller = activeController;
        activeController = null;
        // Clearing the token makes a pending ICE callback return early in finishJoin.
        startupToken = null;
        if (engine != null) engine.leave();
        engine = null;
        stopAudioRouting();
        activeConversation = null;
        activeService = null;
        controller.detachFromManager();
    }

    public boolean isSupportedFor(final Conversation conversation) {
        return conversation != null
                && conversation.getMode() == Conversation.MODE_MULTI
                && conversation.isPrivateAndNonAnonymous()
                && conversation.getMucOptions().participating();
    }

    public synchronized void join(
            final SecureVideoPaneController controller, final SecureVideoEngine.Listener listener) {
        // Silently ignores a call from an inactive pane, a second join while an engine exists, and
        // a call after detach.
        if (controller != activeController
                || engine != null
                || activeConversation == null
                || activeService == null) {
            return;
        }
        final Account account = activeConversation.getAccount();
        if (!account.isOnlineAndConnected()) {
            controller.showError("Connect your account before joining secure video");
            return;
        }
        controller.setConnecting();
        // A failure to create sessions is only logged, and joining goes on.
        try {
            account.getAxolotlService().createSessionsIfNeeded(activeConversation);
        } catch (Exception e) {
            Log.w(Config.LOGTAG, "secure-video: OMEMO pre-warm failed", e);
        }
        final XmppConnection connection = account.getXmppConnection();
        if (connection == null) {
            controller.showError("Connect your account before joining secure video");
            return;
        }
        // Example: join A stores token A, leave clears it, and join B stores token B; when A's
        // servers arrive, finishJoin sees that A differs from B and drops them.
        final String token = UUID.randomUUID().toString();
        startupToken = token;
        final var future = connection.getManager(ExternalServiceDiscoveryManager.class).getIceServers();
        // The callback runs on whichever thread completes the future, so both branches post to
        // mainHandler; a failed lookup is treated like an empty server list, which only blocks the
        // join when relay-only mode is on.
        Futures.addCallback(
                future,
                new FutureCallback<Collection<PeerConnection.IceServer>>() {
                    @Override
                    public void onSuccess(final Collection<PeerConnection.IceServer> result) {
                        mainHandler.post(
                                () ->
                                        finishJoin(
                                                controller,
                                                listener,
                                                token,
                                                result == null
                                                        ? Collections.<PeerConnection.IceServer>emptyList()
                                                        : result));
                    }

                    @Override
                    public void onFailure(final Throwable throwable) {
                        mainHandler.post(
                                () ->
                                        finishJoin(
                                                controller,
                                                listener,
                                                token,
                                                Collections.<PeerConnection.IceServer>emptyList()));
                    }
                },
                MoreExecutors.directExecutor());
    }

    /**
     * Runs on the main thread after being posted from join, and holds the lock so the checks and
     * the engine creation see a consistent state.
     */
    final synchronized void finishJoin(
            final SecureVideoPaneController controller,
            final SecureVideoEngine.Listener listener,
            final String token,
            final Collection<PeerConnection.IceServer> servers) {
        // a newer join or a leave makes this startup stale
        if (controller != activeController
                || !token.equals(startupToken)
                || activeConversation == null
                || activeService == null) {
            return;
        }
        // The token is consumed here, so the same startup cannot finish twice.
        startupToken = null;
        final boolean relayOnly =
                new AppSettings(appContext).getBooleanPreference(R.bool.use_relays, "use_relays");
        // With relay-only mode off, an empty list still builds an engine; with it on, the join
        // stops here with the engine still null, so join can be called again.
        if (relayOnly && servers.isEmpty()) {
            controller.showError("Relay-only mode is enabled, but no secure relay is available");
            return;
        }
        // startAudioRouting stops any earlier audio manager and routes audio to the speakerphone
        // before the engine joins.
        startAudioRouting();
        // The room is passed as its bare address, which maybeHandleIncoming compares with
        // signal.room; each engine also gets a fresh random identifier.
        engine =
                new SecureVideoEngine(
                        appContext,
                        activeConversation.getJid().asBareJid().toString(),
                        UUID.randomUUID().toString(),
                        servers,
                        relayOnly,
                        wire -> sendControl(controller, wire),
                        listener);
        engine.join();
    }

    /**
     * Unlike detachPane, this keeps the pane, conversation and service in place, so the same pane
     * can join again.
     */
    public synchronized void leave(final SecureVideoPaneController controller) {
        if (controller != activeController) return;
        startupToken = null;
        if (engine != null) engine.leave();
        engine = null;
        stopAudioRouting();
    }

    /**
     * The broadcast calls do nothing unless the pane is active and an engine exists.
     */
    public synchronized void startBroadcast(final SecureVideoPaneController controller) {
        if (controller == activeController && engine != null) engine.startBroadcast();
    }

    public synchronized void stopBroadcast(final SecureVideoPaneController controller) {
        if (controller == activeController && engine != null) engine.stopBroadcast();
    }

    /**
     * Returns true for any control body, even a rejected one, so the caller treats it as consumed;
     * it returns false only for a null message or a non-control body.
     */
    public boolean maybeHandleIncoming(final XmppConnectionService service, final Message message) {
        if (message == null || !SecureVideoWire.isControl(message.getBody())) return false;
        final SecureVideoWire.Signal signal = parseSignal(message.getBody());
        final Conversational conversational = message.getConversation();
        // A control body that fails to parse, arrives without OMEMO encryption or belongs to an
        // unsupported room is rejected here.
        if (!(conversational instanceof final Conversation conversation)
                || signal == null
                || message.getEncryption() != Message.ENCRYPTION_AXOLOTL
                || !isSupportedFor(conversation)) {
            Log.w(Config.LOGTAG, "secure-video: rejected invalid or unencrypted signal");
            return true;
        }
        final long now = System.currentTimeMillis();
        // Example with now = 1,000,000: exp 999,999 is expired, ts 1,120,001 exceeds now + 120,000
        // and is rejected, and ts 1,120,000 passes; the room field must also equal this
        // conversation's bare address.
        if (!conversation.getJid().asBareJid().toString().equals(signal.room)
                || now > signal.expiresAt
                || signal.timestamp > now + MAX_CLOCK_SKEW_MS) {
            Log.w(Config.LOGTAG, "secure-video: rejected stale or cross-room signal");
            return true;
        }
        final MucOptions.User user = conversation.getMucOptions().getUser(message);
        // The sender must be a known occupant for whom ranks(Affiliation.MEMBER) holds.
        if (user == null || !user.ranks(Affiliation.MEMBER)) {
            Log.w(Config.LOGTAG, "secure-video: rejected signal from non-member");
            return true;
        }
        final SecureVideoEngine currentEngine;
        final Conversation currentConversation;
        // Takes a snapshot under the lock; the engine call below then runs outside it.
        synchronized (this) {
            currentEngine = engine;
            currentConversation = activeConversation;
        }
        // A valid signal is consumed but dropped when no engine is running or when it belongs to a
        // room other than the active one.
        if (currentEngine == null || currentConversation != conversation) return true;
        // Uses the occupant's real bare address when it is known, and otherwise falls back to the
        // occupant's full address.
        final String authenticatedJid =
                user.realJid != null
                        ? user.realJid.asBareJid().toString()
                        : user.fullJid != null ? user.fullJid.toString() : null;
        if (authenticatedJid == null) {
            Log.w(Config.LOGTAG, "secure-video: member has no authenticated address");
            return true;
        }
        currentEngine.handleSignal(signal, user.getDisplayName(), authenticatedJid);
        return true;
    }

    /**
     * Posted to the main thread. At run time it rechecks that this pane is still active, so messages
     * queued after a detach are dropped; a leave's own signal still goes out (the engine sends
     * nothing after it). Bodies go out OMEMO-encrypted, matching what the receive path requires.
     */
    private void sendControl(final SecureVideoPaneController controller, final String body) {
        mainHandler.post(
                () -> {
                    final Conversation conversation;
                    final XmppConnectionService service;
                    synchronized (SecureVideoManager.this) {
                        if (controller != activeController) return;
                        conversation = activeConversation;
                        service = activeService;
                    }
                    if (conversation != null && service != null && body != null) {
                        service.sendMessage(
                                new Message(conversation, body, Message.ENCRYPTION_AXOLOTL, Message.STATUS_UNSEND),
                                false,
                                false,
                                false);
                    }
                });
    }

    private void startAudioRouting() {
        // Stopping first means that starting twice never leaves an earlier audio manager running.
        stopAudioRouting();
        audioManager = new AppRTCAudioManager(appContext);
        audioManager.start();
        audioManager.setDefaultAudioDevice(CallIntegration.AudioDevice.SPEAKER_PHONE);
    }

    private void stopAudioRouting() {
        if (audioManager == null) return;
        // A failing stop is only logged, and the field is still cleared so the next start begins
        // fresh.
        try {
            audioManager.stop();
        } catch (RuntimeException e) {
            Log.w(Config.LOGTAG, "secure-video: audio routing cleanup failed", e);
        }
        audioManager = null;
    }

    private SecureVideoWire.Signal parseSignal(final String wire) {
        // Only the first line is read as the header, and anything after the newline is ignored.
        final int lineEnd = wire.indexOf('\n');
        final String header = lineEnd >= 0 ? wire.substring(0, lineEnd) : wire;
        // The split limit of 3 keeps further spaces inside the payload field, so "a b c d" becomes
        // "a", "b" and "c d"; the second field must match a Kind wire name.
        final String[] parts = header.split(" ", 3);
        if (parts.length != 3) return null;
        SecureVideoWire.Kind kind = null;
        for (final SecureVideoWire.Kind candidate : SecureVideoWire.Kind.values()) {
            if (candidate.wireName.equals(parts[1])) {
                kind = candidate;
                break;
            }
        }
        // size limits on the encoded and the decoded payload
        if (kind == null || parts[2].length() > 147464) return null;
        final byte[] payloadBytes;
        try {
            // Bad URL-safe Base64 throws IllegalArgumentException, which the catch below turns
            // into null.
            payloadBytes = Base64.decode(parts[2], Base64.URL_SAFE);
            if (payloadBytes.length > 110592) return null;
            final JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
            // Only version 1 payloads are accepted. room, from, ts and exp are required, since
            // getString and getLong throw JSONException when a field is missing. The other fields
            // are optional, with empty strings turned into null and mline defaulting to -1.
            if (payload.getInt("v") != 1) return null;
            final SecureVideoWire.Signal signal =
                    new SecureVideoWire.Signal(
                            kind,
                            payload.getString("room"),
                            payload.getString("from"),
                            emptyToNull(payload.optString("to", null)),
                            payload.optBoolean("broadcasting", false),
                            emptyToNull(payload.optString("sdp", null)),
                            emptyToNull(payload.optString("candidate", null)),
                            emptyToNull(payload.optString("mid", null)),
                            payload.optInt("mline", -1),
                            payload.getLong("ts"),
                            payload.getLong("exp"));
            // The final field-level check is left to SecureVideoWire.isValid.
            return SecureVideoWire.isValid(signal) ? signal : null;
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    /**
     * Makes an absent optional field and an empty one look the same to the engine.
     */
    private static String emptyToNull(final String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
