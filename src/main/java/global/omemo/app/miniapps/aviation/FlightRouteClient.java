/*
 * Resolves a flight callsign to a route (airline plus origin and destination airports). It asks
 * one JSON HTTP service first, and when that gives nothing usable it asks a second service whose
 * route code is expanded by two airport lookups. lookup normalizes the callsign and answers from
 * peek (memory map, then SharedPreferences) or from an unexpired negative slot; otherwise it
 * registers the listener in the inflight map and hands the key to the executor. loadAndDeliver
 * runs the fetches, stores the outcome in both caches with a 24 h or 6 h expiry, then removes and
 * notifies every listener queued for that key through the main-thread handler. shutdown stops the
 * executor and answers all queued listeners with null.
 */
package global.omemo.app.miniapps.aviation;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/** Callsign -> route lookup.
 *
 *    - Two-tier cache (memory -> SharedPreferences); positive 24 h, negative
 *      6 h;
 *    - In-flight dedupe so concurrent lookups of the same callsign share one call.
 *
 *  Threading: network and the cache write run on a small executor; listeners are
 *  invoked on the main looper. */
public final class FlightRouteClient {

    /** Fired on the main thread. {@code route} is null when no route is known for the callsign. */
    public interface Listener { void onRoute(@NonNull String callsign, @Nullable FlightRoute route); }

    /**
     * Intermediate result of one airport lookup in the fallback path. When the service gave no
     * IATA code, iata holds the ICAO code that was passed in.
     */
    public static final class Airport {
        @Nullable final String iata, name, municipality;
        public Airport(@Nullable String iata, @Nullable String name, @Nullable String municipality) {
            this.iata = iata; this.name = name; this.municipality = municipality;
        }
    }

    /**
     * Immutable route record that is delivered to listeners and serialized to disk. Both fetchers
     * store null rather than empty strings, which the disk format relies on.
     */
    public static final class FlightRoute {
        @Nullable public final String callsignIcao, callsignIata;
        @Nullable public final String airlineName, airlineCountry;
        @Nullable public final String originIata, originName, originMunicipality;
        @Nullable public final String destinationIata, destinationName, destinationMunicipality;

        public FlightRoute(@Nullable String callsignIcao, @Nullable String callsignIata,
                           @Nullable String airlineName, @Nullable String airlineCountry,
                           @Nullable String originIata, @Nullable String originName,
                           @Nullable String originMunicipality,
                           @Nullable String destinationIata, @Nullable String destinationName,
                           @Nullable String destinationMunicipality) {
            this.callsignIcao = callsignIcao; this.callsignIata = callsignIata;
            this.airlineName = airlineName; this.airlineCountry = airlineCountry;
            this.originIata = originIata; this.originName = originName; this.originMunicipality = originMunicipality;
            this.destinationIata = destinationIata; this.destinationName = destinationName;
            this.destinationMunicipality = destinationMunicipality;
        }

        /** Returns true when the route response has no usable data (no airline, no endpoints). */
        public boolean isEmpty() {
            // Only the airline name and the two IATA codes count. A route carrying just an origin
            // name, for instance, is still empty and gets cached as a negative result.
            return (airlineName == null || airlineName.isEmpty())
                    && (originIata == null || originIata.isEmpty())
                    && (destinationIata == null || destinationIata.isEmpty());
        }
    }

    /**
     * SharedPreferences file holding one JSON string per normalized callsign, written by
     * writeDiskCache and parsed by readDiskCache.
     */
    private static final String PREFS = "aviation_flight_routes";
    /** The adsbdb and hexdb hosts; the system properties silento.adsbdb.origin and silento.hexdb.origin point them elsewhere. */
    private static String adsbdb() { return System.getProperty("silento.adsbdb.origin", "https://api.adsbdb.com"); }
    private static String hexdb() { return System.getProperty("silento.hexdb.origin", "https://hexdb.io"); }
    private static final String API_BASE = "/v0/callsign/";
    private static final String FALLBACK_ROUTE_BASE = "/api/v1/route/icao/";
    private static final String FALLBACK_AIRPORT_BASE = "/api/v1/airport/icao/";
    /**
     * 24 × 3,600,000 = 86,400,000 ms for routes found. The negative TTL below is 6 × 3,600,000 =
     * 21,600,000 ms, used for callsigns that resolved to nothing or whose fetches all failed.
     */
    private static final long POSITIVE_TTL_MS = 24L * 3_600_000L;
    private static final long NEGATIVE_TTL_MS = 6L * 3_600_000L;

