/*
 * Keeps the fixed catalogue of mini-app tiles and decides which of them the Apps section shows.
 * Each tile is an anonymous MiniApp constant that supplies an id, label, subtitle and icon
 * resource, plus an Intent that opens it. all() lists the tiles in display order. active() walks
 * that list and drops tiles for three reasons: the section kill switch, a per-tile policy flag
 * whose default comes from DEFAULT_HIDDEN_TILES, and the per-id rules in isAvailableForUser. A
 * fresh PolicyManager is read on every call, so results always follow the current policy rather
 * than a cached one.
 */
package global.omemo.app.miniapps;

import android.content.Context;
import android.content.Intent;

import co.misazo.app.MainActivity;
import co.silento.chat.R;

import global.omemo.app.miniapps.aviation.AviationActivity;
import global.omemo.app.miniapps.books.BooksActivity;
import global.omemo.app.miniapps.calls.OutboundCallsActivity;
import global.omemo.app.miniapps.calls.SmsThreadListActivity;
import global.omemo.app.miniapps.crypto.sentinel.SentinelShellActivity;
import global.omemo.app.miniapps.currency.CurrencyConverterActivity;
import global.omemo.app.miniapps.esim.EsimActivity;
import global.omemo.app.miniapps.esim.EsimLaunchGate;
import global.omemo.app.miniapps.marine.MarineActivity;
import global.omemo.app.miniapps.mydevices.MyDevicesActivity;
import global.omemo.app.miniapps.notes.NotesActivity;
import global.omemo.app.miniapps.oncall.OnCallScheduleActivity;
import global.omemo.app.miniapps.run.RunActivity;
import global.omemo.app.miniapps.sports.SportsActivity;
import global.omemo.app.miniapps.stocks.StocksActivity;
import global.omemo.app.miniapps.swift.SwiftActivity;
import global.omemo.app.miniapps.vpn.VpnActivity;
import global.omemo.app.miniapps.weather.WeatherActivity;
import global.omemo.app.policy.PolicyManager;
import global.omemo.app.ptt.PttTalkActivity;
import global.omemo.app.updater.ManagedDeviceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Holds only static state: the tile constants and the hidden-by-default id set. None of it is
 * mutated after class initialisation, so every caller sees the same tiles.
 */
public final class MiniAppRegistry {

    /**
     * Each tile's id() does more than identify it. active() builds the policy key
     * "apps_<id>_disabled" from it, and DEFAULT_HIDDEN_TILES and isAvailableForUser match on it as
     * a literal string. Renaming an id therefore silently changes which policy switches and gates
     * apply to the tile.
     */
    private static final MiniApp CURRENCY_CONVERTER = new MiniApp() {
        // Maps to the policy key "apps_currency_disabled". This id is in neither
        // DEFAULT_HIDDEN_TILES nor isAvailableForUser, so the tile shows unless that key is true.
        @Override public String id() { return "currency"; }
        @Override public int labelRes() { return R.string.miniapp_currency_label; }
        @Override public int subtitleRes() { return R.string.miniapp_currency_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_currency_24dp; }
        @Override
        public Intent openIntent(Context context) {
            // Returns an explicit Intent for the caller to start. The registry itself never
            // launches anything.
            return new Intent(context, CurrencyConverterActivity.class);
        }
    };

    private static final MiniApp WEATHER = new MiniApp() {
        @Override public String id() { return "weather"; }
        @Override public int labelRes() { return R.string.miniapp_weather_label; }
        @Override public int subtitleRes() { return R.string.miniapp_weather_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_weather_24dp; }
        @Override
        public Intent openIntent(Context context) {
            return new Intent(context, WeatherActivity.class);
        }
    };

    private static final MiniApp BOOKS = new MiniApp() {
        @Override public String id() { return "books"; }
        @Override public int labelRes() { return R.string.miniapp_books_label; }
        @Override public int subtitleRes() { return R.string.miniapp_books_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_books_24dp; }
        @Override
        public Intent openIntent(Context context) {
            return new Intent(context, BooksActivity.class);
        }
    };

