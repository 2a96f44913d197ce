package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * STAND-IN for the eSIM service: the portal's account routes (EsimHub, bearer = the policy's
 * {@code esim_app_token}, which {@link #appToken} issues for a device), the billing top-up token
 * (CallsClient.topUpToken, used by the checkout) and the store's public plan catalog and checkout
 * (EsimStore; the system property {@code silento.esim.store.origin} points the app's store host
 * here). A checkout makes an order; the payment page's webhook ({@code POST /webhooks/esim/paid})
 * pays it, which provisions an eSIM with its activation code for the buying device; the carrier's
 * usage reports ({@code POST /webhooks/esim/usage}) set the data it has used.
 */
public final class EsimEndpoints {

    /** The store's plans: slug, name, data MB (0 = unlimited), days, price cents, coverage. */
    private static final Object[][] PLANS = {
            {"eu-5gb-30d", "Europe 5 GB", 5120, 30, 1500, "Europe (36 countries)"},
            {"us-1gb-7d", "USA 1 GB", 1024, 7, 500, "United States"},
            {"world-unl-15d", "World Unlimited", 0, 15, 4999, "Worldwide (120 countries)"},
    };

    private EsimEndpoints() {}

    private static final class Esim {
        String subscriptionKey;
        String label;
        String iccid;
        String matchingId;
        String status = "released";
        Instant requestedAt;
        Instant expiresAt;
        int dataMb;
        volatile long usedMb;
        String coverage;
    }

    private static final class State {
        /** eSIM app token -> device token. */
        final Map<String, String> appTokens = new ConcurrentHashMap<>();
        /** order id -> {device token, plan slug}, until paid. */
        final Map<String, String[]> orders = new ConcurrentHashMap<>();
        /** device token -> its eSIMs, oldest first. */
        final Map<String, List<Esim>> esims = new ConcurrentHashMap<>();
        volatile boolean paymentsAvailable = true;
    }

    private static State state(PortalStub p) {
        return p.state("esim", State::new);
    }

    /** The eSIM app token the portal hands the device holding {@code deviceToken} (its policy's esim_app_token). */
    public static String appToken(PortalStub p, String deviceToken) {
        final String token = "esim_" + PortalStub.randomHex(16);
        state(p).appTokens.put(token, deviceToken);
        return token;
    }

    public static void setPaymentsAvailable(PortalStub p, boolean available) {
        state(p).paymentsAvailable = available;
    }

    static void register(PortalStub p) {
        final State s = state(p);

        p.openRoute("GET", "/api/v1/esim", req -> {
            final String device = req.token == null ? null : s.appTokens.get(req.token);
            if (device == null) return PortalStub.Response.error(401, "unauthorized");
            final JSONObject esim = current(p, device);
            return PortalStub.Response.ok(esim == null ? new JSONObject() : new JSONObject().put("esim", esim));
        });
        p.openRoute("GET", "/api/v1/esim/activation", req -> {
            final String device = req.token == null ? null : s.appTokens.get(req.token);
            if (device == null) return PortalStub.Response.error(401, "unauthorized");
            final List<Esim> mine = s.esims.getOrDefault(device, List.of());
            final String smdp = "smdp." + req.headers.getOrDefault("host", "127.0.0.1").replace(':', '-');
            final JSONArray out = new JSONArray();
            for (Esim e : mine) {
                out.put(new JSONObject().put("lpa", "LPA:1$" + smdp + "$" + e.matchingId)
                        .put("subscription_key", e.subscriptionKey).put("label", e.label).put("iccid", e.iccid)
                        .put("smdp", smdp).put("provider", "Stand-in Mobile").put("status", e.status)
                        .put("requested_at", e.requestedAt.toString()).put("current", e == mine.get(mine.size() - 1))
                        .put("reusable", false));
            }
            return PortalStub.Response.ok(new JSONObject().put("activations", out));
        });

        p.openRoute("GET", "/api/public/esim/plans", req -> {
            final JSONArray plans = new JSONArray();
            for (Object[] plan : PLANS) {
                final int mb = (Integer) plan[2];
                plans.put(new JSONObject().put("slug", plan[0]).put("name", plan[1]).put("data_mb", mb)
                        .put("unlimited", mb == 0).put("validity_days", plan[3]).put("price_cents", plan[4])
                        .put("currency", "USD").put("coverage", plan[5]));
            }
            return PortalStub.Response.ok(new JSONObject().put("plans", plans));
        });
        p.openRoute("POST", "/api/public/esim/checkout", req -> {
            final JSONObject body = req.json();
            // The top-up tokens are the calls' billing ones (CallsEndpoints answers /api/v1/billing/topup-token).
            final CallsEndpoints.State calls = CallsEndpoints.state(p);
            final String device;
            synchronized (calls) {
                device = calls.topUpTokens.remove(body.optString("token", ""));
            }
            if (device == null) return PortalStub.Response.error(403, "bad_token");
            if (plan(body.optString("plan", "")) == null) return PortalStub.Response.error(404, "unknown_plan");
            if (!s.paymentsAvailable) return PortalStub.Response.error(402, "payments_unavailable");
            final String order = "ord_" + PortalStub.randomHex(8);
            s.orders.put(order, new String[] {device, body.getString("plan")});
            return PortalStub.Response.ok(new JSONObject().put("url", "https://" + req.headers.get("host") + "/pay/" + order));
        });
        // The carrier's usage report: the data an eSIM has used so far.
        p.openRoute("POST", "/webhooks/esim/usage", req -> {
            final JSONObject body = req.json();
            for (List<Esim> list : s.esims.values()) {
                for (Esim e : list) {
                    if (e.iccid.equals(body.optString("iccid"))) {
                        e.usedMb = body.getLong("used_mb");
                        return PortalStub.Response.noContent();
                    }
                }
            }
            return PortalStub.Response.error(404, "unknown_iccid");
        });
        // What the payment page sends in once the buyer has paid.
        p.openRoute("POST", "/webhooks/esim/paid", req -> {
            final String[] order = s.orders.remove(req.json().optString("order", ""));
            if (order == null) return PortalStub.Response.error(404, "unknown_order");
            final Object[] plan = plan(order[1]);
            final Esim e = new Esim();
            e.subscriptionKey = "sub_" + PortalStub.randomHex(6);
            e.label = (String) plan[1];
            e.iccid = "8988" + String.format("%015d", ThreadLocalRandom.current().nextLong(1_000_000_000_000_000L));
            e.matchingId = PortalStub.randomHex(10).toUpperCase();
            e.requestedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS); // a server sends whole seconds
            e.expiresAt = e.requestedAt.plus((Integer) plan[3], ChronoUnit.DAYS);
            e.dataMb = (Integer) plan[2];
            e.coverage = (String) plan[5];
            s.esims.computeIfAbsent(order[0], k -> new ArrayList<>()).add(e);
            return PortalStub.Response.ok(new JSONObject().put("iccid", e.iccid));
        });
    }

    /** The current (latest) eSIM that the device holding {@code deviceToken} bought, as the portal describes it; null for none. */
    static JSONObject current(PortalStub p, String deviceToken) throws org.json.JSONException {
        final List<Esim> mine = state(p).esims.getOrDefault(deviceToken, List.of());
        if (mine.isEmpty()) return null;
        final Esim e = mine.get(mine.size() - 1);
        return new JSONObject()
                .put("account_label", "eSIM account").put("subscription_key", e.subscriptionKey)
                .put("label", e.label).put("provider", "Stand-in Mobile").put("iccid", e.iccid)
                .put("status", e.status).put("activated_at", e.requestedAt.toString())
                .put("expires_at", e.expiresAt.toString()).put("coverage", e.coverage)
                .put("usage_source", "carrier").put("usage_updated_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                .put("unlimited", e.dataMb == 0).put("data_total_mb", e.dataMb).put("data_used_mb", e.usedMb)
                .put("data_remaining_mb", e.dataMb == 0 ? JSONObject.NULL : Math.max(0, e.dataMb - e.usedMb))
                .put("verified", true);
    }

    private static Object[] plan(String slug) {
        for (Object[] plan : PLANS) if (plan[0].equals(slug)) return plan;
        return null;
    }
}