    private final Context appCtx;
    /**
     * Two worker threads. Each load may issue up to four blocking HTTP calls (primary, fallback
     * route, two airports), so a third concurrent key waits in the queue.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
    private final OkHttpClient http = new OkHttpClient();
    /**
     * Read by caller threads and written by workers, hence a concurrent map. It holds positive
     * slots, negative slots (route null) and expired slots loaded from disk.
     */
    private final Map<String, CacheSlot> memCache = new ConcurrentHashMap<>();
    /**
     * Maps each key to the listeners awaiting that key's load. It is a plain HashMap, so every
     * access is inside synchronized (inflight).
     */
    private final Map<String, List<Listener>> inflight = new HashMap<>();

    public FlightRouteClient(@NonNull Context ctx) { this.appCtx = ctx.getApplicationContext(); }

    /** Resolve {@code callsign} -> route (async). Cached results are delivered without a network call. */
    public void lookup(@Nullable String callsign, @NonNull Listener l) {
        // Even invalid input is answered by posting, so listeners always run on the main thread
        // and never inside this call. A null callsign is reported as an empty string.
        if (callsign == null || callsign.isEmpty()) { ui.post(() -> l.onRoute(callsign == null ? "" : callsign, null)); return; }
        // Example: "  ual123 " becomes "UAL123", and from here on listeners receive that
        // normalized key rather than the raw input.
        String key = normalize(callsign);
        // A whitespace-only callsign trims to empty; in that case the raw input is echoed back.
        if (key.isEmpty()) { ui.post(() -> l.onRoute(callsign, null)); return; }
        FlightRoute cached = peek(key);
        if (cached != null) { ui.post(() -> l.onRoute(key, cached)); return; }
        // peek has already copied any disk slot into memCache, so this check catches negative
        // entries from both tiers. An expired slot falls through to a new load.
        CacheSlot negative = memCache.get(key);
        if (negative != null && !negative.expired()) { ui.post(() -> l.onRoute(key, null)); return; }
        synchronized (inflight) {
            List<Listener> q = inflight.get(key);
            // A load for this key is already pending. The listener joins its waiter list and
            // receives the same result when that load finishes.
            if (q != null) { q.add(l); return; }
            q = new ArrayList<>(); q.add(l); inflight.put(key, q);
        }
        // After shutdown nothing is queued; the key is unregistered and its waiters get null.
        if (io.isShutdown()) {
            List<Listener> dropped;
            // The remove happens under the lock because a concurrent shutdown may already have
            // taken this list. In that case dropped is null and nothing is posted here.
            synchronized (inflight) { dropped = inflight.remove(key); }
            if (dropped != null) ui.post(() -> { for (Listener x : dropped) x.onRoute(key, null); });
            return;
        }
        io.execute(() -> loadAndDeliver(key));
    }

    /** Memory -> disk, no network. Returns null on miss or expiry. */
    @Nullable public FlightRoute peek(@Nullable String callsign) {
        if (callsign == null || callsign.isEmpty()) return null;
        String key = normalize(callsign);
        if (key.isEmpty()) return null;
        CacheSlot slot = memCache.get(key);
        if (slot != null && !slot.expired()) return slot.route;
        slot = readDiskCache(key);
        if (slot == null) return null;
        // Expired disk slots are cached in memory too. lookup's negative check then sees them,
        // finds them expired, and starts a fresh load.
        memCache.put(key, slot);
        return slot.expired() ? null : slot.route;
    }