    private static final MiniApp NOTES = new MiniApp() {
        @Override public String id() { return "notes"; }
        @Override public int labelRes() { return R.string.miniapp_notes_label; }
        @Override public int subtitleRes() { return R.string.miniapp_notes_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_notes_24dp; }
        @Override
        public Intent openIntent(Context context) {
            return new Intent(context, NotesActivity.class);
        }
    };

    private static final MiniApp CRYPTO = new MiniApp() {
        @Override public String id() { return "crypto"; }
        @Override public int labelRes() { return R.string.miniapp_crypto_label; }
        @Override public int subtitleRes() { return R.string.miniapp_crypto_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_crypto_24dp; }
        @Override
        public Intent openIntent(Context context) {
            // The crypto tile opens SentinelShellActivity. The separate WALLET tile, which shares
            // its icon, opens a different activity.
            return new Intent(context, SentinelShellActivity.class);
        }
    };

    private static final MiniApp SWIFT = new MiniApp() {
        @Override public String id() { return "swift"; }
        @Override public int labelRes() { return R.string.miniapp_swift_label; }
        @Override public int subtitleRes() { return R.string.miniapp_swift_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_swift_24dp; }
        @Override
        public Intent openIntent(Context context) {
            return new Intent(context, SwiftActivity.class);
        }
    };

    private static final MiniApp MY_DEVICES = new MiniApp() {
        @Override public String id() { return "my_devices"; }
        @Override public int labelRes() { return R.string.miniapp_my_devices_label; }
        @Override public int subtitleRes() { return R.string.miniapp_my_devices_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_my_devices_24dp; }
        @Override
        public Intent openIntent(Context context) {
            return new Intent(context, MyDevicesActivity.class);
        }
    };

    private static final MiniApp SPORTS = new MiniApp() {
        @Override public String id() { return "sports"; }
        @Override public int labelRes() { return R.string.miniapp_sports_label; }
        @Override public int subtitleRes() { return R.string.miniapp_sports_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_sports_24dp; }
        @Override
        public Intent openIntent(Context context) {
            return new Intent(context, SportsActivity.class);
        }
    };

    private static final MiniApp STOCKS = new MiniApp() {
        @Override public String id() { return "stocks"; }
        @Override public int labelRes() { return R.string.miniapp_stocks_label; }
        @Override public int subtitleRes() { return R.string.miniapp_stocks_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_stocks_24dp; }
        @Override
        public Intent openIntent(Context context) {
            return new Intent(context, StocksActivity.class);
        }
    };

    private static final MiniApp MARINE = new MiniApp() {
        @Override public String id() { return "marine"; }
        @Override public int labelRes() { return R.string.miniapp_marine_label; }
        @Override public int subtitleRes() { return R.string.miniapp_marine_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_marine_24dp; }
        @Override
        public Intent openIntent(Context context) {
            return new Intent(context, MarineActivity.class);
        }
    };

    private static final MiniApp RADIO = new MiniApp() {
        // The field is named RADIO but the id is "ptt". Policies must therefore use
        // "apps_ptt_disabled", not a key built from the field name.
        @Override public String id() { return "ptt"; }
        @Override public int labelRes() { return R.string.miniapp_ptt_label; }
        @Override public int subtitleRes() { return R.string.miniapp_ptt_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_ptt_24dp; }
        @Override
        public Intent openIntent(Context context) {
            return new Intent(context, PttTalkActivity.class);
        }
    };

    private static final MiniApp OUTBOUND_CALLS = new MiniApp() {
        // The outbound-calls tile is keyed as "pstn", so its per-tile switch is
        // "apps_pstn_disabled".
        @Override public String id() { return "pstn"; }
        @Override public int labelRes() { return R.string.miniapp_pstn_label; }
        @Override public int subtitleRes() { return R.string.miniapp_pstn_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_pstn_24dp; }
        @Override
        public Intent openIntent(Context context) {
            return new Intent(context, OutboundCallsActivity.class);
        }
    };

