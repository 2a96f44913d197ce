/*
 * Walks a queue of activation links one at a time. startActivation fills the queue from the
 * intent's data or from ManagedActivation, and processNext checks the head link's parameters and
 * origin before posting callActivate to a single background thread. The HTTP result comes back
 * through the MAIN handler into pendingActivation. tryCreateAccount runs once both that response
 * and the bound xmppConnectionService are present, creating or updating the account and recording
 * it with PolicyManager. Success polls the head and chains to the next link, while failures go
 * through skipOrFail, which drops the link and continues.
 */
package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.preference.PreferenceManager;

import co.silento.chat.R;

import com.google.common.base.Strings;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.ui.activity.result.ScanQrCode;
import eu.pelnemex.conversations.xmpp.Jid;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes activation links of the form {@code ?base=…&secret=…}: the one-time secret is
 * exchanged at the trusted portal origin for XMPP credentials and a device token, then the
 * XMPP account is created (or updated) locally.
 */
public class ActivationActivity extends XmppActivity {

    /**
     * Content type for the JSON body that callActivate posts.
     */
    public static final MediaType JSON = MediaType.parse("application/json");
    /**
     * One worker thread shared by every instance, so activation requests run one after another in
     * submission order.
     */
    public static final ExecutorService HTTP_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Posts back to the main looper, where the views, the queue and the counters are touched.
     */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    public TextView statusView;
    public TextView errorView;
    public ProgressBar progressView;
    public Button retryButton;
    public Button scanQrButton;
    public Button enterCodeButton;

    /**
     * Written and read on the main thread. Holds the server response until the
     * XMPP service is bound, so whichever of the posted callback or onBackendConnected comes
     * second can consume it.
     */
    public final AtomicReference<ActivationResponse> pendingActivation = new AtomicReference<>();
    // Bumped on each start and each link; a result from an older request is ignored.
    private int activationGeneration = 0;
    /**
     * Stops tryCreateAccount from handling the same response twice, since both the posted callback
     * and onBackendConnected can reach it; processNext clears it for each new link.
     */
    public boolean accountCreationAttempted = false;
    // Activation links still to process; the head is the one in progress. A batch from
    // ManagedActivation is trusted, a single link only in add-account mode.
    public final ArrayDeque<Uri> queue = new ArrayDeque<>();
    /**
     * When false, processNext refuses the link if PolicyManager already holds a device token.
     */
    public boolean batchTrusted = false;
    /**
     * batchTotal is the queue size fixed at start and drives only the "n of m" status text.
     * batchDone counts links whose account was created or updated, and lets skipOrFail go home
     * after a partly successful batch.
     */
    public int batchTotal = 0, batchDone = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        statusView = findViewById(R.id.activation_status);
        errorView = findViewById(R.id.activation_error);
        progressView = findViewById(R.id.activation_progress);
        retryButton = findViewById(R.id.activation_retry);
        scanQrButton = findViewById(R.id.activation_scan_qr);
        enterCodeButton = findViewById(R.id.activation_enter_code);

        // Retry rereads the current intent, so it repeats the whole batch from the first link.
        retryButton.setOnClickListener(v -> startActivation());
        scanQrButton.setOnClickListener(v -> scanLauncher.launch(null));
        // Action 2 falls to the listener's default branch, which opens the manual code dialog.
        enterCodeButton.setOnClickListener(new ActivationClickListener(this, 2));