    /** Queued loads are dropped; their waiters, like any later lookup, get null. */
    public void shutdown() {
        // shutdownNow interrupts running loads and discards queued ones. A load that still
        // completes finds its key gone from inflight and notifies nobody.
        io.shutdownNow();
        Map<String, List<Listener>> dropped;
        // The map is copied and cleared under the lock, and the posting happens after the lock is
        // released.
        synchronized (inflight) { dropped = new HashMap<>(inflight); inflight.clear(); }
        for (Map.Entry<String, List<Listener>> e : dropped.entrySet()) {
            ui.post(() -> { for (Listener x : e.getValue()) x.onRoute(e.getKey(), null); });
        }
    }

    // ── internals ──────────────────────────────────────────────────────────

    private void loadAndDeliver(@NonNull String callsign) {
        // Primary: adsbdb.com (callsign-based route database)
        FlightRoute route = null;
        // Any failure here, including a non-404 HTTP status or malformed JSON, is swallowed and
        // simply leads to the fallback.
        try { route = fetchFromApi(callsign); } catch (Exception ignore) {}
        // Fallback: hexdb.io (route by callsign + airport enrichment)
        if (route == null || route.isEmpty()) {
            try { route = fetchFromFallback(callsign); } catch (Exception ignore) {}
        }
        // A real miss and two failed fetches both end here as a 6 h negative slot. That slot
        // suppresses network calls for this callsign until it expires.
        long ttl = (route != null && !route.isEmpty()) ? POSITIVE_TTL_MS : NEGATIVE_TTL_MS;
        CacheSlot slot = new CacheSlot(route != null && !route.isEmpty() ? route : null,
                System.currentTimeMillis() + ttl);
        // The slot is stored before the waiters are removed. A lookup arriving in between
        // therefore either joins the waiter list or finds the cache filled, and never starts a
        // second load.
        memCache.put(callsign, slot);
        writeDiskCache(callsign, slot);
        List<Listener> waiters;
        synchronized (inflight) { waiters = inflight.remove(callsign); }
        // waiters is null when shutdown has already claimed and answered them.
        if (waiters == null) return;
        final FlightRoute delivered = slot.route;
        ui.post(() -> { for (Listener x : waiters) x.onRoute(callsign, delivered); });
    }

    @Nullable private FlightRoute fetchFromApi(@NonNull String callsign) throws IOException {
        Request req = new Request.Builder().url(adsbdb() + API_BASE + callsign).get()
                .header("Accept", "application/json").build();
        try (Response res = http.newCall(req).execute()) {
            int code = res.code();
            // A 404 means the service knows no route, and returning null sends loadAndDeliver to
            // the fallback. Other error statuses throw, and reach the same fallback through its
            // catch.
            if (code == 404) return null;
            if (!res.isSuccessful()) throw new IOException("http_" + code);
            ResponseBody body = res.body();
            String raw = body == null ? "" : body.string();
            if (raw.isEmpty()) return null;
            try {
                JSONObject root = new JSONObject(raw);
                JSONObject r = root.optJSONObject("response");
                if (r == null) return null;
                JSONObject fr = r.optJSONObject("flightroute");
                if (fr == null) return null;
                JSONObject airline = fr.optJSONObject("airline");
                JSONObject origin = fr.optJSONObject("origin");
                JSONObject dest = fr.optJSONObject("destination");
                // Missing members read as empty strings, so one isEmpty check per value suffices
                // before nullIfEmpty turns them into nulls.
                String callsignIcao = fr.optString("callsign_icao", "").trim();
                String callsignIata = fr.optString("callsign_iata", "").trim();
                String airName = airline == null ? "" : airline.optString("name", "").trim();
                String airCountry = airline == null ? "" : airline.optString("country", "").trim();
                String oIata = origin == null ? "" : origin.optString("iata_code", "").trim();
                String oName = origin == null ? "" : origin.optString("name", "").trim();
                String oMuni = origin == null ? "" : origin.optString("municipality", "").trim();
                String dIata = dest == null ? "" : dest.optString("iata_code", "").trim();
                String dName = dest == null ? "" : dest.optString("name", "").trim();
                String dMuni = dest == null ? "" : dest.optString("municipality", "").trim();
                // This mirrors FlightRoute.isEmpty, so a route built here is never empty.
                if (airName.isEmpty() && oIata.isEmpty() && dIata.isEmpty()) return null;
                return new FlightRoute(nullIfEmpty(callsignIcao), nullIfEmpty(callsignIata),
                        nullIfEmpty(airName), nullIfEmpty(airCountry),
                        nullIfEmpty(oIata), nullIfEmpty(oName), nullIfEmpty(oMuni),
                        nullIfEmpty(dIata), nullIfEmpty(dName), nullIfEmpty(dMuni));
            } catch (org.json.JSONException jex) {
                // The JSONException is wrapped so the method declares only IOException, which
                // loadAndDeliver's catch absorbs.
                throw new IOException("malformed_response", jex);
            }
        }
    }

