package global.omemo.app.miniapps.mydevices;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The "My Devices" screen — lists the peers returned by {@link MyDevicesClient}.
 * The scope returned with the list selects the toolbar subtitle and the UI chrome:
 *
 * <ul>
 *   <li>{@code SELF} — plain list, no filter bar.</li>
 *   <li>{@code RESELLER} / {@code PLATFORM} — search field, customer-filter chip row
 *   and the customer name on each row.</li>
 * </ul>
 *
 * <p>Sort order is persisted across launches in SharedPreferences. Search + customer
 * filter are in-session.</p>
 *
 * <p>Tapping a row opens PeerDetailActivity.</p>
 */
public class MyDevicesActivity extends XmppActivity {

    private static final String PREFS_FILE = "my_devices_prefs";
    private static final String PREF_SORT_ORDER = "sort_order";

    /**
     * Ordinals of this enum are persisted under PREF_SORT_ORDER, so reordering or inserting
     * constants changes what a stored value means; new constants belong at the end.
     */
    public enum SortOrder { EXPIRY_ASC, EXPIRY_DESC, NAME, CUSTOMER }

    /**
     * One worker thread runs the device load and the policy load in submission order, so a reload
     * and a policy fetch never overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private MaterialToolbar toolbar;
    private RecyclerView list;
    private TextView empty;
    private TextView errorBanner;
    private LinearLayout filterBar;
    private TextInputEditText searchField;
    private ChipGroup customerChips;

    private final Adapter adapter = new Adapter();

    /** Raw peers fetched from the backend, before search/filter/sort is applied. */
    private List<MyDevicesClient.Peer> allRows = Collections.emptyList();
    /** Current backend scope returned with the list — drives which UI chrome is shown. */
    private String currentScope = "SELF";
    /** Active search text (lowercased) and customer-id filter (null = all). */
    private String searchQuery = "";
    private String customerFilter = null;
    /** Current sort order; loaded from SharedPreferences on create. */
    private SortOrder sortOrder = SortOrder.EXPIRY_ASC;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_devices);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.inflateMenu(R.menu.my_devices_overflow);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
        // Restore persisted sort order. Out-of-range ordinals fall back to
        // EXPIRY_ASC so the UI always has a defined value.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        int persistedOrdinal = prefs.getInt(PREF_SORT_ORDER, SortOrder.EXPIRY_ASC.ordinal());
        SortOrder[] all = SortOrder.values();
        // A stored ordinal is only trusted inside [0, values().length); anything else, such as one
        // left by a longer enum, falls back to EXPIRY_ASC.
        sortOrder = persistedOrdinal >= 0 && persistedOrdinal < all.length
                ? all[persistedOrdinal] : SortOrder.EXPIRY_ASC;
        list = findViewById(R.id.devices_list);
        empty = findViewById(R.id.empty_state);
        errorBanner = findViewById(R.id.error_banner);
        filterBar = findViewById(R.id.filter_bar);
        searchField = findViewById(R.id.search_field);
        customerChips = findViewById(R.id.customer_chips);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Lowercasing with Locale.ROOT keeps matching independent of the device locale;
                // matchesSearch lowercases each field the same way and expects the needle already
                // lowercased.
                searchQuery = s == null ? "" : s.toString().trim().toLowerCase(Locale.ROOT);
                applyFiltersAndSort();
            }
        });
        customerChips.setOnCheckedStateChangeListener(this::onCustomerChipsChecked);
    }

    @Override
    public void onStart() {
        super.onStart();
        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running load; a result already posted to ui can still arrive
        // after this point.
        io.shutdownNow();
    }

    /**
     * Both overrides are empty because this screen takes its data from MyDevicesClient, not from
     * the XMPP backend callbacks.
     */
    @Override public void onBackendConnected() {}
    @Override public void refreshUiReal() {}

    private void onNavigationClick(View v) {
        finish();
    }

    /**
     * The banner is cleared before each fetch so an old error doesn't sit over fresh data. Because
     * this runs from every onStart, returning from the detail or policy screens reloads the list.
     */
    private void reload() {
        errorBanner.setVisibility(View.GONE);
        io.execute(this::loadDevicesInBackground);
    }

    private void loadDevicesInBackground() {
        MyDevicesClient.PeerListResponse resp = null;
        String err = null;
        try {
            resp = MyDevicesClient.list(getApplicationContext());
        } catch (Exception e) {
            // getMessage() can be null; onReloadResult turns that into an empty string for the
            // format.
            err = e.getMessage();
        }
        MyDevicesClient.PeerListResponse finalResp = resp;
        String finalErr = err;
        // Views may only be touched on the main thread, so the result or error message goes back
        // through the main-looper handler.
        ui.post(() -> onReloadResult(finalResp, finalErr));
    }

    private void onReloadResult(MyDevicesClient.PeerListResponse resp, String err) {
        if (resp != null) {
            bind(resp);
        } else {
            errorBanner.setText(getString(R.string.my_devices_load_failed_fmt,
                    err == null ? "" : err));
            errorBanner.setVisibility(View.VISIBLE);
        }
    }

    private void bind(MyDevicesClient.PeerListResponse resp) {
        String sub;
        if ("SELF".equals(resp.scope)) {
            sub = getString(R.string.my_devices_subtitle_self);
        } else if ("RESELLER".equals(resp.scope)) {
            sub = getString(R.string.my_devices_subtitle_reseller);
        } else if ("PLATFORM".equals(resp.scope)) {
            sub = getString(R.string.my_devices_subtitle_platform);
        } else {
            // Any other scope, including null, gets the customer subtitle. The chrome below treats
            // null as SELF, while an unknown non-null scope simply shows no filter bar.
            sub = getString(R.string.my_devices_subtitle_customer);
        }
        toolbar.setSubtitle(sub);

        // Cache the unfiltered list so filter/sort/search can be reapplied
        // without reloading.
        allRows = resp.peers;
        // Null scope is stored as SELF so the later string comparisons always have a value.
        currentScope = resp.scope != null ? resp.scope : "SELF";

        boolean showFilterBar = "RESELLER".equals(currentScope) || "PLATFORM".equals(currentScope);
        filterBar.setVisibility(showFilterBar ? View.VISIBLE : View.GONE);
        if (showFilterBar) {
            rebuildCustomerChips();
        } else {
            // Without the filter bar, clear search and customer filter so
            // none of them stays applied to the list.
            searchQuery = "";
            customerFilter = null;
        }
        applyFiltersAndSort();
    }

    /**
     * Build the customer chip row from the unfiltered peer list, preserving the
     * current customer filter selection if the previously-selected customer
     * still exists in the new list.
     *
     * <p>Must be called after {@link #allRows} has been set.</p>
     */
    private void rebuildCustomerChips() {
        customerChips.removeAllViews();
        // Distinct customers keyed by id (sorted by id), mapped to their names.
        TreeMap<String, String> chipsById = new TreeMap<>();
        for (MyDevicesClient.Peer p : allRows) {
            // Peers without a customerId get no chip and are reachable only through "All
            // customers".
            if (p.customerId == null) continue;
            chipsById.put(p.customerId,
                    p.customerName != null ? p.customerName : p.customerId);
        }
        Chip all = new Chip(this);
        all.setText(R.string.my_devices_filter_all_customers);
        all.setCheckable(true);
        // A null tag is how onCustomerChipsChecked recognises "All customers" and clears the
        // filter.
        all.setTag(null);
        customerChips.addView(all);
        // Stays true unless a chip matching the current customerFilter is found, including when
        // customerFilter is already null.
        boolean needFallback = true;
        for (Map.Entry<String, String> e : chipsById.entrySet()) {
            Chip c = new Chip(this);
            c.setText(e.getValue());
            c.setCheckable(true);
            c.setTag(e.getKey());
            customerChips.addView(c);
            if (e.getKey().equals(customerFilter)) {
                c.setChecked(true);
                needFallback = false;
            }
        }
        // If the prior selection no longer exists in the new list, snap back
        // to "All customers" so the user isn't stuck looking at an empty filter.
        if (needFallback) {
            all.setChecked(true);
            customerFilter = null;
        }
    }

    private void onCustomerChipsChecked(ChipGroup group, List<Integer> checkedIds) {
        if (checkedIds.isEmpty()) {
            customerFilter = null;
        } else {
            // Only the first checked id is read; any further checked chips are ignored.
            int id = checkedIds.get(0);
            Chip picked = group.findViewById(id);
            customerFilter = picked != null ? (String) picked.getTag() : null;
        }
        applyFiltersAndSort();
    }

    /**
     * Apply search + customer filter + current sort order to {@link #allRows}
     * and push the result to the adapter. Single source of truth used by every
     * trigger ({@link #bind}, search keystroke, chip toggle, sort menu pick) so
     * they never disagree.
     */
    private void applyFiltersAndSort() {
        List<MyDevicesClient.Peer> filtered = new ArrayList<>(allRows.size());
        for (MyDevicesClient.Peer p : allRows) {
            // With a customer filter active, peers whose customerId is null are always excluded.
            if (customerFilter != null && !customerFilter.equals(p.customerId)) continue;
            if (searchQuery.isEmpty()) {
                filtered.add(p);
                continue;
            }
            if (matchesSearch(p, searchQuery)) filtered.add(p);
        }
        // Collections.sort is stable, but each comparator also breaks its own ties, so the order
        // does not rest on fetch order.
        Collections.sort(filtered, comparatorFor(sortOrder));
        boolean isWideScope = "RESELLER".equals(currentScope) || "PLATFORM".equals(currentScope);
        // The adapter keeps this list by reference; a fresh list is built on every call, so the
        // cached allRows is never reordered.
        adapter.replace(filtered, isWideScope);
        if (filtered.isEmpty()) {
            list.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            // Distinguish "no peers at all" from "filters hid everything" so
            // the user understands why they're seeing nothing.
            empty.setText(allRows.isEmpty()
                    ? R.string.my_devices_empty
                    : R.string.my_devices_filtered_empty);
        } else {
            list.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        }
    }

    private static boolean matchesSearch(MyDevicesClient.Peer p, String needleLower) {
        if (p.displayName != null && p.displayName.toLowerCase(Locale.ROOT).contains(needleLower)) return true;
        if (p.jid != null && p.jid.toLowerCase(Locale.ROOT).contains(needleLower)) return true;
        return p.customerName != null && p.customerName.toLowerCase(Locale.ROOT).contains(needleLower);
    }

    private static Comparator<MyDevicesClient.Peer> comparatorFor(SortOrder order) {
        switch (order) {
            case EXPIRY_ASC:  return MyDevicesActivity::compareByExpiryAsc;
            case EXPIRY_DESC: return MyDevicesActivity::compareByExpiryDesc;
            case NAME:        return MyDevicesActivity::compareByLabel;
            case CUSTOMER:    return MyDevicesActivity::compareByCustomerThenLabel;
            default:          return MyDevicesActivity::compareByExpiryAsc;
        }
    }

    // ---- Comparators ---------------------------------------------------

    private static int compareByExpiryAsc(MyDevicesClient.Peer a, MyDevicesClient.Peer b) {
        // Period ends are compared as ISO-8601 strings. Null expiry sorts
        // last; ties fall back to the jid.
        if (a.currentPeriodEndIso == null && b.currentPeriodEndIso == null) {
            return safe(a.jid).compareTo(safe(b.jid));
        }
        // Null expiry sorts after every dated peer in both directions, because EXPIRY_DESC returns
        // the same 1/-1 here.
        if (a.currentPeriodEndIso == null) return 1;
        if (b.currentPeriodEndIso == null) return -1;
        // Plain string order matches time order only when both values share one layout and offset.
        // For example, "T10:00:00.5Z" sorts before "T10:00:00Z" on the same day, because '.' is
        // lower than 'Z'.
        int cmp = a.currentPeriodEndIso.compareTo(b.currentPeriodEndIso);
        if (cmp != 0) return cmp;
        return safe(a.jid).compareTo(safe(b.jid));
    }

    private static int compareByExpiryDesc(MyDevicesClient.Peer a, MyDevicesClient.Peer b) {
        if (a.currentPeriodEndIso == null && b.currentPeriodEndIso == null) {
            return safe(a.jid).compareTo(safe(b.jid));
        }
        if (a.currentPeriodEndIso == null) return 1;
        if (b.currentPeriodEndIso == null) return -1;
        // Only the expiry comparison swaps operands; the jid tie-break stays ascending.
        int cmp = b.currentPeriodEndIso.compareTo(a.currentPeriodEndIso);
        if (cmp != 0) return cmp;
        return safe(a.jid).compareTo(safe(b.jid));
    }

    private static int compareByLabel(MyDevicesClient.Peer a, MyDevicesClient.Peer b) {
        // label() falls back to the jid when displayName is null or empty, so nameless peers sort
        // by jid.
        return label(a).compareToIgnoreCase(label(b));
    }

    private static int compareByCustomerThenLabel(MyDevicesClient.Peer a, MyDevicesClient.Peer b) {
        // A null customerName compares as "" and so sorts ahead of every named customer.
        int cmp = safe(a.customerName).compareToIgnoreCase(safe(b.customerName));
        if (cmp != 0) return cmp;
        return label(a).compareToIgnoreCase(label(b));
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    private static String label(MyDevicesClient.Peer p) {
        return (p.displayName != null && !p.displayName.isEmpty())
                ? p.displayName : safe(p.jid);
    }

    // ---- Overflow menu (policies, sort) ---------------------------------

    private boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_create_policy) {
            startActivity(new Intent(this, CreatePolicyActivity.class));
            return true;
        }
        if (id == R.id.action_modify_policy) {
            openModifyPolicyPicker();
            return true;
        }
        SortOrder picked = null;
        if (id == R.id.sort_expiry_asc)       picked = SortOrder.EXPIRY_ASC;
        else if (id == R.id.sort_expiry_desc) picked = SortOrder.EXPIRY_DESC;
        else if (id == R.id.sort_name)        picked = SortOrder.NAME;
        else if (id == R.id.sort_customer)    picked = SortOrder.CUSTOMER;
        if (picked != null) {
            sortOrder = picked;
            // apply() writes asynchronously; the new order is already in sortOrder, so the list
            // does not wait for the write.
            getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(PREF_SORT_ORDER, picked.ordinal())
                    .apply();
            item.setChecked(true);
            applyFiltersAndSort();
            return true;
        }
        return false;
    }

    /**
     * Load the policy list off the main thread, then pop a radio-style picker
     * over the non-default policies.
     */
    private void openModifyPolicyPicker() {
        io.execute(() -> {
            List<MyDevicesClient.Policy> policies = null;
            String err = null;
            try {
                policies = MyDevicesClient.listPolicies(getApplicationContext());
            } catch (Exception e) {
                err = e.getMessage();
            }
            final List<MyDevicesClient.Policy> finalPolicies = policies;
            final String finalErr = err;
            ui.post(() -> showPolicyPicker(finalPolicies, finalErr));
        });
    }

    private void showPolicyPicker(List<MyDevicesClient.Policy> policies, String err) {
        if (isFinishing() || isDestroyed()) return;
        if (policies == null) {
            errorBanner.setText(getString(R.string.my_devices_load_policies_failed_fmt,
                    err == null ? "" : err));
            errorBanner.setVisibility(View.VISIBLE);
            return;
        }
        List<MyDevicesClient.Policy> editable = new ArrayList<>();
        for (MyDevicesClient.Policy p : policies) {
            // Default policies are never offered for editing.
            if (!p.isDefault) editable.add(p);
        }
        if (editable.isEmpty()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.my_devices_no_editable_policies_title)
                    .setMessage(R.string.my_devices_no_editable_policies_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        String[] labels = new String[editable.size()];
        for (int i = 0; i < editable.size(); i++) labels[i] = editable.get(i).name;
        // A one-element array gives the dialog lambdas a mutable slot; it starts at 0 to match the
        // item that setSingleChoiceItems checks initially.
        final int[] chosen = new int[]{0};
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.my_devices_pick_policy_to_edit)
                .setSingleChoiceItems(labels, 0, (d, which) -> chosen[0] = which)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.my_devices_edit_button, (d, which) -> {
                    MyDevicesClient.Policy p = editable.get(chosen[0]);
                    Intent intent = new Intent(this, CreatePolicyActivity.class);
                    intent.putExtra("edit_policy_id", p.id);
                    startActivity(intent);
                })
                .show();
    }

    // ---- Display helpers -----------------------------------------------

    private String formatExpiry(MyDevicesClient.Peer p) {
        if (p.daysUntilExpiry == null) return getString(R.string.my_devices_no_sub);
        int d = p.daysUntilExpiry;
        // Negative days are passed as a positive count; -3 becomes "expired 3 days".
        if (d < 0) return getString(R.string.my_devices_expired_n_days, -d);
        if (d == 0) return getString(R.string.my_devices_expires_today);
        return getString(R.string.my_devices_expires_in_n_days, d);
    }

    /**
     * Compact "X days" subscription-length label derived from the peer's
     * current period start/end. Returns null when the period boundaries are
     * missing or unparseable — caller hides the field in that case.
     */
    private String formatSubscriptionLengthLine(MyDevicesClient.Peer p) {
        if (p.currentPeriodStartIso == null || p.currentPeriodStartIso.isEmpty()) return null;
        if (p.currentPeriodEndIso == null || p.currentPeriodEndIso.isEmpty()) return null;
        try {
            Instant start = Instant.parse(p.currentPeriodStartIso);
            Instant end   = Instant.parse(p.currentPeriodEndIso);
            // toDays truncates, so a period of 29 days 23 hours reads as 29. An end before the
            // start yields a negative count.
            long days = Duration.between(start, end).toDays();
            return getResources().getQuantityString(R.plurals.my_devices_subscription_length_fmt,
                    (int) days, (int) days);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Human-readable subscription-window line shown in the second row of each
     * device card. Renders the current billing period from
     * {@link MyDevicesClient.Peer#currentPeriodStartIso} to
     * {@link MyDevicesClient.Peer#currentPeriodEndIso} in the device's local
     * zone as "MMM d, yyyy → MMM d, yyyy". Falls back to a "no subscription"
     * string when either boundary is missing, and to a "dates unavailable"
     * string when they can't be parsed.
     */
    private String formatSubscriptionWindow(MyDevicesClient.Peer p) {
        if (p.currentPeriodStartIso == null || p.currentPeriodStartIso.isEmpty()) {
            return getString(R.string.my_devices_no_subscription);
        }
        if (p.currentPeriodEndIso == null || p.currentPeriodEndIso.isEmpty()) {
            return getString(R.string.my_devices_no_subscription);
        }
        try {
            Instant start = Instant.parse(p.currentPeriodStartIso);
            Instant end   = Instant.parse(p.currentPeriodEndIso);
            ZoneId zone = ZoneId.systemDefault();
            // Month names are always English because of Locale.US, while the zone follows the
            // device. A boundary at midnight UTC can therefore show the previous day west of UTC.
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);
            return start.atZone(zone).format(fmt) + "  →  " + end.atZone(zone).format(fmt);
        } catch (Exception ex) {
            return getString(R.string.my_devices_subscription_dates_unavailable);
        }
    }

    /**
     * Color the expiry label by urgency: the negative color when expired or
     * expiring within 7 days, the positive color otherwise, gray when there
     * is no expiry.
     */
    private int expiryColor(MyDevicesClient.Peer p) {
        Integer d = p.daysUntilExpiry;
        if (d == null) return android.R.color.darker_gray;
        // Expired and 0–7 days both use the negative color; 7 days is still negative and 8 is the
        // first positive value.
        if (d < 0)  return R.color.book_amount_negative;
        if (d <= 7) return R.color.book_amount_negative;
        return R.color.book_amount_positive;
    }

    private static String prettyStatus(Context ctx, MyDevicesClient.Peer p) {
        if (p.deactivated) {
            return ctx.getString(R.string.my_devices_status_deactivated);
        }
        // A switch on a null String throws NullPointerException, so subscriptionStatus must be
        // non-null for every peer that is not deactivated. Unlisted values show the
        // no-subscription text.
        switch (p.subscriptionStatus) {
            case "ACTIVE":    return ctx.getString(R.string.my_devices_status_active);
            case "TRIALING":  return ctx.getString(R.string.my_devices_status_trialing);
            case "PAST_DUE":  return ctx.getString(R.string.my_devices_status_past_due);
            case "CANCELLED": return ctx.getString(R.string.my_devices_status_cancelled);
            case "EXPIRED":   return ctx.getString(R.string.my_devices_status_expired);
            default:          return ctx.getString(R.string.my_devices_status_no_sub);
        }
    }

    /**
     * Keep these cases in step with prettyStatus so the badge text and its background agree. It
     * carries the same non-null requirement on subscriptionStatus.
     */
    private static int statusBg(MyDevicesClient.Peer p) {
        if (p.deactivated) return R.drawable.bg_book_status_rejected;
        switch (p.subscriptionStatus) {
            case "ACTIVE":
            case "TRIALING":  return R.drawable.bg_book_status_accepted;
            case "PAST_DUE":
            case "CANCELLED":
            case "EXPIRED":   return R.drawable.bg_book_status_rejected;
            default:          return R.drawable.bg_book_status_pending;
        }
    }

    /**
     * humanLastSeen formats an ISO-8601 timestamp as Android's relative-time
     * string ("3 hours ago", "yesterday"). Returns "never" when the value is
     * missing and the raw ISO when it is unparseable.
     */
    private static String humanLastSeen(String iso) {
        if (iso == null || iso.isEmpty()) return "never";
        try {
            Instant instant = Instant.parse(iso);
            long epoch = instant.toEpochMilli();
            // MINUTE_IN_MILLIS as the minimum resolution reports spans under a minute in minutes
            // rather than seconds.
            return DateUtils.getRelativeTimeSpanString(
                    epoch,
                    System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS
            ).toString();
        } catch (Exception ignored) {
            return iso;
        }
    }

    // ---- RecyclerView ---------------------------------------------------

    public final class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        /**
         * Starts as an immutable empty list; replace() swaps the reference and never mutates rows.
         */
        private List<MyDevicesClient.Peer> rows = Collections.emptyList();
        /** True for RESELLER / PLATFORM scope — renders customer_name inline. */
        private boolean showCustomer = false;

        private Adapter() {}

        public void replace(List<MyDevicesClient.Peer> rows, boolean showCustomer) {
            this.rows = rows;
            this.showCustomer = showCustomer;
            // notifyDataSetChanged rebinds every row, because the old and new lists are not
            // compared.
            notifyDataSetChanged();
        }

        @Override public int getItemCount() { return rows.size(); }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_my_device_row, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH h, int position) {
            MyDevicesClient.Peer p = rows.get(position);
            // Unlike label(), a null jid is passed straight to setText here.
            String label = (p.displayName != null && !p.displayName.isEmpty())
                    ? p.displayName : p.jid;
            h.title.setText(label);

            // Subtitle: the subscription window, with the customer name
            // appended only when multi-customer scope is in play.
            StringBuilder sub = new StringBuilder(formatSubscriptionWindow(p));
            if (showCustomer && p.customerName != null && !p.customerName.isEmpty()) {
                sub.append("  ·  ").append(p.customerName);
            }
            h.subtitle.setText(sub.toString());

            // Subscription length; hidden when formatSubscriptionLengthLine
            // returns null (no period boundaries or unparseable ones).
            String lengthLine = formatSubscriptionLengthLine(p);
            if (lengthLine != null) {
                h.subLength.setText(lengthLine);
                h.subLength.setVisibility(View.VISIBLE);
            } else {
                h.subLength.setVisibility(View.GONE);
            }

            StringBuilder meta = new StringBuilder();
            // "last seen" is shown only for peers with at least one device, even when
            // lastSeenAtIso is set.
            if (p.deviceCount > 0) {
                meta.append("last seen ").append(humanLastSeen(p.lastSeenAtIso));
            }
            if (p.policyName != null && !p.policyName.isEmpty()) {
                if (meta.length() > 0) meta.append("  ·  ");
                meta.append("policy: ").append(p.policyName);
            }
            if (meta.length() > 0) {
                h.meta.setText(meta.toString());
                h.meta.setVisibility(View.VISIBLE);
            } else {
                h.meta.setVisibility(View.GONE);
            }

            h.expiry.setText(formatExpiry(p));
            // The colour resource is resolved against the current theme, and expiryColor's gray
            // comes from the platform palette.
            h.expiry.setTextColor(getResources().getColor(expiryColor(p), getTheme()));
            h.status.setText(prettyStatus(MyDevicesActivity.this, p));
            h.status.setBackgroundResource(statusBg(p));

            final String clickLabel = label;
            h.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(MyDevicesActivity.this, PeerDetailActivity.class);
                // These extra keys are what PeerDetailActivity receives. Null policy fields are
                // sent as "" so that no extra is ever absent.
                intent.putExtra("user_id", p.id);
                intent.putExtra("user_label", clickLabel);
                intent.putExtra("user_jid", p.jid);
                intent.putExtra("policy_id", p.policyId == null ? "" : p.policyId);
                intent.putExtra("policy_name", p.policyName == null ? "" : p.policyName);
                startActivity(intent);
            });
        }

        public final class VH extends RecyclerView.ViewHolder {
            final TextView title, subtitle, subLength, meta, expiry, status;
            public VH(View v) {
                super(v);
                title = v.findViewById(R.id.device_title);
                subtitle = v.findViewById(R.id.device_subtitle);
                subLength = v.findViewById(R.id.device_sub_length);
                meta = v.findViewById(R.id.device_meta);
                expiry = v.findViewById(R.id.device_expiry);
                status = v.findViewById(R.id.device_status);
            }
        }
    }
}
