/*
 * Registers the device's WireGuard key with the hub and changes the VPN exit, turning each JSON
 * reply into a VpnConfig. enroll and selectExit each build a small JSON body and pass it to post.
 * post reads the base URL and bearer token from PolicyManager, sends the request on the shared
 * client and hands the reply text to parse. parse builds the hub peer and the exit list, using
 * splitCsv for address lists. Missing activation, a non-2xx status and malformed JSON all surface
 * as IOException with short code messages.
 */
package global.omemo.app.miniapps.vpn;

import android.content.Context;

import global.omemo.app.policy.PolicyManager;
import global.omemo.app.wireguard.WireGuardManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device client for the hub VPN routes ({@code /api/v1/device/wg/vpn[/exit]}).
 * Requests are POSTed as JSON with the device bearer token from PolicyManager.
 *
 * Request body carries {@code publicKey} (or the exit selection); the response is
 * mapped to a {@code VpnConfig}: the peer half becomes a
 * {@link WireGuardManager.PeerConfig} and {@code exits} are listed for selection.
 */
public final class VpnHub {

    /**
     * A single client is shared by both calls so OkHttp can reuse its connection pool; it uses
     * OkHttp's default timeouts.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private VpnHub() { }

    /** One exit offered by the hub. */
    public static final class Exit {
        public final String id;
        public final String name;
        public final String countryCode;   // "" if absent
        public final String city;          // "" if absent
        /**
         * Both flags come straight from the reply's "default" and "selected" keys and are false
         * when a key is missing.
         */
        public final boolean isDefault;
        public final boolean selected;

        public Exit(String id, String name, String countryCode, String city, boolean isDefault, boolean selected) {
            this.id = id; this.name = name; this.countryCode = countryCode;
            this.city = city; this.isDefault = isDefault; this.selected = selected;
        }
    }

    /**
     * Result of both enroll and selectExit: exits is empty when the reply has no "exits" array,
     * selectedExitId is "" when absent, and strict mirrors "strict_exit" (false when absent).
     */
    public static final class VpnConfig {
        public final WireGuardManager.PeerConfig peer;     // overlay (hub) half
        public final List<Exit> exits;
        public final String selectedExitId;
        public final boolean strict;

        public VpnConfig(WireGuardManager.PeerConfig peer, List<Exit> exits, String selectedExitId, boolean strict) {
            this.peer = peer; this.exits = exits; this.selectedExitId = selectedExitId; this.strict = strict;
        }
    }

    /** Registers this device's WireGuard public key with the hub and returns the VPN config. */
    public static VpnConfig enroll(Context context) throws IOException {
        JSONObject body = new JSONObject();
        try {
            // JSONException is rewrapped so callers of enroll only ever handle IOException.
            body.put("publicKey", WireGuardManager.get(context).getOrGeneratePublicKey());
        } catch (JSONException e) {
            throw new IOException("encode_failed", e);
        }
        return post(context, "/api/v1/device/wg/vpn", body);
    }

    /** Selects an exit (null is sent as "") and returns the updated config. */
    public static VpnConfig selectExit(Context context, String exitId, boolean strict) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("exitId", exitId == null ? "" : exitId);
            // The strict flag is sent with every exit selection, alongside the exit id.
            body.put("strict", strict);
        } catch (JSONException e) {
            throw new IOException("encode_failed", e);
        }
        return post(context, "/api/v1/device/wg/vpn/exit", body);
    }

    /**
     * Precondition: the device must be activated, meaning PolicyManager holds a non-empty base URL
     * and token; otherwise the call fails before any network traffic.
     */
    private static VpnConfig post(Context context, String path, JSONObject body) throws IOException {
        PolicyManager pm = new PolicyManager(context);
        String baseUrl = pm.getBaseUrl();
        String token = pm.getDeviceToken();
        if (baseUrl == null || baseUrl.isEmpty() || token == null || token.isEmpty()) {
            throw new IOException("not_activated");
        }
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        // try-with-resources closes the response on every path, including the throws, so the
        // connection is released; a 401, for example, becomes "vpn_hub_http_401".
        try (Response resp = HTTP.newCall(request).execute()) {
            if (!resp.isSuccessful()) throw new IOException("vpn_hub_http_" + resp.code());
            // A missing body becomes "", which parse rejects as JSON and reports as
            // vpn_hub_bad_response.
            return parse(resp.body() != null ? resp.body().string() : "");
        }
    }

    /**
     * hub_public_key, hub_endpoint and overlay_ip are required: a missing one throws
     * JSONException, rewrapped as vpn_hub_bad_response; allowed_ips, dns and exits are optional.
     */
    private static VpnConfig parse(String json) throws IOException {
        try {
            JSONObject o = new JSONObject(json);
            WireGuardManager.PeerConfig peer = new WireGuardManager.PeerConfig(
                    o.getString("hub_public_key"),
                    o.getString("hub_endpoint"),
                    "",
                    o.getString("overlay_ip"),
                    32,
                    splitCsv(o.optString("allowed_ips", "0.0.0.0/0,::/0")),
                    o.optString("dns", "").isEmpty() ? Collections.emptyList()
                            : splitCsv(o.optString("dns")),
                    25);
            List<Exit> exits = new ArrayList<>();
            JSONArray arr = o.optJSONArray("exits");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    // Every exit entry must be an object with an "id"; its name defaults to the
                    // id, and country and city default to "".
                    JSONObject e = arr.getJSONObject(i);
                    exits.add(new Exit(
                            e.getString("id"),
                            e.optString("name", e.getString("id")),
                            e.optString("country_code", ""),
                            e.optString("city", ""),
                            e.optBoolean("default", false),
                            e.optBoolean("selected", false)));
                }
            }
            return new VpnConfig(peer, exits, o.optString("selected_exit_id", ""),
                    o.optBoolean("strict_exit", false));
        } catch (JSONException e) {
            throw new IOException("vpn_hub_bad_response", e);
        }
    }

    /** Splits a comma-separated list; an empty result falls back to all IPv4 and IPv6 routes. */
    private static List<String> splitCsv(String csv) {
        // Pieces are trimmed and blanks dropped, so "a,,b " gives [a, b]; both outcomes are
        // mutable lists.
        List<String> out = new ArrayList<>();
        for (String part : csv.split(",")) {
            String p = part.trim();
            if (!p.isEmpty()) out.add(p);
        }
        return out.isEmpty() ? new ArrayList<>(Arrays.asList("0.0.0.0/0", "::/0")) : out;
    }
}
