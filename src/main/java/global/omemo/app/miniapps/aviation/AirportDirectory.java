package global.omemo.app.miniapps.aviation;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.pelnemex.conversations.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Airports bundled as an asset, looked up by ICAO ident, IATA code, city or
 * name.
 */
final class AirportDirectory {

    private static final String TAG = Config.LOGTAG + "/airports";
    private static final String ASSET = "airports.tsv";

    /** Most results a search returns. */
    private static final int MAX_RESULTS = 25;

    /** One airport, as the match needs it. */
    public static final class Airport {

        final String ident;
        final String iata; // may be empty
        final String name;
        final String city; // may be empty
        final String country;
        final double lat;
        final double lon;
        final String size;

        public Airport(String ident, String iata, String name, String city, String country,
                double lat, double lon, String size) {
            this.ident = ident;
            this.iata = iata;
            this.name = name;
            this.city = city;
            this.country = country;
            this.lat = lat;
            this.lon = lon;
            this.size = size;
        }

        /** A row's headline: the code, and the city (or else the name) after it. */
        @NonNull
        public String label(String code) {
            final String c = code == null || code.isEmpty() ? ident : code;
            final String where = city.isEmpty() ? name : city;
            return where.isEmpty() ? c : c + " \u00b7 " + where;
        }
    }

    /**
     * all is assigned after byCode and serves as the loaded flag. Every reader goes through the
     * synchronized load first.
     */
    @Nullable private static volatile List<Airport> all;
    @Nullable private static volatile Map<String, Airport> byCode;

    private AirportDirectory() {}

    /** The airport a code names, under its ICAO ident or its IATA code. */
    @Nullable
    public static Airport byCode(@NonNull Context context, @Nullable String code) {
        // A blank code returns null without loading. ICAO idents and IATA codes share one
        // upper-case key space.
        if (code == null || code.trim().isEmpty()) return null;
        load(context);
        return byCode.get(code.trim().toUpperCase(Locale.US));
    }

    /**
     * Airports a query names, most useful first: an exact code, then a code
     * that starts with the query, then city and name matches.
     */
    @NonNull
    public static List<Airport> search(@NonNull Context context, @Nullable String query) {
        final List<Airport> out = new ArrayList<>();
        // Queries under two characters after trimming return an empty list without loading the
        // asset.
        if (query == null || query.trim().length() < 2) return out;
        load(context);
        final String q = query.trim().toUpperCase(Locale.US);

        final List<Airport> hits = new ArrayList<>();
        final Map<Airport, Integer> rank = new HashMap<>();
        for (Airport a : all) {
            final int r = rank(a, q);
            if (r == Integer.MAX_VALUE) continue;
            rank.put(a, r);
            hits.add(a);
        }
        // Order is rank, then size L, M, then anything else, then ident. This gives a stable
        // result for equal matches.
        Collections.sort(hits, (a, b) -> {
            final int byRank = Integer.compare(rank.get(a), rank.get(b));
            if (byRank != 0) return byRank;
            // larger airports first among equal ranks
            final int bySize = Integer.compare(sizeOrder(a.size), sizeOrder(b.size));
            if (bySize != 0) return bySize;
            return a.ident.compareTo(b.ident);
        });
        // Cut after sorting, so the 25 best-ranked airports are the ones kept.
        for (Airport a : hits) {
            if (out.size() >= MAX_RESULTS) break;
            out.add(a);
        }
        return out;
    }

    /** Parsed once, on first use. */
    private static synchronized void load(@NonNull Context context) {
        // A failed read still sets all, possibly to an empty list, so the asset is never read
        // again in this process.
        if (all != null) return;
        final List<Airport> list = new ArrayList<>(10000);
        final Map<String, Airport> index = new HashMap<>(24000);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getAssets().open(ASSET), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                // The -1 limit keeps trailing empty fields, so a row ending in empty columns still
                // has all eight.
                final String[] f = line.split("\t", -1);
                // Rows that are short or have a non-numeric latitude or longitude are dropped
                // without a log entry.
                if (f.length < 8) continue;
                final double lat, lon;
                try {
                    lat = Double.parseDouble(f[5]);
                    lon = Double.parseDouble(f[6]);
                } catch (NumberFormatException bad) {
                    continue;
                }
                final Airport a = new Airport(f[0], f[1], f[2], f[3], f[4], lat, lon, f[7]);
                list.add(a);
                // Idents are always written. A later duplicate ident replaces the earlier entry in
                // the index, though both stay in the list. An ident can also replace an IATA entry
                // that has the same text.
                index.put(a.ident.toUpperCase(Locale.US), a);
                if (!a.iata.isEmpty()) {
                    // the first airport to claim an IATA code keeps it
                    final String code = a.iata.toUpperCase(Locale.US);
                    if (!index.containsKey(code)) index.put(code, a);
                }
            }
        } catch (IOException problem) {
            // A failed read keeps whatever was parsed so far.
            Log.w(TAG, "airport list unreadable", problem);
        }
        byCode = index;
        all = list;
    }

    /** The rank of an airport against a query, lowest first; MAX_VALUE means
     *  it does not match and is left out of the result list. */
    private static int rank(@NonNull Airport a, @NonNull String q) {
        final String ident = a.ident.toUpperCase(Locale.US);
        final String iata = a.iata.toUpperCase(Locale.US);
        if (ident.equals(q) || iata.equals(q)) return 0;
        if (ident.startsWith(q) || (!iata.isEmpty() && iata.startsWith(q))) return 1;
        if (a.city.toUpperCase(Locale.US).startsWith(q)) return 2;
        if (a.city.toUpperCase(Locale.US).contains(q)) return 3;
        if (a.name.toUpperCase(Locale.US).contains(q)) return 4;
        return Integer.MAX_VALUE;
    }

    private static int sizeOrder(String size) {
        if ("L".equals(size)) return 0;
        if ("M".equals(size)) return 1;
        return 2;
    }
}
