package global.omemo.app.ptt;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.utils.PttWire;

import global.omemo.app.policy.PolicyManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Android-bound {@link PttEnvironment}. Resolves the per-conversation destination from the live
 * service/conversation pair bound via {@link #bind}.
 */
public final class PttEnvironmentImpl implements PttEnvironment {

    /** Shared OkHttp client for relay-token requests. */
    private static final OkHttpClient HTTP = new OkHttpClient();

    /**
     * OkHttp requires a non-null body for POST, so the relay-token request sends an empty body
     * with this JSON media type.
     */
    private static final MediaType JSON = MediaType.parse("application/json");

    /** Refresh a cached relay token when less than this much remains before its 1h mark. */
    private static final long RELAY_TOKEN_RENEW_MARGIN_MS = 60_000;

    /** Nominal lifetime assumed for a freshly fetched relay JWT. */
    private static final long RELAY_TOKEN_TTL_MS = 3_600_000L;

    /** Minimum gap between {@code /relay-token} retries after a failure. */
    private static final long RELAY_TOKEN_FAILURE_COOLDOWN_MS = 5_000L;

    /** Cached relay tokens keyed by device token. */
    private static final Map<String, CachedRelayToken> TOKEN_CACHE = new ConcurrentHashMap<>();

    /** Last-failure epoch-ms per device token. Used for fetchRelayToken retry backoff. */
    private static final Map<String, Long> LAST_TOKEN_FAILURE = new ConcurrentHashMap<>();

    /** Concrete destination: carries the live service + conversation captured at snapshot time. */
    public static final class BoundDestination implements Destination {
        final String channelJid;
        final XmppConnectionService service;
        final Conversation conversation;

        public BoundDestination(final String channelJid, final XmppConnectionService service, final Conversation conversation) {
            this.channelJid = channelJid;
            this.service = service;
            this.conversation = conversation;
        }

        @Override
        public final String channelJid() {
            return channelJid;
        }
    }

    private final Context appContext;
    /**
     * Volatile because bind may run on a different thread than the readers. Readers copy each
     * field into a local once, so a value checked for null can't change later in the same call.
     */
    private volatile XmppConnectionService service;
    private volatile Conversation conversation;

    public PttEnvironmentImpl(final Context context) {
        // Only the application context is kept, so this long-lived object doesn't keep a
        // shorter-lived context alive.
        this.appContext = context.getApplicationContext();
    }

    private static BoundDestination asBound(final Destination destination) {
        // Any other Destination implementation maps to null, which callers treat as "no
        // destination".
        return (destination instanceof BoundDestination) ? (BoundDestination) destination : null;
    }

    /** Upload an encoded Ogg file into the captured conversation, then delete the temp. */
    private void attachVoiceNote(
            final BoundDestination destination, final File oggFile, final String purpose) {
        try {
            final XmppConnectionService s = destination.service;
            final Conversation conv = destination.conversation;
            final String mime = "audio/ogg";
            // The attach runs asynchronously. The temp file is deleted when the future completes,
            // on success or failure.
            final ListenableFuture<Void> attach =
                    s.attachFileToConversation(conv, Uri.fromFile(oggFile), mime, null, 5);
            // With the direct executor, the callback runs on whichever thread completes the
            // future.
            Futures.addCallback(
                    attach,
                    new FutureCallback<Void>() {
                        @Override
                        public void onSuccess(final Void result) {
                            deleteQuietly(oggFile);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            Log.w(Config.LOGTAG, "ptt: " + purpose + " voice-note attach failed", t);
                            deleteQuietly(oggFile);
                        }
                    },
                    MoreExecutors.directExecutor());
        } catch (final RuntimeException e) {
            // A synchronous throw from the attach call also deletes the file, so the temp file is
            // removed on every path.
            Log.w(Config.LOGTAG, "ptt: " + purpose + " voice-note attach failed", e);
            deleteQuietly(oggFile);
        }
    }

    private static void deleteQuietly(final File file) {
        if (file != null) {
            try {
                // The boolean result is ignored; a file that can't be deleted is simply left
                // behind.
                file.delete();
            } catch (final RuntimeException ignored) {
            }
        }
    }

    private static boolean isBlank(final String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The portal base URL must be https with a host. */
    private static boolean isUsablePortalBaseUrl(final String url) {
        if (isBlank(url)) return false;
        try {
            final Uri uri = Uri.parse(url);
            return "https".equalsIgnoreCase(uri.getScheme()) && !isBlank(uri.getHost());
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    /** The relay URL must be wss with a host; plain ws only when {@code allowPlainWs}. */
    private static boolean isUsableRelayUrl(final String url, final boolean allowPlainWs) {
        if (isBlank(url)) return false;
        try {
            final Uri uri = Uri.parse(url);
            final String scheme = uri.getScheme();
            // The host is checked before the scheme, so a bare "wss:" fails here.
            if (isBlank(uri.getHost())) return false;
            return "wss".equalsIgnoreCase(scheme) || (allowPlainWs && "ws".equalsIgnoreCase(scheme));
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    private static void deliverResult(final SendResult result, final Boolean sent) {
        // The result may be null when the caller doesn't want the outcome.
        if (result != null) {
            result.onResult(sent);
        }
    }

    private PolicyManager policy() {
        // A new PolicyManager is built on every call; nothing from policy is cached in this class.
        return new PolicyManager(appContext);
    }

    /**
     * Device token used to decide PTT capability for an account, or {@code null} if the account
     * has none. The primary account falls back to the process-wide device token.
     */
    public static String capabilityAuthToken(final PolicyManager policy, final String accountJid) {
        if (policy == null || isBlank(accountJid)) return null;
        final String token = policy.getDeviceTokenForAccount(accountJid);
        if (!isBlank(token)) return token;
        // Only the primary account may fall back to the process-wide token for capability. A
        // secondary account without its own token is not capable.
        if (accountJid.equals(policy.getJid())) return policy.getDeviceToken();
        return null;
    }

    /** Device token for the given account, falling back to the process-wide device token. */
    public static String relayAuthToken(final PolicyManager policy, final String accountJid) {
        // This fallback applies to every account, not just the primary one. It uses plain
        // emptiness rather than isBlank, and policy must be non-null.
        if (accountJid != null && !accountJid.isEmpty()) {
            final String token = policy.getDeviceTokenForAccount(accountJid);
            if (token != null && !token.isEmpty()) return token;
        }
        return policy.getDeviceToken();
    }

    private String relayAuthToken(final PolicyManager policy) {
        final Conversation conv = this.conversation;
        // With no bound conversation, the process-wide device token is used.
        return relayAuthToken(policy, conv == null ? null : conv.getAccount().getJid().asBareJid().toString());
    }

    /** Bind the live service/conversation used to resolve destinations. */
    public void bind(final XmppConnectionService service, final Conversation conversation) {
        this.service = service;
        this.conversation = conversation;
    }

    @Override
    public void fetchRelayToken(final Callback<String> cb) {
        final PolicyManager policy = policy();
        final String portal = policy.getBaseUrl();
        final String deviceToken = relayAuthToken(policy);
        // This error is reported synchronously on the caller's thread, before any network call.
        if (portal == null || portal.isEmpty() || deviceToken == null || deviceToken.isEmpty()) {
            cb.onError("no portal base url / device token");
            return;
        }
        final long now = System.currentTimeMillis();
        final CachedRelayToken cached = TOKEN_CACHE.get(deviceToken);
        // usableUntilMs already has the margin subtracted. A token fetched at T is reused until T
        // + 3,540,000 ms, which is 59 minutes.
        if (cached != null && now < cached.usableUntilMs) {
            cb.onResult(cached.jwt);
            return;
        }
        final Long lastFailure = LAST_TOKEN_FAILURE.get(deviceToken);
        // After a failure at T, calls until T + 5,000 ms get an error without a network request.
        if (lastFailure != null && (now - lastFailure) < RELAY_TOKEN_FAILURE_COOLDOWN_MS) {
            // Still inside the cool-down; bow out and let the next caller retry later.
            cb.onError("retrying shortly");
            return;
        }
        final Request request = new Request.Builder()
                .url(portal + "/api/v1/ptt/relay-token")
                .header("Authorization", "Bearer " + deviceToken)
                .method("POST", RequestBody.create(new byte[0], JSON))
                .build();
        // Callbacks run on OkHttp's dispatcher thread, not the caller's. Concurrent cache misses
        // each send their own request, and the last success to finish overwrites the cache entry.
        HTTP.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                LAST_TOKEN_FAILURE.put(deviceToken, System.currentTimeMillis());
                cb.onError(e.getMessage() != null ? e.getMessage() : "token fetch failed");
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                // try-with-resources closes the response on every path, including the early
                // returns.
                try (response) {
                    if (!response.isSuccessful() || response.body() == null) {
                        LAST_TOKEN_FAILURE.put(deviceToken, System.currentTimeMillis());
                        cb.onError("token http " + response.code());
                        return;
                    }
                    final JSONObject json = new JSONObject(response.body().string());
                    // A missing "token" key defaults to "" and is treated as a failure.
                    final String token = json.optString("token", "");
                    if (token.isEmpty()) {
                        LAST_TOKEN_FAILURE.put(deviceToken, System.currentTimeMillis());
                        cb.onError("no token in response");
                        return;
                    }
                    LAST_TOKEN_FAILURE.remove(deviceToken);
                    TOKEN_CACHE.put(
                            deviceToken,
                            new CachedRelayToken(
                                    token, System.currentTimeMillis() + RELAY_TOKEN_TTL_MS - RELAY_TOKEN_RENEW_MARGIN_MS));
                    cb.onResult(token);
                } catch (final Exception e) {
                    // This also catches JSON parse errors and IO errors while reading the body,
                    // and starts the cool-down like any other failure.
                    LAST_TOKEN_FAILURE.put(deviceToken, System.currentTimeMillis());
                    cb.onError(e.getMessage() != null ? e.getMessage() : "token parse failed");
                }
            }
        });
    }

    /** Drop all cached relay tokens. */
    public static void invalidateRelayTokenCache() {
        // Failure timestamps are kept, so a running cool-down still applies after the cache is
        // cleared.
        TOKEN_CACHE.clear();
    }

    /**
     * A relay JWT paired with the wall-clock time after which we should proactively refresh.
     * {@code usableUntilMs = fetchedAtMs + TTL - RENEW_MARGIN}.
     */
    public static final class CachedRelayToken {
        final String jwt;
        final long usableUntilMs;

        public CachedRelayToken(final String jwt, final long usableUntilMs) {
            this.jwt = jwt;
            this.usableUntilMs = usableUntilMs;
        }
    }

    /** Whether PTT is available for the account of the currently bound conversation. */
    @Override
    public boolean pttEnabled() {
        final Conversation conv = this.conversation;
        return pttEnabledForAccount(conv == null ? null : conv.getAccount().getJid().asBareJid().toString());
    }

    /** Whether PTT is available for the given account; capability is checked per account. */
    public boolean pttEnabledForAccount(final String accountJid) {
        if (!PttListeningService.radioEnabled(appContext)) return false;
        final PolicyManager policy = policy();
        // The default is true, so a missing key leaves PTT disabled.
        if (policy.getBool("apps_ptt_disabled", true)) return false;
        // Plain ws is never accepted for the capability check.
        if (!isUsableRelayUrl(policy.getString("ptt_relay_url", ""), false)) return false;
        // The relay token is fetched from the portal, so its base URL must be usable too.
        if (!isUsablePortalBaseUrl(policy.getBaseUrl())) return false;
        // When an account is given, only that account's capability token counts.
        if (!isBlank(accountJid)) return !isBlank(capabilityAuthToken(policy, accountJid));
        // Account-less callers fall back to a process-wide capability probe.
        if (!isBlank(policy.getDeviceToken())) return true;
        // Without an account, any per-account device token is enough.
        for (final String jid : policy.getAccountJids()) {
            if (!isBlank(policy.getDeviceTokenForAccount(jid))) return true;
        }
        return false;
    }

    /** The WebSocket relay endpoint from policy, or an empty string. */
    @Override
    public String relayUrl() {
        final String configured = policy().getString("ptt_relay_url", "");
        return configured != null ? configured : "";
    }

    /** Per-channel mute is not supported; always {@code false}. */
    @Override
    public boolean isChannelMuted(final String channelJid) {
        return false;
    }

    /**
     * Send a PTT control message to the captured destination; {@code result} receives whether it
     * was sent.
     */
    @Override
    public boolean sendAnnounce(final Destination destination, final String body, final SendResult result) {
        final BoundDestination bound = asBound(destination);
        if (bound == null) {
            Log.w(Config.LOGTAG, "ptt: no captured destination to send control");
            return false;
        }

        final Conversation conv = bound.conversation;
        // The destination may have been captured earlier, so capability is checked again at send
        // time.
        if (!PttManager.get(appContext).isAvailableFor(conv)) {
            // Returning false means result is never called. Every true return either calls result
            // now or registers it under the message uuid.
            Log.w(Config.LOGTAG, "ptt: capability changed before announce send");
            return false;
        }
        final Message message = new Message(conv, body, 5, 1);
        final XmppConnectionService s = bound.service;
        final Consumer<Boolean> sendCallback = sent -> deliverResult(result, sent);
        // Only capability-gated control bodies are sent; anything else is reported as not sent.
        if (!PttWire.isCapabilityGatedControl(message.getBody())) {
            sendCallback.accept(Boolean.FALSE);
            return true;
        }
        // If another callback is already registered under the same uuid, it gets FALSE so it isn't
        // left without an answer.
        final Consumer<Boolean> previous = s.pttControlSendCallbacks.put(message.getUuid(), sendCallback);
        if (previous != null) {
            previous.accept(Boolean.FALSE);
        }
        s.sendMessage(message, false, false, false);
        return true;
    }

    /** Follow-on voice note via the captured destination; deleted after attach success/fail. */
    @Override
    public void sendVoiceNote(final Destination destination, final File oggFile) {
        if (oggFile == null) {
            // A null file means there is nothing to send or delete.
            return;
        }
        final BoundDestination bound = asBound(destination);
        if (bound == null) {
            // Without a destination the temp file is still deleted, so the caller never owns it
            // after this call.
            deleteQuietly(oggFile);
            return;
        }
        // "fallback" appears only in log messages.
        attachVoiceNote(bound, oggFile, "fallback");
    }

    /** No-op in the foreground test path; only logs the requested state. */
    @Override
    public void setMicForegroundActive(final boolean active) {
        Log.d(Config.LOGTAG, "ptt: mic FGS active=" + active + " (no-op in foreground test path)");
    }

    /**
     * The live service/conversation for {@code channelJid}, or {@code null} if the conversation isn't
     * the one bound.
     */
    @Override
    public Destination snapshotDestination(final String channelJid) {
        final XmppConnectionService s = this.service;
        final Conversation conv = this.conversation;
        if (s == null || conv == null || channelJid == null) {
            Log.w(Config.LOGTAG, "ptt: no matching service/conversation destination");
            return null;
        }
        // Only the bare-JID string of the bound conversation's contact matches. A channel JID that
        // includes a resource never matches.
        if (!channelJid.equals(conv.getContactJid().asBareJid().toString())) {
            Log.w(Config.LOGTAG, "ptt: no matching service/conversation destination");
            return null;
        }
        // Capturing the pair here means a later bind doesn't redirect work that was already
        // started for this destination.
        return new BoundDestination(channelJid, s, conv);
    }

    /**
     * Upload the PTT archive into the captured conversation when history is enabled there;
     * otherwise delete it.
     */
    @Override
    public void uploadArchive(final Destination destination, final File archiveOgg) {
        // Apart from a null argument, the archive file is consumed on every path: it is either
        // attached or deleted.
        if (archiveOgg == null) return;
        final BoundDestination bound = asBound(destination);
        if (bound == null || !isHistoryEnabled(bound)) {
            // No destination or history disabled: never create an archive.
            deleteQuietly(archiveOgg);
            return;
        }
        attachVoiceNote(bound, archiveOgg, "archive");
    }

    @Override
    public boolean isHistoryEnabled(final Destination destination) {
        final BoundDestination bound = asBound(destination);
        final Conversation conv = bound == null ? null : bound.conversation;
        // A per-conversation attribute; it is false unless it has been set.
        return conv != null
                && conv.getBooleanAttribute("ptt_history_enabled", false);
    }

    /** Whether an RTP call is currently ongoing. */
    @Override
    public boolean isCallActive() {
        final XmppConnectionService s = this.service;
        return s != null && s.getOngoingRtpConnection() != null;
    }
}
