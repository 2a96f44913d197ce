package global.omemo.app.account;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.common.base.Strings;

import eu.pelnemex.conversations.crypto.axolotl.AxolotlService;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.ui.ActivationActivity;
import eu.pelnemex.conversations.ui.ConversationsActivity;
import eu.pelnemex.conversations.ui.StartConversationActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.activity.SettingsActivity;
import eu.pelnemex.conversations.utils.BrandingHelpers;
import eu.pelnemex.conversations.utils.CryptoHelper;

import global.omemo.app.lock.AppLockSettingsDialogs;
import global.omemo.app.lock.PassphraseManager;
import global.omemo.app.miniapps.MiniAppRegistry;
import global.omemo.app.miniapps.esim.EsimLaunchGate;
import global.omemo.app.policy.ConsumerActivation;
import global.omemo.app.policy.PolicyManager;
import global.omemo.app.policy.PolicyPoller;
import global.omemo.app.updater.ManagedDeviceHelper;
import global.omemo.app.wipe.RemoteWipeActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account Info screen.
 *
 * <p>Shows:
 * <ul>
 *   <li>the signed-in account(s) (bare JID) with a connection status dot;</li>
 *   <li>the subscription status + period dates from {@link PolicyManager}
 *       (refreshed by {@link PolicyPoller} on this screen's {@code onResume});</li>
 *   <li>the OMEMO fingerprint, displayed via
 *       {@link CryptoHelper#prettifyFingerprint};</li>
 *   <li>the eSIM state, the app-lock controls, the device state and an
 *       optional support link.</li>
 * </ul>
 * The fingerprint and the linked-devices notice are filled in by
 * {@link #onBackendConnected()}/{@link #refreshUiReal()} once the service is
 * bound.
 */
public class AccountInfoActivity extends XmppActivity {

    /**
     * The renders that depend on the bound service. Subscription, eSIM and app lock read only
     * local state and are not repeated here.
     */
    @Override
    public void refreshUiReal() {
        renderAccountJid();
        renderFingerprint();
        renderMultiDeviceNotice();
    }

    @Override
    public void onBackendConnected() {
        renderAccountJid();
        renderFingerprint();
        renderMultiDeviceNotice();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);
        // Wire the toolbar's navigation arrow explicitly so a tap leaves the
        // screen.
        final MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // finish() leaves the screen directly, without relying on the action-bar up handling.
        toolbar.setNavigationOnClickListener(v -> finish());
        // Before the service binds, this shows only the stored policy JID. The add-account button
        // stays absent because the account count reads as 0.
        renderAccountJid();
        renderSubscription();
        renderEsim();
        wireBottomNav(findViewById(R.id.bottom_nav));
        // Opens the remote wipe screen through its own intent factory.
        findViewById(R.id.remote_wipe_access)
                .setOnClickListener(
                        v -> startActivity(RemoteWipeActivity.intent(this)));
        renderAppLock();
        // Display-only support URL from the policy (https only).
        renderSupportLink();
    }

    @Override
    public void onResume() {
        super.onResume();
        renderAppLock();
        // Register before starting the poll so that no field written by the poll lands before the
        // listener is bound.
        PolicyManager.getPrefs(this).registerOnSharedPreferenceChangeListener(prefListener);
        // Fire-and-forget refresh of the policy. The bound listener above
        // re-renders this screen as each field lands.
        PolicyPoller.checkInBackground(this);
        showDeviceState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the listener never fires while the screen is
        // paused.
        PolicyManager.getPrefs(this).unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    /** Key prefix of the subscription values stored by {@link PolicyManager}. */
    private static final String SUB_PREFS_PREFIX = "_sub_";

    /**
     * Re-renders the account, subscription and eSIM cards when a subscription,
     * eSIM or JID preference changes. Stored as a field because {@link
     * SharedPreferences} keeps only weak references to its listeners. Bound in
     * {@link #onResume} and unbound in {@link #onPause}.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
            (sp, key) -> {
                // Ignore unrelated keys and a null key, which arrives for example when the
                // preferences are cleared. A cleared file therefore does not trigger a re-render
                // here.
                if (key == null
                        || (!key.startsWith(SUB_PREFS_PREFIX)
                                && !key.startsWith("_esim_")
                                && !"_jid".equals(key))) {
                    return;
                }
                // Views may only be touched on the UI thread. runOnUiThread runs the block at once
                // when already on it.
                runOnUiThread(
                        () -> {
                            renderAccountJid();
                            renderSubscription();
                            renderEsim();
                        });
            };

    // ---- Subscription --------------------------------------------------

    /**
     * Render the subscription card from {@link PolicyManager}: the status,
     * the expiry date, the days-left line and a progress bar showing how much
     * of the current period has elapsed. The bar is hidden when the period
     * dates are missing.
     */
    private void renderSubscription() {
        PolicyManager pm = new PolicyManager(this);
        TextView statusView = findViewById(R.id.subscription_status);
        TextView expiryView = findViewById(R.id.subscription_expiry);
        TextView daysLeftView = findViewById(R.id.subscription_days_left);
        LinearProgressIndicator bar = findViewById(R.id.subscription_progress);
        String status = pm.getSubscriptionStatus();
        String start = pm.getSubscriptionPeriodStart();
        String end = pm.getSubscriptionPeriodEnd();
        // No snapshot yet → show "unavailable" rather than fake values.
        if (status == null || status.isEmpty()) {
            statusView.setText(R.string.account_info_subscription_unavailable);
            expiryView.setText(R.string.account_info_subscription_unavailable_hint);
            daysLeftView.setText("");
            bar.setVisibility(View.GONE);
            return;
        }
        // A status is shown even when the dates cannot be parsed.
        statusView.setText(prettyStatus(this, status, pm.isSubscriptionEntitled()));
        Date startDate = parseIsoDate(start);
        Date endDate = parseIsoDate(end);
        // Each early return clears the days-left line and hides the bar, so nothing from an
        // earlier render lingers.
        if (endDate == null) {
            // Status is known but no (parseable) expiry.
            expiryView.setText(R.string.account_info_subscription_expiry_unknown);
            daysLeftView.setText("");
            bar.setVisibility(View.GONE);
            return;
        }
        expiryView.setText(getString(R.string.account_info_expires_on_fmt, formatDate(endDate)));
        if (startDate == null) {
            // Without a period start there is nothing to compute a
            // percentage against; still show the days-left line.
            bar.setVisibility(View.GONE);
            daysLeftView.setText(daysLeftLabel(this, endDate));
            return;
        }
        bar.setVisibility(View.VISIBLE);
        int elapsedPct = computePercentUsed(startDate, endDate);
        bar.setProgress(elapsedPct);
        daysLeftView.setText(
                getString(
                        R.string.account_info_days_left_with_pct_fmt,
                        daysLeftLabel(this, endDate),
                        elapsedPct));
    }

    /**
     * Compute the percent of the current billing period that has elapsed
     * (0..100). 100 when {@code now >= end} or the period is degenerate
     * ({@code end <= start}); 0 when {@code now <= start}.
     */
    private static int computePercentUsed(Date start, Date end) {
        // Returns a value in 0..100 that is used as-is as the bar progress.
        long startMs = start.getTime();
        long endMs = end.getTime();
        long span = endMs - startMs;
        // A zero or negative span would divide by zero or invert, so treat it as fully used.
        if (span <= 0) return 100;
        long elapsed = System.currentTimeMillis() - startMs;
        if (elapsed <= 0) return 0;
        if (elapsed >= span) return 100;
        // Start on day 0, end on day 30 and now on day 12 gives 12 * 100 / 30 = 40.
        return (int) Math.round((elapsed * 100.0) / span);
    }

    /**
     * Render the eSIM card: profile label/status, dates, data usage and, once
     * the eSIM has lapsed, the expired notice.
     */
    private void renderEsim() {
        PolicyManager pm = new PolicyManager(this);
        TextView iccidView = findViewById(R.id.esim_iccid);
        TextView expiryView = findViewById(R.id.esim_expiry);
        TextView daysLeftView = findViewById(R.id.esim_days_left);
        TextView usageSourceView = findViewById(R.id.esim_usage_source);
        TextView expiredActionView = findViewById(R.id.esim_expired_action);
        LinearProgressIndicator bar = findViewById(R.id.esim_data_progress);

        final String iccid = pm.getEsimIccid();
        final String expires = pm.getEsimExpiresAt();
        final String profileJson = pm.getEsimJson();
        final String status = esimJsonField(profileJson, "status");
        final String label = esimJsonField(profileJson, "label");
        final String provider = esimJsonField(profileJson, "provider");
        final long totalMb = esimJsonLong(profileJson, "data_total_mb");
        final long usedMb = esimJsonLong(profileJson, "data_used_mb");
        final long remainingMb = esimJsonLong(profileJson, "data_remaining_mb");
        final String usageSource = esimJsonField(profileJson, "usage_source");
        final boolean hasIccid = iccid != null && !iccid.isEmpty();
        final boolean hasExpiry = expires != null && !expires.isEmpty();
        final boolean hasStatus = !status.isEmpty();
        final boolean hasUsage = totalMb > 0 && usedMb >= 0;

        // Nothing known at all: show "not configured" and hide every optional row.
        if (!hasIccid && !hasExpiry && !hasStatus && !hasUsage) {
            iccidView.setText(R.string.account_info_esim_not_configured);
            expiryView.setText("");
            daysLeftView.setText("");
            bar.setVisibility(View.GONE);
            usageSourceView.setVisibility(View.GONE);
            expiredActionView.setVisibility(View.GONE);
            return;
        }

        // Only the ICCID and expiry are known. The lapsed check still runs on the expiry date.
        if (!hasStatus && !hasUsage) {
            // No status or data balance known: show the ICCID and expiry only
            // and keep the usage surface hidden.
            iccidView.setText(hasIccid ? iccid : getString(R.string.account_info_esim_no_iccid));
            Date endDate = parseIsoDate(expires);
            if (endDate == null) {
                expiryView.setText("");
                daysLeftView.setText("");
            } else {
                expiryView.setText(getString(R.string.account_info_expires_on_fmt, formatDate(endDate)));
                daysLeftView.setText(daysLeftLabel(this, endDate));
            }
            bar.setVisibility(View.GONE);
            usageSourceView.setVisibility(View.GONE);
            renderEsimExpiredAction(expiredActionView, status, endDate);
            return;
        }

        // Title priority is label, then provider, then the prettified status.
        iccidView.setText(
                !label.isEmpty() ? label
                        : (!provider.isEmpty() ? provider : prettyEsimStatus(this, status)));
        StringBuilder line = new StringBuilder();
        if (!status.isEmpty()) line.append(prettyEsimStatus(this, status));
        // Skip the provider when it equals the title already shown above.
        if (!provider.isEmpty() && !provider.equals(label)) {
            // Separators go only between parts, so the line never starts with one.
            if (line.length() > 0) line.append("  ·  ");
            line.append(provider);
        }
        Date activatedDate = parseIsoDate(esimJsonField(profileJson, "activated_at"));
        if (activatedDate != null) {
            if (line.length() > 0) line.append("  ·  ");
            line.append(getString(R.string.account_info_esim_activated_fmt,
                    formatDate(activatedDate)));
        }
        Date endDate = parseIsoDate(expires);
        if (endDate != null) {
            if (line.length() > 0) line.append("  ·  ");
            line.append(getString(R.string.account_info_expires_on_fmt, formatDate(endDate)));
        }
        expiryView.setText(line.toString());
        renderEsimExpiredAction(expiredActionView, status, endDate);

        if (hasUsage) {
            // A negative remaining value is the "absent" sentinel, so derive it from total and
            // used, clamped at zero. Total 1000 and used 1200 gives 0, not -200.
            long resolvedRemainingMb = remainingMb >= 0 ? remainingMb : Math.max(0, totalMb - usedMb);
            // Safe to divide because hasUsage requires totalMb > 0. Used 750 of 1000 gives 75.
            // Used 1200 of 1000 would give 120 and is capped at 100.
            int usedPct = (int) Math.min(100, Math.round((usedMb * 100.0) / totalMb));
            bar.setProgress(usedPct);
            bar.setVisibility(View.VISIBLE);
            daysLeftView.setText(
                    getString(
                            R.string.account_info_esim_usage_fmt,
                            formatDataAmount(usedMb),
                            formatDataAmount(resolvedRemainingMb),
                            formatDataAmount(totalMb)));
            // Only that exact usage-source value gets the verified wording. Any other value,
            // including empty, is labelled a phone estimate.
            usageSourceView.setText("provider_roamgo".equals(usageSource)
                    ? R.string.account_info_esim_verified_roamgo
                    : R.string.account_info_esim_phone_estimate);
            usageSourceView.setVisibility(View.VISIBLE);
        } else {
            bar.setVisibility(View.GONE);
            daysLeftView.setText("");
            usageSourceView.setVisibility(View.GONE);
        }
    }

    /**
     * Show the expired notice once the eSIM has lapsed. When a trusted
     * standalone eSIM app is available the notice becomes a tappable removal
     * action; otherwise it is shown without an action.
     */
    private void renderEsimExpiredAction(TextView view, String status, Date endDate) {
        // Clear the listener as well as hiding the view, so a re-render after the eSIM recovers
        // leaves no live action behind.
        if (!esimHasLapsed(status, endDate)) {
            view.setVisibility(View.GONE);
            view.setOnClickListener(null);
            return;
        }

        Intent removalIntent = EsimLaunchGate.trustedStandaloneIntent(this);
        // With no standalone app available, show the notice as plain, non-clickable text.
        if (removalIntent == null) {
            view.setText(R.string.account_info_esim_expired);
            view.setOnClickListener(null);
            view.setClickable(false);
        } else {
            view.setText(R.string.account_info_esim_expired_remove);
            view.setClickable(true);
            view.setOnClickListener(v -> startActivity(removalIntent));
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * True when the expiry date has passed, or when the status reports an
     * expired/terminated/cancelled/revoked/refunded profile.
     */
    private static boolean esimHasLapsed(String status, Date endDate) {
        // A past expiry date counts as lapsed whatever the status says.
        if (endDate != null && endDate.getTime() < System.currentTimeMillis()) return true;
        if (status == null || status.isEmpty()) return false;
        // These are substring checks on a Locale.ROOT lowercase form. "CANCELLED" and "canceled"
        // both match "cancel", and "terminated" and "terminating" both match "terminat".
        String normalized = status.toLowerCase(Locale.ROOT);
        return normalized.contains("expired")
                || normalized.contains("terminat")
                || normalized.contains("cancel")
                || normalized.contains("revoked")
                || normalized.contains("refunded");
    }

    private static String esimJsonField(final String json, final String key) {
        if (json == null || json.isEmpty()) return "";
        try {
            JSONObject object = new JSONObject(json);
            // Check isNull first so an explicit JSON null reads as absent instead of being
            // stringified. Callers rely on getting "" and never null.
            if (object.isNull(key)) return "";
            return object.optString(key, "");
        } catch (JSONException ignored) {
            return "";
        }
    }

    private static long esimJsonLong(final String json, final String key) {
        if (json == null || json.isEmpty()) return -1;
        try {
            JSONObject object = new JSONObject(json);
            // -1 is the sentinel for a missing, null or unparseable field. hasUsage and the
            // remaining-data fallback both test against it, so don't change it to 0.
            if (object.isNull(key)) return -1;
            return object.optLong(key, -1);
        } catch (JSONException ignored) {
            return -1;
        }
    }

    private static String formatDataAmount(final long megabytes) {
        // 1024 MB and above is shown in GB with two decimals: 1536 gives "1.50 GB". Below that it
        // is a whole number of MB, and negatives show as "0 MB".
        if (megabytes >= 1024) {
            return String.format(Locale.getDefault(), "%.2f GB", megabytes / 1024.0);
        }
        return String.format(Locale.getDefault(), "%d MB", Math.max(0, megabytes));
    }

    private static String prettyEsimStatus(final Context context, final String raw) {
        // Matching is exact and case-sensitive. Any other value, the empty string included, maps
        // to the "assigned" label. raw is never null here because esimJsonField returns "".
        switch (raw) {
            case "installed":
                return context.getString(R.string.esim_status_activated);
            case "failed":
                return context.getString(R.string.esim_status_failed);
            case "pending":
                return context.getString(R.string.esim_status_pending);
            case "declined":
                return context.getString(R.string.esim_status_declined);
            case "unsupported":
                return context.getString(R.string.esim_status_unsupported);
            default:
                return context.getString(R.string.esim_status_assigned);
        }
    }

    /**
     * Map the subscription status enum to a friendly label; unknown values are
     * shown as-is. When the subscription is not entitled the label is wrapped
     * in the "no access" format.
     */
    private static String prettyStatus(final Context context, final String raw, final boolean entitled) {
        String label = raw;
        // Exact, case-sensitive match. An unrecognised value is shown verbatim.
        switch (raw) {
            case "TRIALING":
                label = context.getString(R.string.account_info_status_trialing);
                break;
            case "EXPIRED":
                label = context.getString(R.string.account_info_status_expired);
                break;
            case "NONE":
                label = context.getString(R.string.account_info_status_none);
                break;
            case "CANCELED":
                label = context.getString(R.string.account_info_status_canceled);
                break;
            case "ACTIVE":
                label = context.getString(R.string.account_info_status_active);
                break;
            case "PAST_DUE":
                label = context.getString(R.string.account_info_status_past_due);
                break;
            default:
                break;
        }
        // Not entitled wraps even a known label, so ACTIVE without entitlement still renders in
        // the no-access format.
        if (entitled) {
            return label;
        }
        return context.getString(R.string.account_info_status_no_access_fmt, label);
    }

    /**
     * Parse a UTC timestamp of the form {@code yyyy-MM-dd'T'HH:mm:ss[.SSS][Z]}
     * into a {@link Date}. Returns {@code null} on a blank or malformed input —
     * the caller treats null as "we don't know the date".
     */
    private static Date parseIsoDate(String iso) {
        if (iso == null || iso.isEmpty()) return null;
        try {
            // Trim a trailing 'Z' and treat the value as UTC.
            String work = iso;
            // Only a literal trailing 'Z' is removed, and both patterns parse in UTC.
            if (work.endsWith("Z")) work = work.substring(0, work.length() - 1);
            // A new formatter per call means no state is shared between calls.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return f.parse(work);
            } catch (ParseException ignored) {
                // Try again without fractional seconds.
                f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(work);
            }
        } catch (ParseException ignored) {
            return null;
        }
    }

    /** Format a date using the user's locale-standard medium date format. */
    private String formatDate(Date d) {
        return DateFormat.getMediumDateFormat(this).format(d);
    }

    /**
     * "Expired", "expires today" or the pluralised "N days left" label,
     * pluralised through the Android plurals resource.
     */
    private static String daysLeftLabel(Context ctx, Date date) {
        long nowMs = System.currentTimeMillis();
        long deltaMs = date.getTime() - nowMs;
        if (deltaMs <= 0) return ctx.getString(R.string.account_info_days_expired);
        // Whole days, rounded down. 36 hours left gives 1. 20 hours left gives 0, which reads as
        // "expires today".
        long days = deltaMs / 86400000L;
        if (days == 0) return ctx.getString(R.string.account_info_days_expires_today);
        Resources res = ctx.getResources();
        // The quantity is cast to int for the plurals lookup.
        return res.getQuantityString(R.plurals.account_info_days_left, (int) days, (int) days);
    }

    /**
     * Device status line:
     * <ul>
     *   <li>Device Owner → "Managed by" label with the DPC name;</li>
     *   <li>device token present → "Activated";</li>
     *   <li>otherwise the last {@link ConsumerActivation} status, or
     *       "activating" before any status exists.</li>
     * </ul>
     */
    private void showDeviceState() {
        TextView managedLabel = findViewById(R.id.account_info_managed_label);
        TextView managedValue = findViewById(R.id.account_info_managed_value);
        // Returns quietly when either view is absent from the layout.
        if (managedLabel == null || managedValue == null) return;
        // Device Owner status takes precedence over any activation state.
        if (ManagedDeviceHelper.isManagedByDeviceOwner(this)) {
            managedLabel.setText(R.string.account_info_managed_by);
            managedValue.setText(R.string.account_info_dpc_name);
            return;
        }
        managedLabel.setText(R.string.account_info_device_label);
        boolean activated = !Strings.isNullOrEmpty(new PolicyManager(this).getDeviceToken());
        // Claim "Activated" only once the device token exists.
        if (activated) {
            managedValue.setText(R.string.account_info_device_activated);
            return;
        }
        // May be null before activation has reported anything. The "activating" text covers that
        // case.
        final String lastStatus = ConsumerActivation.lastStatus(this);
        managedValue.setText(
                lastStatus != null
                        ? lastStatus
                        : getString(R.string.account_info_device_activating));
    }

    private void renderAccountJid() {
        final TextView jidView = findViewById(R.id.account_jid);
        final LinearLayout removeContainer = findViewById(R.id.account_remove_container);
        // Clear first so the single-account path below leaves no stale remove rows visible.
        removeContainer.removeAllViews();
        removeContainer.setVisibility(View.GONE);
        // With more than one account, list them all; otherwise show the
        // PolicyManager JID (falling back to the first account).
        if (xmppConnectionService != null && xmppConnectionService.getAccounts().size() > 1) {
            final List<Account> accounts = xmppConnectionService.getAccounts();
            final SpannableStringBuilder stacked = new SpannableStringBuilder();
            for (Account a : accounts) {
                if (stacked.length() > 0) stacked.append('\n');
                stacked.append(a.getJid().asBareJid().toString());
                appendStatusDot(stacked, a);
            }
            jidView.setText(stacked);
            renderRemovableAccounts(accounts, removeContainer);
            // Idempotently insert (or remove) the add-account affordance.
            renderAddAccountButton();
            return;
        }
        final Account account =
                xmppConnectionService != null && !xmppConnectionService.getAccounts().isEmpty()
                        ? xmppConnectionService.getAccounts().get(0)
                        : null;
        String jid = new PolicyManager(this).getJid();
        // The stored policy JID wins. The first service account is used only when none is stored.
        if ((jid == null || jid.isEmpty()) && account != null) {
            jid = account.getJid().asBareJid().toString();
        }
        if (jid == null || jid.isEmpty()) {
            jidView.setText(R.string.account_info_not_signed_in);
        } else if (account != null) {
            final SpannableStringBuilder single = new SpannableStringBuilder(jid);
            appendStatusDot(single, account);
            jidView.setText(single);
        } else {
            jidView.setText(jid);
        }
        renderAddAccountButton();
    }

    /** Append a coloured "●" reflecting the account's connection state. */
    private void appendStatusDot(SpannableStringBuilder builder, Account account) {
        // Start two past the current end so the span covers only the dot and not the two leading
        // spaces. SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to the newline and JID
        // appended after it in the stacked list.
        final int start = builder.length() + 2;
        builder.append("  \u25cf");
        builder.setSpan(
                new ForegroundColorSpan(statusDotColor(account)),
                start,
                builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private int statusDotColor(Account account) {
        final View anchor = findViewById(R.id.account_jid);
        account.isServiceOutage();
        // The mapping is by ordinal, so it depends on the declaration order of the status enum.
        // Ordinals 0 and 1 get the muted theme colour, 3 a fixed amber, 4 a fixed green, and every
        // other ordinal, 2 included, gets the theme error colour. Reordering the enum changes
        // these colours.
        switch (account.getStatus().ordinal()) {
            case 0:
            case 1:
                return MaterialColors.getColor(anchor, R.attr.colorOnSurfaceVariant);
            case 3:
                return 0xFFFFB300;
            case 4:
                return 0xFF4CAF50;
            default:
                return MaterialColors.getColor(anchor, R.attr.colorError);
        }
    }

    /** Maximum number of accounts for which the add-account action is offered. */
    private static final int MAX_ACCOUNTS = 5;

    /**
     * Add-account affordance, inserted directly below {@code account_jid} in
     * its parent layout.
     *
     * <p>Idempotent: the button view is tagged ({@link #ADD_ACCOUNT_BTN_TAG});
     * it is added only when absent, and removed when signed out (count 0) or
     * once {@link #MAX_ACCOUNTS} is reached. The tap opens the activation
     * screen in add-account mode.
     */
    private void renderAddAccountButton() {
        final TextView jidView = findViewById(R.id.account_jid);
        if (jidView == null || !(jidView.getParent() instanceof ViewGroup)) return;
        final ViewGroup parent = (ViewGroup) jidView.getParent();
        View existing = parent.findViewWithTag(ADD_ACCOUNT_BTN_TAG);
        final int count =
                xmppConnectionService == null ? 0 : xmppConnectionService.getAccounts().size();

        // Shown for 1 to 4 accounts. It is removed at 0, meaning signed out or not yet bound, and
        // at MAX_ACCOUNTS or above.
        if (count < 1 || count >= MAX_ACCOUNTS) {
            // Signed-out or at cap → ensure the button is absent.
            if (existing != null) parent.removeView(existing);
            return;
        }
        // Already present, so adding again would duplicate it.
        if (existing != null) return;

        final View button =
                makeAppLockButton(
                        getString(R.string.account_info_add_account), v -> startActivity(addAccountIntent()));
        button.setTag(ADD_ACCOUNT_BTN_TAG);
        // Small gap below account_jid.
        ViewGroup.LayoutParams lpInstance = button.getLayoutParams();
        if (lpInstance instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lpInstance).topMargin =
                    (int) (getResources().getDisplayMetrics().density * 12f);
            button.setLayoutParams(lpInstance);
        }
        // Insert directly after account_jid, whatever else the parent holds.
        parent.addView(button, parent.indexOfChild(jidView) + 1);
    }

    /**
     * Looked up with findViewWithTag on the parent, so it must stay unique within that subtree.
     */
    private static final String ADD_ACCOUNT_BTN_TAG = "omemo_add_account_btn";

    /** Intent opening the activation screen in add-account mode. */
    private Intent addAccountIntent() {
        Intent intent = new Intent(this, ActivationActivity.class);
        intent.putExtra("global.omemo.app.ADD_ACCOUNT", true);
        return intent;
    }

    /**
     * Show the OMEMO fingerprint of the first account, or a placeholder when
     * not signed in or while the key is still being generated.
     */
    private void renderFingerprint() {
        final TextView fingerprintView = findViewById(R.id.omemo_fingerprint);
        // A missing view means there is nothing to render into.
        if (fingerprintView == null) return;
        if (xmppConnectionService == null) {
            fingerprintView.setText(R.string.account_info_not_signed_in);
            return;
        }
        final List<Account> accounts = xmppConnectionService.getAccounts();
        if (accounts.isEmpty()) {
            fingerprintView.setText(R.string.account_info_not_signed_in);
            return;
        }
        final String ownFingerprint =
                accounts.get(0).getXmppConnection().getAxolotlService().getOwnFingerprint();
        // Under two characters there is nothing left to show once the leading two are dropped, so
        // treat the key as still being generated.
        if (ownFingerprint.length() < 2) {
            fingerprintView.setText(R.string.account_info_fingerprint_generating);
            return;
        }
        // The first two characters are not part of the displayed fingerprint.
        fingerprintView.setText(CryptoHelper.prettifyFingerprint(ownFingerprint.substring(2)));
    }

    /**
     * Show how many devices each account's OMEMO keys are linked to.
     *
     * <p>Reads {@link AxolotlService#getOwnDeviceIds()} minus this device's
     * own registration id. Accounts without other devices are skipped; the
     * notice is hidden when the service isn't bound or no account has other
     * devices. A single account gets the short form, several accounts get a
     * header plus one line per account.
     */
    private void renderMultiDeviceNotice() {
        final TextView notice = findViewById(R.id.multidevice_notice);
        if (notice == null) return;
        if (xmppConnectionService == null) {
            notice.setVisibility(View.GONE);
            return;
        }
        final List<Account> accounts = xmppConnectionService.getAccounts();
        final SpannableStringBuilder multiLine = new SpannableStringBuilder();
        int deviceCount = 0;
        int perAccountVisible = 0;
        for (Account account : accounts) {
            final AxolotlService axolotlService = account.getXmppConnection().getAxolotlService();
            // Accounts without an Axolotl service are skipped and do not count toward visibility.
            if (axolotlService == null) continue;
            final Set<Integer> ownDeviceIds = axolotlService.getOwnDeviceIds();
            final Set<Integer> all =
                    ownDeviceIds == null ? new HashSet<>() : new HashSet<>(ownDeviceIds);
            // Exclude this device by its local registration id.
            all.remove(axolotlService.getAxolotlStore().getLocalRegistrationId());
            if (all.isEmpty()) continue;
            // Other devices plus this one.
            deviceCount = all.size() + 1;
            perAccountVisible++;
            if (multiLine.length() > 0) multiLine.append('\n');
            multiLine.append(
                    getString(
                            R.string.account_info_multidevice_line,
                            account.getJid().asBareJid().toString(),
                            deviceCount));
        }
        // If no account has other devices, suppress the notice.
        if (perAccountVisible == 0) {
            notice.setVisibility(View.GONE);
            return;
        }
        // The decision is by total accounts, not by accounts shown. With two accounts of which
        // only one has other devices, the header form is still used.
        if (accounts.size() == 1) {
            notice.setText(getString(R.string.account_info_multidevice_notice, deviceCount));
        } else {
            notice.setText(
                    getString(R.string.account_info_multidevice_header) + "\n" + multiLine);
        }
        notice.setVisibility(View.VISIBLE);
    }

    /**
     * Render the account-removal controls. Shown only when there are 2+
     * accounts; every non-primary account gets a remove link.
     */
    private void renderRemovableAccounts(
            final List<Account> accounts,
            final LinearLayout container) {
        container.removeAllViews();
        // One or no accounts means nothing is removable, so the container is hidden.
        if (accounts == null || accounts.size() <= 1) {
            container.setVisibility(View.GONE);
            return;
        }
        boolean anyNonPrimary = false;
        for (final Account account : accounts) {
            // The primary account never gets a remove row. If every account resolves as primary,
            // for example with case-variant duplicates of one JID, the container stays hidden.
            if (isPrimaryAccount(account)) continue;
            anyNonPrimary = true;
            final TextView remove = new TextView(this);
            remove.setText(getString(R.string.account_info_remove_account_row,
                    account.getJid().asBareJid().toString()));
            remove.setTextColor(0xFFFF8D95);
            remove.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            // dp to px: at density 2.0 this is 20 px vertical and 24 px horizontal padding, with a
            // 16 px top margin.
            final int padV = Math.round(getResources().getDisplayMetrics().density * 10f);
            final int padH = Math.round(getResources().getDisplayMetrics().density * 12f);
            remove.setPadding(padH, padV, padH, padV);
            remove.setClickable(true);
            remove.setFocusable(true);
            remove.setBackgroundResource(R.drawable.bg_world_phone_status);
            remove.setOnClickListener(v -> confirmRemoveAccount(account));
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Math.round(getResources().getDisplayMetrics().density * 8f);
            container.addView(remove, lp);
        }
        container.setVisibility(anyNonPrimary ? View.VISIBLE : View.GONE);
    }

    /**
     * True when this account is the primary one: the PolicyManager JID, or the
     * first account when no JID is stored.
     */
    private boolean isPrimaryAccount(final Account account) {
        final String accountJid = account.getJid().asBareJid().toString();
        String primaryJid = new PolicyManager(this).getJid();
        if ((primaryJid == null || primaryJid.isEmpty())
                && xmppConnectionService != null
                && !xmppConnectionService.getAccounts().isEmpty()) {
            primaryJid = xmppConnectionService.getAccounts().get(0).getJid().asBareJid().toString();
        }
        // The comparison ignores case, so "User@Host" and "user@host" both count as primary.
        return primaryJid != null && accountJid.equalsIgnoreCase(primaryJid);
    }

    /** Ask for confirmation before removing a non-primary account. */
    private void confirmRemoveAccount(final Account account) {
        // Re-checked at tap time because the stored primary JID can change after the row was
        // built.
        if (isPrimaryAccount(account)) return;
        final String jid = account.getJid().asBareJid().toString();
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.account_info_remove_account_title)
                .setMessage(getString(R.string.account_info_remove_account_confirm, jid))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(
                        R.string.account_info_remove_account_button,
                        (dialog, which) -> removeAccount(account, jid, dialog, which))
                .show();
    }

    /**
     * Delete the account through the service (when bound), forget its
     * per-account policy state and repaint the account list.
     */
    private void removeAccount(
            final Account account,
            final String jid,
            final DialogInterface dialog,
            final int which) {
        // Deletion through the service only happens while it is bound.
        if (xmppConnectionService != null) {
            xmppConnectionService.deleteAccount(account);
        }
        // Runs even when the service is not bound, so the per-account policy state is dropped in
        // either case. The repaint then rebuilds the list and the remove rows.
        new PolicyManager(this).forgetAccount(jid);
        renderAccountJid();
    }

    /** Wire the bottom nav; the Apps item is hidden when no mini app is enabled. */
    private void wireBottomNav(final BottomNavigationView bottomNav) {
        if (bottomNav == null) return;
        final int chatsId =
                getResources().getIdentifier("nav_chats", "id", getPackageName());
        final int callsId =
                getResources().getIdentifier("nav_calls", "id", getPackageName());
        final int contactsId =
                getResources().getIdentifier("nav_contacts", "id", getPackageName());
        final int settingsId =
                getResources().getIdentifier("nav_settings", "id", getPackageName());
        final int appsId =
                getResources().getIdentifier("nav_apps", "id", getPackageName());
        // getIdentifier returns 0 when the id is absent, so the Apps item is hidden only when it
        // exists and no mini app is enabled.
        if (appsId != 0 && !MiniAppRegistry.anyEnabled(this)) {
            final MenuItem appsItem = bottomNav.getMenu().findItem(appsId);
            if (appsItem != null) appsItem.setVisible(false);
        }
        // Each item opens its screen; returning false keeps the item from
        // being shown as selected here.
        bottomNav.setOnItemSelectedListener(
                item -> {
                    final int id = item.getItemId();
                    if (id == chatsId) {
                        final Intent list =
                                new Intent(this, ConversationsActivity.class).addFlags(
                                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(list);
                        finish();
                        return false;
                    }
                    if (id == callsId) {
                        try {
                            // Resolved by name at runtime, so a build without call history leaves
                            // the tap inert instead of failing.
                            startActivity(new Intent(this,
                                    Class.forName("global.omemo.app.calls.CallHistoryActivity")));
                        } catch (ClassNotFoundException notLinked) {
                            // Call history not present — stay inert.
                        }
                        return false;
                    }
                    if (id == contactsId) {
                        startActivity(new Intent(this, StartConversationActivity.class));
                        return false;
                    }
                    if (id == settingsId) {
                        startActivity(new Intent(this, SettingsActivity.class));
                        return false;
                    }
                    if (id == appsId) {
                        // Apps drawer (miniapps).
                        try {
                            // Resolved by name at runtime, like call history above.
                            startActivity(new Intent(this,
                                    Class.forName("global.omemo.app.miniapps.AppsActivity")));
                        } catch (ClassNotFoundException notLinked) {
                            // Miniapps not present — stay inert.
                        }
                    }
                    // Unmatched ids fall through here and are ignored.
                    return false;
                });
    }

    /**
     * Build a gradient pill button (40dp high, 13sp bold white label) used
     * for the app-lock and add-account actions, sized for the density of the
     * current display.
     */
    private MaterialButton makeAppLockButton(final String label, final View.OnClickListener listener) {
        final MaterialButton b = new MaterialButton(this, null, R.attr.materialButtonStyle);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Drop the theme tint so the gradient drawable shows its own colours.
        b.setBackgroundTintList(null);
        b.setBackgroundResource(R.drawable.bg_world_phone_button_gradient);
        final float density = getResources().getDisplayMetrics().density;
        // Strip MaterialButton's default insets and minimum size so the pill
        // fits fully inside its slot.
        b.setInsetTop(0);
        b.setInsetBottom(0);
        b.setMinWidth(0);
        // TextView's min height and View's minimum height are separate limits. Both are set so
        // neither lets the pill shrink below 40dp, which is 80 px at density 2.0.
        b.setMinHeight((int) (40f * density));
        b.setMinimumHeight((int) (40f * density));
        // Keep the label clear of the rounded ends.
        final int hpad = (int) (14f * density);
        b.setPadding(hpad, 0, hpad, 0);
        b.setOnClickListener(listener);
        final LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, (int) (40f * density));
        // 8dp gap between buttons sharing a row.
        lp.setMarginEnd((int) (8f * density));
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Render the App Lock card: the current state (off, or on plus the
     * auto-lock timeout and duress status) and the action buttons for that
     * state. Each button opens a dialog from {@link AppLockSettingsDialogs};
     * the card re-renders through the callback once a dialog applies a change.
     */
    private void renderAppLock() {
        final PassphraseManager pm = new PassphraseManager(this);
        final TextView status = findViewById(R.id.app_lock_status);
        final LinearLayout buttons = findViewById(R.id.app_lock_buttons);
        // The duress action lives on its own second row. Both rows are
        // cleared on each repaint.
        final LinearLayout secondaryButtons = findViewById(R.id.app_lock_buttons_secondary);
        // Both rows are rebuilt from scratch on each call. The dialogs call back into this method,
        // so without clearing, every change would duplicate the buttons.
        buttons.removeAllViews();
        secondaryButtons.removeAllViews();

        if (pm.isPassphraseSet()) {
            final int autoLockSeconds = pm.getAutoLockSeconds();
            final String detail =
                    getString(
                            R.string.account_info_app_lock_on_fmt, autoLockSeconds / 60);
            status.setText(
                    pm.isDuressSet()
                            ? detail
                                    + getString(R.string.account_info_app_lock_duress_suffix)
                            : detail);

            buttons.addView(
                    makeAppLockButton(
                            getString(R.string.account_info_app_lock_change),
                            v -> AppLockSettingsDialogs.showChange(this, this::renderAppLock)));
            buttons.addView(
                    makeAppLockButton(
                            getString(R.string.account_info_app_lock_disable),
                            v -> AppLockSettingsDialogs.showDisable(this, this::renderAppLock)));
            buttons.addView(
                    makeAppLockButton(
                            getString(R.string.account_info_app_lock_auto_lock),
                            v -> AppLockSettingsDialogs.showAutoLock(this, this::renderAppLock)));
            // The duress button's label depends on whether a duress passphrase already exists.
            secondaryButtons.addView(
                    makeAppLockButton(
                            getString(
                                    pm.isDuressSet()
                                            ? R.string.account_info_app_lock_duress_change
                                            : R.string.account_info_app_lock_duress_set),
                            v -> AppLockSettingsDialogs.showDuress(this, this::renderAppLock)));
        } else {
            status.setText(R.string.account_info_app_lock_off);
            buttons.addView(
                    makeAppLockButton(
                            getString(R.string.account_info_app_lock_set),
                            v -> AppLockSettingsDialogs.showEnable(this, this::renderAppLock)));
        }
    }

    /**
     * Wire the "Contact Support" link. Reads the {@code support_url} field
     * through {@link BrandingHelpers#policyString}; when absent the view stays
     * hidden, otherwise a tap opens the URL via a view intent. https-only: any
     * other scheme is ignored.
     */
    private void renderSupportLink() {
        final TextView link = findViewById(R.id.brand_support_link);
        if (link == null) return;
        final String raw = BrandingHelpers.policyString(this, "support_url");
        final String url =
                (Strings.isNullOrEmpty(raw) || !raw.toLowerCase().startsWith("https://"))
                        ? null
                        : raw;
        if (Strings.isNullOrEmpty(url)) {
            link.setVisibility(View.GONE);
            return;
        }
        link.setVisibility(View.VISIBLE);
        link.setText(R.string.account_info_contact_support);
        link.setOnClickListener(v -> openSupportLink(url));
    }

    /** Open the support URL in an external handler. */
    private void openSupportLink(final String url) {
        try {
            // The parsed URL is handed to whatever app handles ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            // No browser to handle it — stay inert rather than crash.
        }
    }
}