    @Nullable private FlightRoute fetchFromFallback(@NonNull String callsign) throws IOException {
        Request req = new Request.Builder().url(hexdb() + FALLBACK_ROUTE_BASE + callsign).get()
                .header("Accept", "application/json").build();
        String routeStr;
        try (Response res = http.newCall(req).execute()) {
            int code = res.code();
            if (code == 404) return null;
            if (!res.isSuccessful()) throw new IOException("http_" + code);
            ResponseBody body = res.body();
            String raw = body == null ? "" : body.string();
            if (raw.isEmpty()) return null;
            try {
                JSONObject root = new JSONObject(raw);
                // A status member of "404" in the body counts as not found, whatever the HTTP code
                // was.
                if ("404".equals(root.optString("status", null))) return null;
                routeStr = root.optString("route", "").trim();
            } catch (org.json.JSONException jex) {
                throw new IOException("malformed_response", jex);
            }
        }
        // The response is closed before this point, because the airport calls below open their own
        // connections.
        if (routeStr.isEmpty() || !routeStr.contains("-")) return null;
        // Parse "ORIGIN-DEST" format, enrich with airport names
        String[] parts = routeStr.split("-");
        // The first and last segments are taken, so "EGLL-OMDB-YSSY" yields EGLL to YSSY and
        // intermediate stops are dropped.
        String originCode = parts[0].trim();
        String destCode = parts[parts.length - 1].trim();
        // "-KJFK" splits into an empty origin and is rejected here.
        if (originCode.isEmpty() || destCode.isEmpty()) return null;
        Airport origin = fetchAirport(originCode);
        Airport dest = fetchAirport(destCode);
        // One resolved airport is enough, and the other side stays null. The airline fields stay
        // null because this path has no airline data, so isEmpty on the result rests on the IATA
        // codes alone.
        if (origin == null && dest == null) return null;
        return new FlightRoute(null, null, null, null,
                origin != null ? origin.iata : null, origin != null ? origin.name : null,
                origin != null ? origin.municipality : null,
                dest != null ? dest.iata : null, dest != null ? dest.name : null,
                dest != null ? dest.municipality : null);
    }

    /**
     * Any failure for one airport returns null instead of throwing, so a bad airport does not
     * discard the other one.
     */
    @Nullable private Airport fetchAirport(@NonNull String icao) {
        Request req = new Request.Builder().url(hexdb() + FALLBACK_AIRPORT_BASE + icao).get()
                .header("Accept", "application/json").build();
        try (Response res = http.newCall(req).execute()) {
            if (!res.isSuccessful()) return null;
            ResponseBody body = res.body();
            String raw = body == null ? "" : body.string();
            if (raw.isEmpty()) return null;
            JSONObject root = new JSONObject(raw);
            if ("404".equals(root.optString("status", null))) return null;
            String iata = root.optString("iata", "").trim();
            String name = root.optString("airport", "").trim();
            String muni = root.optString("region_name", "").trim();
            if (iata.isEmpty() && name.isEmpty()) return null;
            // When no IATA code is listed, the ICAO code is kept. An airport known only by name
            // therefore still yields a non-null IATA field, and the route is not considered empty.
            return new Airport(iata.isEmpty() ? icao : iata, nullIfEmpty(name), nullIfEmpty(muni));
        } catch (java.io.IOException | org.json.JSONException e) {
            return null;
        }
    }

