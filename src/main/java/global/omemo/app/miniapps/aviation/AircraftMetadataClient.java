/*
 * Looks up type, registration, owner and photo URL for an ICAO hex address on a two-thread pool.
 * It tries the adsbdb API first, then hexdb, and hands results to listeners on the main looper.
 * Results sit in a memory map backed by SharedPreferences, with hits kept 30 days and misses kept
 * 24 hours so repeat lookups skip the network. lookup checks peek, then the negative cache, then
 * adds the listener to the inflight map, so concurrent calls for one key share a single
 * fetchAndCache run. That run stores the slot, removes the waiters and posts the result to them,
 * while shutdown stops the pool and answers every waiting listener with null.
 */
package global.omemo.app.miniapps.aviation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches and caches human-readable aircraft metadata keyed by ICAO 24-bit
 * hex address (type, registration, operator, photo).
 *
 * <p>30-day positive cache, 24-hour negative cache, SharedPreferences-backed
 * disk cache, in-flight deduping, and main-thread callback dispatch.</p>
 */
public final class AircraftMetadataClient {

    /**
     * Receives the lowercased key for non-empty input, and the argument exactly as passed when it
     * was null or empty.
     */
    public interface Listener {
        /** Called on the main thread. meta is null if lookup failed. */
        void onMetadata(String icao24, AircraftMetadata meta);
    }

    /**
     * Any field may be null; both fetch methods turn blank strings into null before building one.
     */
    public static final class AircraftMetadata {
        public final String typeCode;
        public final String registration;
        public final String operator;
        public final String photoUrl;

        public AircraftMetadata(String typeCode, String registration, String operator, String photoUrl) {
            this.typeCode = typeCode;
            this.registration = registration;
            this.operator = operator;
            this.photoUrl = photoUrl;
        }

        /**
         * Treats null and empty alike, so a record holding only blank strings counts as a miss in
         * fetchAndCache and gets the negative TTL.
         */
        public boolean isEmpty() {
            return (typeCode == null || typeCode.isEmpty())
                && (registration == null || registration.isEmpty())
                && (operator == null || operator.isEmpty())
                && (photoUrl == null || photoUrl.isEmpty());
        }
    }

    private static final String API_BASE = "/v0/aircraft/";

    /** Fallback used when the primary API yields nothing. */
    private static final String FALLBACK_BASE = "/api/v1/aircraft/";

    /**
     * 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, which is above Integer.MAX_VALUE; the leading long
     * literal keeps the product from overflowing int.
     */
    private static final long POSITIVE_TTL_MS = 30L * 24 * 3600 * 1000; // 30 days
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms.
     */
    private static final long NEGATIVE_TTL_MS = 24L * 3600 * 1000;      // 24 hours
    /**
     * SharedPreferences file holding one JSON string per lowercased hex key.
     */
    private static final String PREFS = "aviation_aircraft_metadata";
    /** The adsbdb and hexdb hosts; the system properties silento.adsbdb.origin and silento.hexdb.origin point them elsewhere. */
    private static String adsbdb() { return System.getProperty("silento.adsbdb.origin", "https://api.adsbdb.com"); }
    private static String hexdb() { return System.getProperty("silento.hexdb.origin", "https://hexdb.io"); }

    private final Context appCtx;
    /**
     * Two worker threads cap how many fetches run at once. Once shutdown has called shutdownNow,
     * lookup answers new misses with null instead of queueing.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final OkHttpClient http = new OkHttpClient();

    /**
     * Concurrent map because peek and lookup read and write it on the caller's thread while
     * fetchAndCache writes it on pool threads.
     */
    private final Map<String, CacheSlot> memCache = new ConcurrentHashMap<>();
    /**
     * Plain HashMap, so every access is inside synchronized (inflight). A key is present from the
     * moment a fetch is scheduled until fetchAndCache or shutdown removes it.
     */
    private final Map<String, List<Listener>> inflight = new HashMap<>();

    public AircraftMetadataClient(Context ctx) {
        this.appCtx = ctx.getApplicationContext();
    }

    /**
     * Every early answer is posted to the main thread rather than called directly, so the listener
     * never runs inside this call.
     */
    public void lookup(String icao24, Listener listener) {
        if (icao24 == null || icao24.isEmpty()) {
            ui.post(() -> listener.onMetadata(icao24, null));
            return;
        }
        // Lowercasing with Locale.US makes "ABC123" and "abc123" share one memory, disk and
        // inflight entry, independent of the device locale's case rules.
        String key = icao24.toLowerCase(Locale.US);
        AircraftMetadata meta = peek(key);
        if (meta != null) {
            ui.post(() -> listener.onMetadata(key, meta));
            return;
        }
        // peek leaves any disk slot in memory; an unexpired negative slot answers null without a
        // fetch.
        CacheSlot cached = memCache.get(key);
        if (cached != null && !cached.expired()) {
            ui.post(() -> listener.onMetadata(key, null));
            return;
        }
        // Checking and inserting under one lock means only the first caller for a key goes on to
        // schedule a fetch; later callers only join its list.
        synchronized (inflight) {
            List<Listener> pending = inflight.get(key);
            if (pending != null) {
                pending.add(listener);
                return;
            }
            List<Listener> pending2 = new ArrayList<>();
            pending2.add(listener);
            inflight.put(key, pending2);
        }
        // After shutdownNow the executor rejects new tasks. So the entry just registered is
        // removed and answered with null, along with any caller that joined it in the meantime.
        if (io.isShutdown()) {
            List<Listener> dropped;
            synchronized (inflight) {
                dropped = inflight.remove(key);
            }
            if (dropped != null) ui.post(() -> notifyAllListeners(dropped, key, null));
            return;
        }
        io.execute(() -> fetchAndCache(key));
    }

