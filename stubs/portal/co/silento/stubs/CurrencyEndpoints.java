package co.silento.stubs;

import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN portal endpoints of the currency converter: {@code GET /api/v1/fx/latest?base=XXX}
 * answers the rates of every known currency against the asked base, computed as cross rates from
 * the portal's table of units per US dollar (kept in memory; {@link #setRate} changes it).
 */
public final class CurrencyEndpoints {

    private CurrencyEndpoints() {}

    static Map<String, Double> perUsd(PortalStub portal) {
        return portal.state("currency", () -> {
            final Map<String, Double> t = new ConcurrentHashMap<>();
            final Object[] seed = {"USD", 1.0, "EUR", 0.92, "GBP", 0.79, "JPY", 149.5, "CHF", 0.88,
                    "CAD", 1.36, "AUD", 1.52, "NZD", 1.65, "CNY", 7.24, "HKD", 7.82, "SGD", 1.34,
                    "INR", 83.2, "KRW", 1330.0, "TWD", 31.9, "THB", 35.8, "MXN", 17.1, "BRL", 4.95,
                    "ARS", 870.0, "COP", 3900.0, "CLP", 940.0, "ZAR", 18.6, "TRY", 32.1, "AED", 3.6725,
                    "SAR", 3.75, "SEK", 10.4, "NOK", 10.6, "DKK", 6.87, "PLN", 3.98, "CZK", 23.1, "HUF", 360.0};
            for (int i = 0; i < seed.length; i += 2) t.put((String) seed[i], (Double) seed[i + 1]);
            return t;
        });
    }

    /** Sets how many units of {@code code} one US dollar buys. */
    public static void setRate(PortalStub portal, String code, double perUsd) {
        perUsd(portal).put(code, perUsd);
    }

    static void register(PortalStub portal) {
        portal.route("GET", "/api/v1/fx/latest", req -> {
            final String base = req.query.getOrDefault("base", "USD").toUpperCase(Locale.US);
            final Map<String, Double> table = perUsd(portal);
            final Double baseRate = table.get(base);
            if (baseRate == null) return PortalStub.Response.error(400, "unknown_base");
            final JSONObject rates = new JSONObject();
            for (Map.Entry<String, Double> e : table.entrySet()) {
                rates.put(e.getKey(), e.getValue() / baseRate);
            }
            return PortalStub.Response.ok(new JSONObject().put("base", base).put("rates", rates)
                    .put("source", "stand-in"));
        });
    }
}