        // Explicit add-account launch.
        if (getIntent() != null && getIntent().getBooleanExtra(
                "global.omemo.app.ADD_ACCOUNT", false)) {
            // Read by startActivation when a single link is queued.
            addAccountMode = true;
        }
        startActivation();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new link visible to getIntent() in startActivation; without it the
        // old launch data would be processed again.
        setIntent(intent);
        // A new intent restarts activation.
        if (intent != null && intent.getBooleanExtra(
                "global.omemo.app.ADD_ACCOUNT", false)) {
            addAccountMode = true;
        }
        startActivation();
    }

    // Set when launched with the explicit add-account extra.
    public boolean addAccountMode = false;

    /**
     * Entry point for every restart (launch, new intent, Retry, scan, code dialog); it rebuilds
     * the queue from scratch.
     */
    public final void startActivation() {
        // Clearing the queue and bumping the generation discards any request still in flight, and
        // emptying pendingActivation keeps tryCreateAccount from acting on an old response.
        queue.clear();
        batchDone = 0;
        activationGeneration++;
        pendingActivation.set(null);
        Uri initial = getIntent() == null ? null : getIntent().getData();
        if (initial != null) {
            // A single link is trusted only in add-account mode.
            batchTrusted = addAccountMode;
            queue.add(initial);
        } else {
            // No link: process every managed activation link.
            queue.addAll(global.omemo.app.activation.ManagedActivation.activationUris(this));
            batchTrusted = true;
        }
        batchTotal = queue.size();
        if (queue.isEmpty()) {
            // Nothing to activate: prompt to scan a QR code or enter a code.
            String message = getString(R.string.activation_idle_prompt);
            progressView.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(message);
            errorView.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            scanQrButton.setVisibility(View.VISIBLE);
            enterCodeButton.setVisibility(View.VISIBLE);
            return;
        }
        processNext();
    }

    /**
     * Handles the link at the queue head and returns right after posting the request; the rest
     * continues in a MAIN callback.
     */
    public final void processNext() {
        // Per-link reset, so a new link may create an account even if the previous one already
        // did.
        accountCreationAttempted = false;
        pendingActivation.set(null);
        // Captured by both posted callbacks. For example, if Retry is tapped while the
        // generation-3 request runs, startActivation and processNext raise the counter to 5, and
        // the late generation-3 reply is dropped.
        final int generation = ++activationGeneration;
        Uri activationUrl = queue.peek();
        // An empty queue means no link is left, so the user goes straight to the conversation
        // list.
        if (activationUrl == null) {
            goToConversations();
            return;
        }

        // getQueryParameter returns the decoded value or null. A missing or empty base or secret
        // marks the link malformed, and skipOrFail moves on.
        String base = activationUrl.getQueryParameter("base");
        String secret = activationUrl.getQueryParameter("secret");
        if (Strings.isNullOrEmpty(base) || Strings.isNullOrEmpty(secret)) {
            skipOrFail(getString(R.string.activation_link_malformed));
            return;
        }

        // Only the trusted portal origin (scheme, host and effective port) is accepted.
        Uri trusted = Uri.parse(trustedOrigin());
        // A base that fails to parse is treated as null and rejected below.
        Uri baseUri;
        try { baseUri = Uri.parse(base); } catch (Throwable t) { baseUri = null; }
        // An https origin also rejects any non-https base. With an https origin on the default
        // port: the same host in other letter case passes, an http base fails, and the same host
        // with explicit port 8443 fails because 8443 is not 443.
        if (baseUri == null || baseUri.getScheme() == null || baseUri.getHost() == null
                || ("https".equalsIgnoreCase(trusted.getScheme()) && !"https".equalsIgnoreCase(baseUri.getScheme()))
                || !(trusted.getScheme() == null ? baseUri.getScheme() == null
                        : trusted.getScheme().equalsIgnoreCase(baseUri.getScheme()))
                || !(trusted.getHost() == null ? baseUri.getHost() == null
                        : trusted.getHost().equalsIgnoreCase(baseUri.getHost()))
                || effectivePort(trusted) != effectivePort(baseUri)) {
            Log.w(Config.LOGTAG, "OMEMO activation: rejected untrusted base origin");
            skipOrFail(getString(R.string.activation_link_untrusted));
            return;
        }

        // An untrusted link must not re-activate a device that already has a device token.
        if (!batchTrusted) {
            // Runs only for a lone link outside add-account mode; a device with a stored device
            // token refuses it.
            global.omemo.app.policy.PolicyManager guardPm = new global.omemo.app.policy.PolicyManager(this);
            if (guardPm.getDeviceToken() != null) {
                Log.w(Config.LOGTAG, "OMEMO activation: device already activated — refusing untrusted re-activation");
                // Uses showError, not skipOrFail, so the link stays at the queue head and nothing
                // more is processed until Retry, scan or code entry restarts activation.
                showError(getString(R.string.activation_already_activated));
                return;
            }
        }

        // With one success already in a batch of 3, the status format receives 2 and 3.
        String progressMsg = batchTotal > 1
                ? getString(R.string.activation_status_account_n_of_m, batchDone + 1, batchTotal)
                : getString(R.string.activation_status_default);
        showProgress(progressMsg);

        // The blocking HTTP call runs on HTTP_EXECUTOR, and every outcome is handed back through
        // MAIN.
        HTTP_EXECUTOR.execute(() -> {
            try {
                ActivationResponse rsp = callActivate(base, secret);
                // callActivate does not fill secret; it is copied in so recordActivatedAccount can
                // store it with the account.
                rsp.secret = secret;
                MAIN.post(() -> {
                    if (generation != activationGeneration) return;
                    // The response is stored before tryCreateAccount is called, so
                    // onBackendConnected can finish the job if the service is not bound yet.
                    pendingActivation.set(rsp);
                    showProgress(getString(R.string.activation_connecting_as_fmt, rsp.jid));
                    tryCreateAccount();
                });
            } catch (Exception e) {
                // A null message becomes "" because a String switch on null throws
                // NullPointerException.
                String reason = e.getMessage() != null ? e.getMessage() : "";
                final String friendly;
                // The three reason strings thrown by callActivate get localized text. Anything
                // else, such as "HTTP 500" plus the body or a network or JSON error message, is
                // shown verbatim.
                switch (reason) {
                    case "token_used":
                        friendly = getString(R.string.activation_error_token_used);
                        break;
                    case "subscription_inactive":
                        friendly = getString(R.string.activation_error_subscription_inactive);
                        break;
                    case "user_suspended":
                        friendly = getString(R.string.activation_error_user_suspended);
                        break;
                    default:
                        friendly = reason;
                        break;
                }
                MAIN.post(() -> {
                    // Stale failures are dropped just like stale successes.
                    if (generation != activationGeneration) return;
                    skipOrFail(getString(R.string.activation_failed_fmt, friendly));
                });
            }
        });
    }

    @Override
    public final void refreshUiReal() {
        // No live xmppConnectionService updates to forward here.
    }

    @Override
    public final void onBackendConnected() {
        // The service may bind before or after the HTTP reply; calling here covers the case where
        // the reply arrived first.
        tryCreateAccount();
    }

    /**
     * Second half of a link's handling, reached from both the posted result and
     * onBackendConnected.
     */
    public final void tryCreateAccount() {
        ActivationResponse rsp = pendingActivation.get();
        // Returns quietly until both the response and the bound service exist; the other caller
        // tries again later.
        if (rsp == null || xmppConnectionService == null) {
            return;
        }
        if (accountCreationAttempted) {
            return;
        }
        accountCreationAttempted = true;
        try {
            global.omemo.app.policy.PolicyManager pm =
                new global.omemo.app.policy.PolicyManager(this);
            // Any exception from here on lands in the catch below, which shows the error without
            // advancing the queue.
            Jid jid = Jid.of(rsp.jid);

            Account existing = xmppConnectionService.findAccountByJid(jid);
            // The cap applies only to new JIDs. With five accounts, a known JID is still updated,
            // but a new one is skipped.
            if (existing == null && xmppConnectionService.accounts.size() >= 5) {
                Log.w(Config.LOGTAG, "OMEMO activation: account cap reached, refusing new account");
                skipOrFail(getString(R.string.activation_account_limit_reached));
                return;
            }
            // True only when PolicyManager has no device token before this account is recorded.
            boolean isPrimary = pm.getDeviceToken() == null;
            pm.recordActivatedAccount(rsp.jid, rsp.baseUrl, rsp.deviceToken,
                    rsp.policyVersion, rsp.policy, rsp.secret, isPrimary);
            if (rsp.pruneOtherOmemoDevices) pm.markOmemoDeviceListPrunePending(rsp.jid);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Set before creation, so the debug log below reports extended=true.
            prefs.edit().putBoolean("show_connection_options", true).apply();

            if (existing == null) {
                Account account = new Account(jid, rsp.xmppPassword);
                if (!Strings.isNullOrEmpty(rsp.hostname)) {
                    account.hostname = rsp.hostname;
                }
                // callActivate defaults the port to 5222, so a reply without a port still sets
                // 5222; only a zero or negative port from the server leaves the account's own
                // value.
                if (rsp.port > 0) {
                    account.port = rsp.port;
                }
                Log.d(Config.LOGTAG, "OMEMO activation: creating account " + jid
                        + " host=" + (account.hostname == null ? "" : account.hostname)
                        + " port=" + account.port + " primary=" + isPrimary
                        + " extended=" + prefs.getBoolean("show_connection_options", false));
                xmppConnectionService.createAccount(account);
            } else {
                // A known JID keeps its account object. Its password and endpoint are overwritten,
                // then it is saved and reconnected.
                existing.password = rsp.xmppPassword;
                if (!Strings.isNullOrEmpty(rsp.hostname)) {
                    existing.hostname = rsp.hostname;
                }
                if (rsp.port > 0) {
                    existing.port = rsp.port;
                }
                // Reset account option flags 1 and 11 before reconnecting.
                existing.setOption(1, false);
                existing.setOption(11, false);
                xmppConnectionService.updateAccount(existing);
                xmppConnectionService.reconnectAccountInBackground(existing);
            }

            // Counted before the poll, so skipOrFail later knows at least one link succeeded.
            batchDone++;
            // This link is done — advance to the next (or finish).
            if (!queue.isEmpty()) queue.poll();
            if (!queue.isEmpty()) {
                // More links queued → chain to the next.
                processNext();
                return;
            }
            goToConversations();
        } catch (Exception e) {
            Log.w(Config.LOGTAG, "OMEMO activation: createAccount failed", e);
            // The link stays at the head and accountCreationAttempted stays true, so a later
            // onBackendConnected does nothing; only a restart tries again.
            showError(getString(R.string.activation_create_account_failed_fmt,
                    e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    public final void goToConversations() {
        Intent home = new Intent(this, ConversationsActivity.class);
        // NEW_TASK with CLEAR_TASK drops the existing task history, so Back from the conversation
        // list does not return here.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(home);
        finish();
    }

    /**
     * The progress state hides every button, so retry, scan and code entry are unavailable while a
     * request runs.
     */
    public final void showProgress(String message) {
        progressView.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(message);
        errorView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        scanQrButton.setVisibility(View.GONE);
        enterCodeButton.setVisibility(View.GONE);
    }

    /**
     * The error state puts the message in errorView and shows all three recovery buttons.
     */
    public final void showError(String message) {
        progressView.setVisibility(View.GONE);
        statusView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(message);
        retryButton.setVisibility(View.VISIBLE);
        scanQrButton.setVisibility(View.VISIBLE);
        enterCodeButton.setVisibility(View.VISIBLE);
    }

    // Drop the failed link and continue with the next one. Once the batch is exhausted,
    // go home if any link succeeded, otherwise show the error with retry/scan/code options.
    public final void skipOrFail(String message) {
        if (!queue.isEmpty()) queue.poll();
        if (!queue.isEmpty()) { processNext(); return; }
        if (batchDone > 0) { goToConversations(); return; }
        showError(message);
    }

    // Launches the QR code scanner.
    public final ActivityResultLauncher scanLauncher = registerForActivityResult(
            new ScanQrCode(), result -> {
                // A scanned code is an activation link.
                if (result == null) return;
                // The scanned text replaces the intent, so startActivation queues it as a single
                // link, with batchTrusted taken from addAccountMode.
                setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse((String) result)));
                startActivation();
            });

    /** The trusted portal origin; the system property {@code silento.activation.origin} points it elsewhere. */
    public static String trustedOrigin() {
        // Read on each call; when the property is unset, the built-in origin applies.
        return System.getProperty("silento.activation.origin", "https://activation.example");
    }

    /** The port IN EFFECT for a uri — explicit if set, else the scheme default (443/80, or the
     *  engine's -1 for an unknown scheme) — so "https://host" trusts same-port-443 as "https://host:443". */
    public static int effectivePort(android.net.Uri u) {
        // Two unknown-scheme URIs without a port both yield -1 and so count as the same port.
        int p = u.getPort();
        if (p != -1) return p;
        String s = u.getScheme();
        if ("https".equalsIgnoreCase(s)) return 443;
        if ("http".equalsIgnoreCase(s)) return 80;
        return -1;
    }

    public static ActivationResponse callActivate(String base, String secret)
            throws IOException, JSONException {
        OkHttpClient client = new OkHttpClient.Builder().build();
        JSONObject body = new JSONObject();
        body.put("secret", secret);

        // The endpoint path is appended to base as a plain string; the secret travels in the JSON
        // body, not the URL.
        Request request = new Request.Builder()
                .url(base + "/api/v1/activate")
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        // try-with-resources closes the response even when a status check throws.
        try (Response response = client.newCall(request).execute()) {
            int code = response.code();
            ResponseBody respBody = response.body();
            // The body is read before the status checks so the generic error can include it.
            String bodyStr = respBody == null ? "" : respBody.string();
            // These three statuses become fixed reason strings that processNext maps to localized
            // messages; for example, 410 yields "token_used".
            if (code == 410) {
                throw new IOException("token_used");
            }
            if (code == 402) {
                throw new IOException("subscription_inactive");
            }
            if (code == 403) {
                throw new IOException("user_suspended");
            }
            if (!response.isSuccessful()) {
                // Any other non-2xx status, such as 500, becomes "HTTP 500" followed by the body.
                throw new IOException("HTTP " + code + " " + bodyStr);
            }
            JSONObject json = new JSONObject(bodyStr);
            ActivationResponse rsp = new ActivationResponse();
            rsp.baseUrl = base;
            // jid, xmpp_password and device_token are required. getString throws JSONException
            // when one is missing, and processNext reports it as a failed activation.
            rsp.jid = json.getString("jid");
            rsp.xmppPassword = json.getString("xmpp_password");
            // A missing hostname yields null, so tryCreateAccount keeps the account's existing
            // hostname.
            rsp.hostname = json.optString("hostname", null);
            rsp.port = json.optInt("port", 5222);
            rsp.deviceToken = json.getString("device_token");
            rsp.policyVersion = json.optInt("policy_version", 0);
            rsp.policy = json.optJSONObject("policy");
            rsp.pruneOtherOmemoDevices = json.optBoolean("prune_other_omemo_devices", false);
            return rsp;
        }
    }

    /**
     * Holds one server reply; callActivate fills every field except secret, which processNext
     * sets.
     */
    public static final class ActivationResponse {
        public String baseUrl;
        public String jid;
        public String xmppPassword;
        public String hostname;
        public int port;
        public String deviceToken;
        public int policyVersion;
        public JSONObject policy;
        public String secret;
        public boolean pruneOtherOmemoDevices;
    }
}