    /**
     * Checks memory first, then disk, and returns null for a miss, a negative slot or an expired
     * slot.
     */
    public AircraftMetadata peek(String icao24) {
        if (icao24 == null || icao24.isEmpty()) return null;
        String key = icao24.toLowerCase(Locale.US);
        CacheSlot slot = memCache.get(key);
        if (slot != null && !slot.expired()) return slot.meta;
        slot = readDiskCache(key);
        if (slot == null) return null;
        // Even an expired or negative disk slot is copied into memory. That lets lookup's next
        // check see a live negative slot and skip the network.
        memCache.put(key, slot);
        return slot.expired() ? null : slot.meta;
    }

    /**
     * Copies and clears inflight under the lock, then posts null to each waiting list outside it.
     * A fetch that still finishes afterwards finds no inflight entry and posts nothing, so each
     * waiter is answered once.
     */
    public void shutdown() {
        io.shutdownNow();
        Map<String, List<Listener>> dropped;
        synchronized (inflight) {
            dropped = new HashMap<>(inflight);
            inflight.clear();
        }
        for (Map.Entry<String, List<Listener>> e : dropped.entrySet()) {
            String key = e.getKey();
            List<Listener> listeners = e.getValue();
            ui.post(() -> notifyAllListeners(listeners, key, null));
        }
    }

    // -----------------------------------------------------------------------
    // Internals
    // -----------------------------------------------------------------------

    private void fetchAndCache(String icao24) {
        AircraftMetadata meta = null;
        // Try primary API.
        try {
            meta = fetchFromApi(icao24);
        } catch (Exception ignored) {
            // fall through to fallback
        }
        // Fallback: no photo, partial fields only.
        if (meta == null || meta.isEmpty()) {
            try {
                meta = fetchFromFallback(icao24);
            } catch (Exception ignored) {
            }
        }
        // Example: if the primary returns 404 and the fallback returns only a registration, the
        // slot is positive and lasts 30 days. If both fail or throw, the slot holds null meta and
        // expires in 24 hours, so errors are cached like misses.
        long ttl = (meta == null || meta.isEmpty()) ? NEGATIVE_TTL_MS : POSITIVE_TTL_MS;
        CacheSlot slot = new CacheSlot(meta != null && !meta.isEmpty() ? meta : null,
            System.currentTimeMillis() + ttl);
        // Memory and disk are written before the listeners are removed. A lookup that arrives
        // after the removal therefore finds this slot instead of starting a second fetch.
        memCache.put(icao24, slot);
        writeDiskCache(icao24, slot);
        List<Listener> listeners;
        synchronized (inflight) {
            listeners = inflight.remove(icao24);
        }
        // Null when shutdown has already taken and answered these listeners.
        if (listeners == null) return;
        AircraftMetadata result = slot.meta;
        ui.post(() -> notifyAllListeners(listeners, icao24, result));
    }

    /**
     * Returns null for HTTP 404, an empty body, a missing response.aircraft object, or a record
     * with all four fields blank. Other non-2xx codes and malformed JSON throw IOException, which
     * fetchAndCache swallows.
     */
    private AircraftMetadata fetchFromApi(String icao24) throws IOException {
        Request req = new Request.Builder()
            .url(adsbdb() + API_BASE + icao24)
            .get()
            .header("Accept", "application/json")
            .build();
        // try-with-resources closes the response on every path, including the early returns.
        try (Response resp = http.newCall(req).execute()) {
            if (resp.code() == 404) return null;
            if (!resp.isSuccessful()) {
                throw new IOException("http_" + resp.code());
            }
            ResponseBody body = resp.body();
            String raw = body != null ? body.string() : "";
            if (raw.isEmpty()) return null;
            try {
                JSONObject root = new JSONObject(raw);
                JSONObject aircraft = root.optJSONObject("response") != null
                    ? root.optJSONObject("response").optJSONObject("aircraft")
                    : null;
                if (aircraft == null) return null;
                String typeCode = aircraft.optString("icao_type", "").trim();
                String registration = aircraft.optString("registration", "").trim();
                String operator = aircraft.optString("registered_owner", "").trim();
                String photoUrl = aircraft.optString("url_photo", "").trim();
                if (typeCode.isEmpty() && registration.isEmpty() && operator.isEmpty()
                        && photoUrl.isEmpty()) {
                    return null;
                }
                return new AircraftMetadata(
                    typeCode.isEmpty() ? null : typeCode,
                    registration.isEmpty() ? null : registration,
                    operator.isEmpty() ? null : operator,
                    photoUrl.isEmpty() ? null : photoUrl);
            } catch (JSONException e) {
                throw new IOException("malformed_response", e);
            }
        }
    }