    private static final MiniApp SMS = new MiniApp() {
        // The SMS tile has no extra gate in isAvailableForUser. Only the section switch and
        // "apps_sms_disabled" can hide it.
        @Override public String id() { return "sms"; }
        @Override public int labelRes() { return R.string.miniapp_sms_label; }
        @Override public int subtitleRes() { return R.string.miniapp_sms_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_sms_24dp; }
        @Override
        public Intent openIntent(Context context) {
            return new Intent(context, SmsThreadListActivity.class);
        }
    };

    private static final MiniApp AVIATION = new MiniApp() {
        @Override public String id() { return "aviation"; }
        @Override public int labelRes() { return R.string.miniapp_aviation_label; }
        @Override public int subtitleRes() { return R.string.miniapp_aviation_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_aviation_24dp; }
        @Override
        public Intent openIntent(Context context) {
            return new Intent(context, AviationActivity.class);
        }
    };

    private static final MiniApp ON_CALL = new MiniApp() {
        // Keyed as "oncall", without an underscore. The policy key is "apps_oncall_disabled".
        @Override public String id() { return "oncall"; }
        @Override public int labelRes() { return R.string.miniapp_oncall_label; }
        @Override public int subtitleRes() { return R.string.miniapp_oncall_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_oncall_24dp; }
        @Override
        public Intent openIntent(Context context) {
            return new Intent(context, OnCallScheduleActivity.class);
        }
    };

    private static final MiniApp SPEI = new MiniApp() {
        // SPEI is keyed separately from SWIFT, so each can be disabled on its own even though both
        // tiles show the same icon.
        @Override public String id() { return "spei"; }
        @Override public int labelRes() { return R.string.miniapp_spei_label; }
        @Override public int subtitleRes() { return R.string.miniapp_spei_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_swift_24dp; }
        @Override
        public Intent openIntent(Context context) {
            // The activity class is named in full because it is not among the imports.
            return new Intent(context, global.omemo.app.miniapps.spei.SpeiActivity.class);
        }
    };

    /** Customer fleet tracker. Visible only when the customer fleet tracker
     *  policy is on and the peer management scope is CUSTOMER or RESELLER. */
    private static final MiniApp FLEET_TRACKER = new MiniApp() {
        // isAvailableForUser matches this exact id to apply the fleet-tracker policy and scope
        // checks. Under another id the tile would skip those checks and pass through to the
        // default true.
        @Override public String id() { return "fleet_tracker"; }
        @Override public int labelRes() { return R.string.miniapp_fleet_tracker_label; }
        @Override public int subtitleRes() { return R.string.miniapp_fleet_tracker_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_location_pin_24dp; }
        @Override
        public Intent openIntent(Context context) {
            // Referenced by its full class name because no import covers the fleet package.
            return new Intent(context, global.omemo.app.fleet.FleetTrackerActivity.class);
        }
    };

    /** Self-custody wallet. Hidden by default; an MDM policy can enable it. */
    private static final MiniApp WALLET = new MiniApp() {
        // "wallet" is listed in DEFAULT_HIDDEN_TILES. The tile therefore needs an explicit
        // "apps_wallet_disabled": false in policy to appear.
        @Override public String id() { return "wallet"; }
        @Override public int labelRes() { return R.string.miniapp_wallet_label; }
        @Override public int subtitleRes() { return R.string.miniapp_wallet_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_crypto_24dp; }
        @Override
        public Intent openIntent(Context context) {
            return new Intent(context, global.omemo.app.miniapps.wallet.WalletHomeActivity.class);
        }
    };

    /** Run tracker. Hidden by default; an MDM policy can enable it. */
    private static final MiniApp RUN = new MiniApp() {
        // Listed in DEFAULT_HIDDEN_TILES. It is hidden unless policy sets "apps_run_disabled" to
        // false, and it has no further availability rule.
        @Override public String id() { return "run"; }
        @Override public int labelRes() { return R.string.miniapp_run_label; }
        @Override public int subtitleRes() { return R.string.miniapp_run_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_run_24dp; }
        @Override
        public Intent openIntent(Context context) {
            return new Intent(context, RunActivity.class);
        }
    };