    private static String normalize(@Nullable String s) {
        if (s == null) return "";
        // Locale.US makes the upper-casing independent of the device locale. Under a Turkish
        // locale, for instance, 'i' would otherwise map to a dotted capital I.
        return s.trim().toUpperCase(Locale.US);
    }

    @Nullable private static String nullIfEmpty(@Nullable String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }

    private CacheSlot readDiskCache(@NonNull String key) {
        String raw = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
        if (raw == null) return null;
        try {
            JSONObject o = new JSONObject(raw);
            long exp = o.optLong("expiresAt", 0L);
            // A missing or non-positive expiry is treated as no entry at all.
            if (exp <= 0) return null;
            FlightRoute r = null;
            // An absent route member marks a negative entry; isNull also returns true for a
            // missing key.
            if (!o.isNull("route")) {
                JSONObject ro = o.getJSONObject("route");
                // These names must match those written by writeDiskCache. Each field is written
                // only when non-null, so absent fields read back as null here.
                r = new FlightRoute(
                        ro.isNull("csIcao") ? null : ro.optString("csIcao", null),
                        ro.isNull("csIata") ? null : ro.optString("csIata", null),
                        ro.isNull("airName") ? null : ro.optString("airName", null),
                        ro.isNull("airCountry") ? null : ro.optString("airCountry", null),
                        ro.isNull("oIata") ? null : ro.optString("oIata", null),
                        ro.isNull("oName") ? null : ro.optString("oName", null),
                        ro.isNull("oMuni") ? null : ro.optString("oMuni", null),
                        ro.isNull("dIata") ? null : ro.optString("dIata", null),
                        ro.isNull("dName") ? null : ro.optString("dName", null),
                        ro.isNull("dMuni") ? null : ro.optString("dMuni", null));
            }
            return new CacheSlot(r, exp);
        } catch (org.json.JSONException ignore) { return null; }
    }

    private void writeDiskCache(@NonNull String key, @NonNull CacheSlot slot) {
        SharedPreferences prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONObject o = new JSONObject();
            // Absolute wall-clock time in milliseconds, compared directly by CacheSlot.expired
            // after reading.
            o.put("expiresAt", slot.expiresAt);
            // Negative slots store only the expiry, which readDiskCache reads back as a null
            // route.
            if (slot.route != null) {
                JSONObject ro = new JSONObject();
                if (slot.route.callsignIcao != null) ro.put("csIcao", slot.route.callsignIcao);
                if (slot.route.callsignIata != null) ro.put("csIata", slot.route.callsignIata);
                if (slot.route.airlineName != null) ro.put("airName", slot.route.airlineName);
                if (slot.route.airlineCountry != null) ro.put("airCountry", slot.route.airlineCountry);
                if (slot.route.originIata != null) ro.put("oIata", slot.route.originIata);
                if (slot.route.originName != null) ro.put("oName", slot.route.originName);
                if (slot.route.originMunicipality != null) ro.put("oMuni", slot.route.originMunicipality);
                if (slot.route.destinationIata != null) ro.put("dIata", slot.route.destinationIata);
                if (slot.route.destinationName != null) ro.put("dName", slot.route.destinationName);
                if (slot.route.destinationMunicipality != null) ro.put("dMuni", slot.route.destinationMunicipality);
                o.put("route", ro);
            }
            // apply() commits the edit asynchronously, so this worker thread does not wait for the
            // disk write.
            prefs.edit().putString(key, o.toString()).apply();
        } catch (org.json.JSONException ignore) {}
    }

    public static final class CacheSlot {
        /**
         * Null marks a cached negative result, as opposed to a missing slot.
         */
        @Nullable final FlightRoute route;
        final long expiresAt;
        public CacheSlot(@Nullable FlightRoute route, long expiresAt) {
            this.route = route; this.expiresAt = expiresAt;
        }
        /**
         * The >= comparison makes the slot count as expired at exactly expiresAt.
         */
        public boolean expired() { return System.currentTimeMillis() >= expiresAt; }
    }
}