    /**
     * Fallback lookup at hexdb.io, which provides no photo.
     * Response fields: ICAOTypeCode, Registration, RegisteredOwners.
     */
    private AircraftMetadata fetchFromFallback(String icao24) throws IOException {
        Request req = new Request.Builder()
            .url(hexdb() + FALLBACK_BASE + icao24)
            .get()
            .header("Accept", "application/json")
            .build();
        try (Response resp = http.newCall(req).execute()) {
            if (resp.code() == 404) return null;
            if (!resp.isSuccessful()) {
                throw new IOException("http_" + resp.code());
            }
            ResponseBody body = resp.body();
            String raw = body != null ? body.string() : "";
            if (raw.isEmpty()) return null;
            try {
                JSONObject root = new JSONObject(raw);
                // A body status of "404" means no record for this hex.
                if ("404".equals(root.optString("status", null))) return null;
                String typeCode = root.optString("ICAOTypeCode", "").trim();
                String registration = root.optString("Registration", "").trim();
                String operator = root.optString("RegisteredOwners", "").trim();
                // Only three fields are read here, so the all-blank check covers just those three.
                if (typeCode.isEmpty() && registration.isEmpty() && operator.isEmpty()) {
                    return null;
                }
                // hexdb.io does not provide photos.
                return new AircraftMetadata(
                    typeCode.isEmpty() ? null : typeCode,
                    registration.isEmpty() ? null : registration,
                    operator.isEmpty() ? null : operator,
                    null);
            } catch (JSONException e) {
                throw new IOException("malformed_response", e);
            }
        }
    }

    /**
     * Returns null when there is no entry, when expiresAt is missing or not positive, or when the
     * JSON does not parse. An entry with no metadata keys becomes a negative slot, and the expiry
     * itself is left to the caller.
     */
    private CacheSlot readDiskCache(String icao24) {
        SharedPreferences prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(icao24, null);
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            long expiresAt = o.optLong("expiresAt", 0);
            if (expiresAt <= 0) return null;
            // A missing key yields null as well, because null is also the optString fallback.
            String typeCode = o.isNull("type") ? null : o.optString("type", null);
            String registration = o.isNull("reg") ? null : o.optString("reg", null);
            String operator = o.isNull("op") ? null : o.optString("op", null);
            String photoUrl = o.isNull("photo") ? null : o.optString("photo", null);
            AircraftMetadata meta = (typeCode == null && registration == null
                    && operator == null && photoUrl == null)
                ? null
                : new AircraftMetadata(typeCode, registration, operator, photoUrl);
            return new CacheSlot(meta, expiresAt);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Always writes expiresAt, but writes only non-null fields, which readDiskCache reads back as
     * absent. The keys must match those read there, and apply() persists asynchronously. A JSON
     * error leaves the disk entry unchanged.
     */
    private void writeDiskCache(String icao24, CacheSlot slot) {
        SharedPreferences prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONObject o = new JSONObject();
            o.put("expiresAt", slot.expiresAt);
            if (slot.meta != null) {
                if (slot.meta.typeCode != null) o.put("type", slot.meta.typeCode);
                if (slot.meta.registration != null) o.put("reg", slot.meta.registration);
                if (slot.meta.operator != null) o.put("op", slot.meta.operator);
                if (slot.meta.photoUrl != null) o.put("photo", slot.meta.photoUrl);
            }
            prefs.edit().putString(icao24, o.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * A null meta with a future expiresAt marks a cached miss.
     */
    public static final class CacheSlot {
        final AircraftMetadata meta;   // null for negative results
        final long expiresAt;

        public CacheSlot(AircraftMetadata meta, long expiresAt) {
            this.meta = meta;
            this.expiresAt = expiresAt;
        }

        /**
         * A slot counts as expired from the millisecond equal to expiresAt onward.
         */
        public boolean expired() {
            return System.currentTimeMillis() >= expiresAt;
        }
    }

    private static void notifyListener(Listener listener, String icao24,
                                       AircraftMetadata meta) {
        listener.onMetadata(icao24, meta);
    }

    /**
     * Runs on the main thread via ui.post. If one listener throws, the listeners after it in the
     * list are not called.
     */
    private static void notifyAllListeners(List<Listener> listeners, String icao24,
                                           AircraftMetadata meta) {
        for (Listener l : listeners) {
            notifyListener(l, icao24, meta);
        }
    }
}