    /** On-device VPN. Gated by the MDM `wireguard_enabled` policy and hidden on
     *  device-owner-managed devices (see isAvailableForUser). */
    private static final MiniApp VPN = new MiniApp() {
        // To be shown, this tile needs "apps_vpn_disabled" not set true, "wireguard_enabled" true,
        // and a device that is not device-owner managed.
        @Override public String id() { return "vpn"; }
        @Override public int labelRes() { return R.string.miniapp_vpn_label; }
        @Override public int subtitleRes() { return R.string.miniapp_vpn_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_lock_24dp; }
        @Override
        public Intent openIntent(Context context) {
            return new Intent(context, VpnActivity.class);
        }
    };

    /** Keymail — reuses the main Keymail shell (MainActivity). Hidden by default
     *  and on device-owner-managed devices. */
    private static final MiniApp KEYMAIL = new MiniApp() {
        // Needs both an explicit "apps_keymail_disabled": false, because it is default-hidden, and
        // a device that is not device-owner managed.
        @Override public String id() { return "keymail"; }
        @Override public int labelRes() { return R.string.miniapp_keymail_label; }
        @Override public int subtitleRes() { return R.string.miniapp_keymail_subtitle; }
        @Override public int iconRes() { return R.drawable.keymail_mark; }
        @Override
        public Intent openIntent(Context context) {
            // Points at MainActivity rather than a dedicated mini-app activity.
            return new Intent(context, MainActivity.class);
        }
    };

    /** eSIM profile manager. Launches the trusted standalone app when present,
     *  otherwise the built-in EsimActivity. */
    private static final MiniApp ESIM = new MiniApp() {
        // Default-hidden, and further gated in isAvailableForUser by the standalone-app check,
        // requiresStandalone and the esim_app_token policy string.
        @Override public String id() { return "esim"; }
        @Override public int labelRes() { return R.string.miniapp_esim_label; }
        @Override public int subtitleRes() { return R.string.miniapp_esim_subtitle; }
        @Override public int iconRes() { return R.drawable.ic_miniapp_esim; }
        @Override
        public Intent openIntent(Context context) {
            // The standalone app is authoritative if it is installed and launchable.
            Intent standalone = EsimLaunchGate.trustedStandaloneIntent(context);
            // A non-null standalone Intent is returned as-is and replaces the built-in screen.
            // Only a null result falls through to EsimActivity.
            if (standalone != null) return standalone;
            return new Intent(context, EsimActivity.class);
        }
    };

    /**
     * The registry is used only through its static methods.
     */
    private MiniAppRegistry() {}

    /** The apps to render in the Apps section, filtered by MDM policy and by
     *  per-user availability. Empty when the whole section is disabled. */
    public static List<MiniApp> active(Context context) {
        // Built per call, so a policy change is picked up the next time the tiles are listed.
        PolicyManager policy = new PolicyManager(context);
        // The section switch is checked before any tile. When it is true no per-tile key is read
        // and the shared immutable empty list comes back.
        if (policy.getBool("apps_section_disabled", false)) {
            return Collections.emptyList();
        }
        List<MiniApp> out = new ArrayList<>();
        // all() supplies the order, and filtering keeps that order. The result is the display
        // order minus any hidden tiles.
        for (MiniApp app : all()) {
            // Tiles in DEFAULT_HIDDEN_TILES stay hidden unless a policy re-enables them.
            boolean defaultHidden = DEFAULT_HIDDEN_TILES.contains(app.id());
            if (policy.getBool("apps_" + app.id() + "_disabled", defaultHidden)) continue;
            // Runs only for tiles that passed the per-tile switch. The id-specific rules can only
            // remove tiles, never restore a disabled one.
            if (!isAvailableForUser(app, policy, context)) continue;
            out.add(app);
        }
        // Callers get a read-only view. Calling add or remove on it throws
        // UnsupportedOperationException instead of changing the next call's result.
        return Collections.unmodifiableList(out);
    }

    /** All mini-apps, in display order. */
    private static List<MiniApp> all() {
        // A new list is built on every call, and its order is the tile order on screen. A new tile
        // must be both declared as a constant and added here, or active() never sees it.
        List<MiniApp> apps = new ArrayList<>();
        apps.add(CURRENCY_CONVERTER);
        apps.add(WEATHER);
        apps.add(BOOKS);
        apps.add(NOTES);
        apps.add(CRYPTO);
        apps.add(WALLET);
        apps.add(SWIFT);
        apps.add(SPEI);
        apps.add(MY_DEVICES);
        apps.add(SPORTS);
        apps.add(STOCKS);
        apps.add(MARINE);
        apps.add(RADIO);
        apps.add(AVIATION);
        apps.add(OUTBOUND_CALLS);
        apps.add(SMS);
        apps.add(ON_CALL);
        apps.add(FLEET_TRACKER);
        apps.add(RUN);
        apps.add(VPN);
        apps.add(KEYMAIL);
        apps.add(ESIM);
        return apps;
    }

    public static boolean anyEnabled(Context context) {
        // Runs the full active() pass, including every policy read and availability check, only to
        // test for emptiness. This is true when at least one tile survives filtering.
        return !active(context).isEmpty();
    }

    /**
     * Whether a mini-app is available for this user/device/policy, beyond the
     * per-app disable switches.
     */
    private static boolean isAvailableForUser(MiniApp app, PolicyManager policy,
                                              Context context) {
        // The device-owner check comes first. On a managed device, wireguard_enabled is never
        // consulted.
        if ("vpn".equals(app.id())) {
            // Never on device-owner-managed devices; elsewhere policy-driven.
            if (ManagedDeviceHelper.isManagedByDeviceOwner(context)) return false;
            // The default is false, so without an explicit wireguard_enabled true the VPN tile
            // stays hidden.
            return policy.getBool("wireguard_enabled", false);
        }
        if ("keymail".equals(app.id())) {
            // Hidden on device-owner-managed devices.
            return !ManagedDeviceHelper.isManagedByDeviceOwner(context);
        }
        if ("esim".equals(app.id())) {
            // The standalone app, when present, is authoritative even over the token.
            if (EsimLaunchGate.trustedStandaloneIntent(context) != null) return true;
            // Reached only when no trusted standalone app is found. If the device requires the
            // standalone app, the built-in screen is not offered as a fallback.
            if (EsimLaunchGate.requiresStandalone(context)) return false;
            // Otherwise the built-in eSIM screen appears only when policy holds a non-empty
            // esim_app_token.
            return !policy.getString("esim_app_token", "").isEmpty();
        }
        if ("my_devices".equals(app.id())) {
            // Only for the known peer management scopes.
            String scope = policy.getPeerManagementScope();
            return "SELF".equals(scope) || "CUSTOMER".equals(scope)
                    || "RESELLER".equals(scope) || "PLATFORM".equals(scope);
        }
        if ("fleet_tracker".equals(app.id())) {
            // Requires the fleet tracker policy and a CUSTOMER / RESELLER scope.
            if (!policy.isCustomerFleetTrackerEnabled()) return false;
            String scope = policy.getPeerManagementScope();
            // Only these two scopes pass. SELF and PLATFORM, which pass the my_devices rule, still
            // fail here.
            boolean tenantManaged = "CUSTOMER".equals(scope) || "RESELLER".equals(scope);
            // If the tile passes both checks, there is no return inside this block, so control
            // falls through to the final return true.
            if (!tenantManaged) return false;
        }
        // Any id without a rule above, and a fleet tracker that passed its checks, counts as
        // available.
        return true;
    }

    /** MDM kill-switch — {@code {"apps_section_disabled":true}} hides the whole
     *  menu. Independent of the per-app switches. */
    public static boolean isSectionDisabled(Context context) {
        // Reads the same key and default that active() checks first. A true result here means
        // active() returns an empty list.
        return new PolicyManager(context).getBool(
                "apps_section_disabled", false);
    }

    /** Tiles hidden by default unless an MDM policy enables them. */
    private static final Set<String> DEFAULT_HIDDEN_TILES = Set.of(
            "run", "keymail", "esim", "wallet");
}
