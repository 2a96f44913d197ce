package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the portal's phone service (CallsClient, VoipClient, TwilioVoiceClient's token and
 * the push endpoint registration): a prepaid balance, a number catalogue computed from country,
 * type and filter, owned numbers, caller-ID verification, SMS threads and voicemail. What the
 * carrier would deliver (an inbound SMS, a voicemail, the caller's code on the verification call, an
 * incoming call) and the web top-up page's payment come in through the open webhook routes at the
 * bottom; an inbound SMS and an incoming call are pushed to the devices' WORLD_PHONE endpoints.
 */
final class CallsEndpoints {

    private CallsEndpoints() {}

    /** code -> name, dial code, monthly rental cents, inbound cents/min, types offered, bundle needed. */
    private static final Map<String, Object[]> COUNTRIES = new LinkedHashMap<>();

    static {
        country("US", "United States", "1", 115, 1, "Local,TollFree", false);
        country("CA", "Canada", "1", 130, 1, "Local,TollFree", false);
        country("GB", "United Kingdom", "44", 150, 2, "Local,Mobile,National", true);
        country("DE", "Germany", "49", 200, 2, "Local,National", true);
        country("FR", "France", "33", 190, 2, "Local,Mobile", true);
        country("NL", "Netherlands", "31", 210, 3, "Local,Mobile", true);
    }

    private static void country(String code, String name, String dial, int rental, int inbound, String types, boolean bundle) {
        COUNTRIES.put(code, new Object[] {name, dial, rental, inbound, types, bundle});
    }

    static final class State {
        long balanceCents;
        String currency = "USD";
        final Map<String, JSONObject> numbers = new LinkedHashMap<>();
        final Map<String, JSONObject> verifications = new LinkedHashMap<>();
        final Map<String, JSONObject> threads = new LinkedHashMap<>();
        final Map<String, List<JSONObject>> messages = new LinkedHashMap<>();
        final Map<String, JSONObject> voicemails = new LinkedHashMap<>();
        final Map<String, String> topUpTokens = new LinkedHashMap<>();
        final List<String> accessTokens = new ArrayList<>();
    }

    static State state(PortalStub p) {
        return p.state("calls", State::new);
    }

    static void register(PortalStub p) {
        final State s = state(p);
        // The push endpoints registered, by purpose and device; a test reads them under this name.
        final List<JSONObject> pushEndpoints = p.state("push-endpoints", () -> java.util.Collections.synchronizedList(new ArrayList<>()));

        // --- billing and caller IDs (CallsClient) ---
        p.route("POST", "/api/v1/billing/topup-token", req -> {
            String token = "tu_" + PortalStub.randomHex(12);
            synchronized (s) {
                s.topUpTokens.put(token, req.token);
            }
            return PortalStub.Response.ok(new JSONObject().put("token", token));
        });
        p.route("GET", "/api/v1/calls/balance", req -> {
            synchronized (s) {
                return PortalStub.Response.ok(new JSONObject().put("balanceCents", s.balanceCents).put("currency", s.currency));
            }
        });
        p.route("GET", "/api/v1/calls/caller-ids", req -> {
            JSONArray out = new JSONArray();
            synchronized (s) {
                for (JSONObject n : s.numbers.values()) {
                    if ("ACTIVE".equals(n.getString("status"))) out.put(callerId(n));
                }
                for (JSONObject v : s.verifications.values()) {
                    if ("verified".equals(v.getString("status"))) out.put(callerId(v));
                }
            }
            return PortalStub.Response.ok(new JSONObject().put("callerIds", out));
        });
        p.route("GET", "/api/v1/calls/caller-ids/verify", req -> {
            synchronized (s) {
                JSONArray out = new JSONArray();
                for (JSONObject v : s.verifications.values()) out.put(new JSONObject(v, new String[] {"id", "e164", "label", "status"}));
                return PortalStub.Response.ok(new JSONObject().put("callerIds", out));
            }
        });
        p.route("POST", "/api/v1/calls/caller-ids/verify", req -> {
            JSONObject body = req.json();
            String e164 = body.optString("e164", "");
            if (!e164.matches("\\+[1-9]\\d{6,14}")) return PortalStub.Response.error(400, "invalid_number");
            synchronized (s) {
                for (JSONObject n : s.numbers.values()) {
                    if (n.getString("e164").equals(e164) && !"RELEASED".equals(n.getString("status"))) {
                        return PortalStub.Response.error(409, "already_your_number");
                    }
                }
                JSONObject v = null;
                int pending = 0;
                for (JSONObject x : s.verifications.values()) {
                    if (x.getString("e164").equals(e164)) v = x;
                    else if ("pending".equals(x.getString("status"))) pending++;
                }
                if (v != null && "verified".equals(v.getString("status"))) {
                    return PortalStub.Response.ok(new JSONObject().put("id", v.getString("id")).put("status", "verified").put("validationCode", JSONObject.NULL));
                }
                if (v == null && pending >= 3) return PortalStub.Response.error(429, "too_many_pending");
                if (v == null) {
                    v = new JSONObject().put("id", UUID.randomUUID().toString()).put("e164", e164);
                    s.verifications.put(v.getString("id"), v);
                }
                String code = String.format(Locale.US, "%06d", Math.floorMod(UUID.randomUUID().hashCode(), 1_000_000));
                v.put("label", body.has("label") ? body.getString("label") : JSONObject.NULL).put("status", "pending").put("code", code);
                return PortalStub.Response.json(201, new JSONObject().put("id", v.getString("id")).put("status", "pending").put("validationCode", code));
            }
        });
        p.route("DELETE", "/api/v1/calls/caller-ids/verify", req -> {
            synchronized (s) {
                if (s.verifications.remove(req.query.getOrDefault("id", "")) == null) return PortalStub.Response.error(404, "not_found");
                return PortalStub.Response.noContent();
            }
        });

        // --- Twilio Voice access token (TwilioVoiceClient) ---
        p.route("POST", "/api/v1/voip/access-token", req -> {
            String token = "tva_" + PortalStub.randomHex(16);
            synchronized (s) {
                s.accessTokens.add(token);
            }
            return PortalStub.Response.ok(new JSONObject().put("token", token));
        });

        // --- numbers (VoipClient) ---
        p.route("GET", "/api/v1/voip/countries", req -> {
            JSONArray out = new JSONArray();
            COUNTRIES.forEach((code, c) -> out.put(new JSONObject(Map.of("code", code, "name", c[0]))));
            return PortalStub.Response.ok(new JSONObject().put("countries", out));
        });
        p.route("GET", "/api/v1/voip/numbers/available", req -> {
            String code = req.query.getOrDefault("country", "");
            String type = req.query.getOrDefault("type", "Local");
            Object[] c = COUNTRIES.get(code);
            if (c == null || !(("," + c[4] + ",").contains("," + type + ","))) {
                return PortalStub.Response.error(422, "country_type_unavailable");
            }
            String digits = req.query.getOrDefault("contains", "").replaceAll("\\D", "");
            int limit = Integer.parseInt(req.query.getOrDefault("limit", "20"));
            // At most five numbers are offered per search, none already owned.
            JSONArray out = new JSONArray();
            synchronized (s) {
                for (int i = 0; out.length() < Math.min(limit, 5) && i < 50; i++) {
                    String e164 = "+" + c[1] + catalogueNumber(code, type, digits, i);
                    if (owned(s, e164) != null) continue;
                    out.put(new JSONObject().put("e164", e164).put("locality", "TollFree".equals(type) ? JSONObject.NULL : c[0] + " " + (i + 1))
                            .put("region", code).put("sms", !"National".equals(type)).put("mms", "1".equals(c[1]) && "Local".equals(type)));
                }
            }
            return PortalStub.Response.ok(new JSONObject().put("regulatoryBundleRequired", c[5]).put("rentalCents", rental(c, type))
                    .put("inboundCentsPerMin", c[3]).put("numbers", out));
        });
        p.route("POST", "/api/v1/voip/numbers", req -> {
            JSONObject body = req.json();
            String e164 = body.optString("e164", "");
            String code = body.optString("country", "");
            Object[] c = COUNTRIES.get(code);
            if (c == null || !e164.startsWith("+" + c[1])) return PortalStub.Response.error(422, "country_type_unavailable");
            if ((Boolean) c[5] && body.optString("bundleSid", "").isEmpty()) return PortalStub.Response.error(422, "regulatory_bundle_required");
            String wire = wireType(body.optString("numberType", "LOCAL"));
            int price = rental(c, wire);
            synchronized (s) {
                if (owned(s, e164) != null) return PortalStub.Response.error(409, "already_owned");
                if (s.balanceCents < price) {
                    return PortalStub.Response.json(402, new JSONObject().put("error", "insufficient_balance")
                            .put("requiredCents", price).put("balanceCents", s.balanceCents));
                }
                s.balanceCents -= price;
                JSONObject n = new JSONObject().put("id", UUID.randomUUID().toString()).put("e164", e164).put("status", "ACTIVE")
                        .put("label", body.has("label") ? body.getString("label") : JSONObject.NULL).put("country", code)
                        .put("numberType", body.optString("numberType", "LOCAL")).put("monthlyRentalCents", price)
                        .put("nextRenewalAt", Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString())
                        .put("sms", !"National".equals(wire));
                s.numbers.put(n.getString("id"), n);
                return PortalStub.Response.json(201, n);
            }
        });
        p.route("GET", "/api/v1/voip/numbers", req -> {
            synchronized (s) {
                return PortalStub.Response.ok(new JSONObject().put("numbers", new JSONArray(s.numbers.values())));
            }
        });
        p.route("DELETE", "/api/v1/voip/numbers/{id}", req -> {
            synchronized (s) {
                JSONObject n = s.numbers.get(req.params.get("id"));
                if (n == null) return PortalStub.Response.error(404, "number_not_owned");
                if ("RELEASED".equals(n.getString("status"))) return PortalStub.Response.error(409, "already_released");
                n.put("status", "RELEASED");
                return PortalStub.Response.noContent();
            }
        });

        // --- SMS ---
        p.route("GET", "/api/v1/voip/sms/threads", req -> {
            String phoneId = req.query.get("phoneId");
            int limit = Integer.parseInt(req.query.getOrDefault("limit", "50"));
            synchronized (s) {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject t : s.threads.values()) {
                    if (phoneId == null || phoneId.equals(t.getString("ownedPhoneNumberId"))) rows.add(t);
                }
                rows.sort((a, b) -> b.optString("lastMessageAt").compareTo(a.optString("lastMessageAt")));
                return PortalStub.Response.ok(new JSONObject().put("threads", new JSONArray(rows.subList(0, Math.min(limit, rows.size())))));
            }
        });
        p.route("GET", "/api/v1/voip/sms/threads/{id}", req -> {
            int limit = Integer.parseInt(req.query.getOrDefault("limit", "50"));
            synchronized (s) {
                JSONObject t = s.threads.get(req.params.get("id"));
                if (t == null) return PortalStub.Response.error(404, "thread_not_found");
                List<JSONObject> all = s.messages.get(t.getString("id"));
                return PortalStub.Response.ok(new JSONObject().put("thread", t)
                        .put("messages", new JSONArray(all.subList(Math.max(0, all.size() - limit), all.size()))));
            }
        });
        p.route("POST", "/api/v1/voip/sms/threads/{id}/read", req -> {
            synchronized (s) {
                JSONObject t = s.threads.get(req.params.get("id"));
                if (t == null) return PortalStub.Response.error(404, "thread_not_found");
                t.put("unreadCount", 0);
                return PortalStub.Response.noContent();
            }
        });
        p.route("POST", "/api/v1/voip/sms", req -> {
            JSONObject body = req.json();
            String to = body.optString("to", "").replaceAll("[\\s-]", "");
            String text = body.optString("body", "");
            synchronized (s) {
                JSONObject n = s.numbers.get(body.optString("ownedPhoneId", ""));
                if (n == null || "RELEASED".equals(n.getString("status"))) return PortalStub.Response.error(403, "number_not_owned");
                if (!"ACTIVE".equals(n.getString("status"))) return PortalStub.Response.error(403, "number_suspended");
                if (!n.getBoolean("sms")) return PortalStub.Response.error(422, "sms_not_supported");
                if (!to.matches("\\+[1-9]\\d{6,14}")) return PortalStub.Response.error(400, "bad_phone_number");
                if (text.isEmpty() || text.length() > 1600) return PortalStub.Response.error(400, "message_too_long");
                int cost = segments(text);
                if (s.balanceCents < cost) {
                    return PortalStub.Response.json(402, new JSONObject().put("error", "insufficient_balance")
                            .put("requiredCents", cost).put("balanceCents", s.balanceCents));
                }
                s.balanceCents -= cost;
                return PortalStub.Response.json(201, addMessage(s, n, to, text, "OUTBOUND"));
            }
        });

        // --- voicemail ---
        p.route("GET", "/api/v1/voip/voicemails", req -> {
            String phoneId = req.query.get("phoneId");
            JSONArray out = new JSONArray();
            synchronized (s) {
                for (JSONObject v : s.voicemails.values()) {
                    if (phoneId == null || phoneId.equals(v.getString("phoneId"))) out.put(new JSONObject(v, new String[] {
                            "id", "callerE164", "e164", "label", "durationSec", "createdAt", "readAt"}));
                }
            }
            return PortalStub.Response.ok(new JSONObject().put("voicemails", out));
        });
        p.route("GET", "/api/v1/voip/voicemails/{id}/audio", req -> {
            synchronized (s) {
                JSONObject v = s.voicemails.get(req.params.get("id"));
                if (v == null) return PortalStub.Response.error(404, "voicemail_not_found");
                return PortalStub.Response.binary(200, wav(v.getInt("durationSec")));
            }
        });
        p.route("POST", "/api/v1/voip/voicemails/{id}/read", req -> {
            boolean read = req.json().optBoolean("read", true);
            synchronized (s) {
                JSONObject v = s.voicemails.get(req.params.get("id"));
                if (v == null) return PortalStub.Response.error(404, "voicemail_not_found");
                v.put("readAt", read ? Instant.now().toString() : JSONObject.NULL);
                return PortalStub.Response.noContent();
            }
        });
        p.route("DELETE", "/api/v1/voip/voicemails/{id}", req -> {
            synchronized (s) {
                if (s.voicemails.remove(req.params.get("id")) == null) return PortalStub.Response.error(404, "voicemail_not_found");
                return PortalStub.Response.noContent();
            }
        });

        // --- push endpoints (WorldPhonePushRegistration) ---
        p.route("POST", "/api/v1/me/push/endpoints", req -> {
            JSONObject body = req.json();
            String purpose = body.optString("purpose", "");
            if (body.optString("endpoint", "").isEmpty() || !purpose.matches("WORLD_PHONE|KEYMAIL")) {
                return PortalStub.Response.error(400, "invalid_endpoint");
            }
            synchronized (pushEndpoints) {
                pushEndpoints.removeIf(e -> e.optString("purpose").equals(purpose) && e.optString("device").equals(req.token));
                pushEndpoints.add(new JSONObject(body.toString()).put("device", req.token));
            }
            return PortalStub.Response.noContent();
        });

        // --- what the carrier and the web top-up page send in ---
        p.openRoute("POST", "/webhooks/billing/topup", req -> {
            JSONObject body = req.json();
            long cents = body.optLong("cents", 0);
            synchronized (s) {
                if (s.topUpTokens.remove(body.optString("token", "")) == null) return PortalStub.Response.error(403, "bad_token");
                if (cents <= 0) return PortalStub.Response.error(400, "bad_amount");
                s.balanceCents += cents;
                return PortalStub.Response.ok(new JSONObject().put("balanceCents", s.balanceCents));
            }
        });
        p.openRoute("POST", "/webhooks/voip/sms", req -> {
            JSONObject body = req.json();
            synchronized (s) {
                JSONObject n = owned(s, body.optString("to", ""));
                if (n == null || !"ACTIVE".equals(n.getString("status"))) return PortalStub.Response.error(404, "number_not_owned");
                JSONObject m = addMessage(s, n, body.optString("from", ""), body.optString("body", ""), "INBOUND");
                String threadId = null;
                for (Map.Entry<String, List<JSONObject>> e : s.messages.entrySet()) if (e.getValue().contains(m)) threadId = e.getKey();
                PortalPush.send(p, null, "WORLD_PHONE", new JSONObject().put("type", "sms.inbound").put("threadId", threadId)
                        .put("fromE164", m.get("fromE164")).put("toE164", m.get("toE164")).put("body", m.get("body")).put("messageId", m.get("id")));
                return PortalStub.Response.json(201, m);
            }
        });
        // A call to an owned number: the caller waits in a conference of its own, and the devices are rung.
        p.openRoute("POST", "/webhooks/voip/call", req -> {
            JSONObject body = req.json();
            synchronized (s) {
                JSONObject n = owned(s, body.optString("to", ""));
                if (n == null || !"ACTIVE".equals(n.getString("status"))) return PortalStub.Response.error(404, "number_not_owned");
                JSONObject call = new JSONObject().put("type", "voip.incoming-call").put("callId", "CA" + PortalStub.randomHex(16))
                        .put("conferenceName", "wp-" + PortalStub.randomHex(8)).put("callerE164", body.optString("from", ""))
                        .put("calledE164", n.getString("e164"));
                PortalPush.send(p, null, "WORLD_PHONE", call);
                return PortalStub.Response.json(201, call);
            }
        });
        p.openRoute("POST", "/webhooks/voip/voicemail", req -> {
            JSONObject body = req.json();
            synchronized (s) {
                JSONObject n = owned(s, body.optString("to", ""));
                if (n == null || !"ACTIVE".equals(n.getString("status"))) return PortalStub.Response.error(404, "number_not_owned");
                JSONObject v = new JSONObject().put("id", UUID.randomUUID().toString()).put("callerE164", body.optString("from", ""))
                        .put("e164", n.getString("e164")).put("label", n.get("label")).put("phoneId", n.getString("id"))
                        .put("durationSec", body.optInt("durationSec", 0)).put("createdAt", Instant.now().toString()).put("readAt", JSONObject.NULL);
                s.voicemails.put(v.getString("id"), v);
                return PortalStub.Response.json(201, v);
            }
        });
        p.openRoute("POST", "/webhooks/voip/caller-id", req -> {
            JSONObject body = req.json();
            synchronized (s) {
                for (JSONObject v : s.verifications.values()) {
                    if (v.getString("e164").equals(body.optString("e164")) && "pending".equals(v.getString("status"))) {
                        v.put("status", v.optString("code").equals(body.optString("digits")) ? "verified" : "failed");
                        return PortalStub.Response.ok(new JSONObject().put("status", v.getString("status")));
                    }
                }
                return PortalStub.Response.error(404, "no_pending_verification");
            }
        });
    }

    private static JSONObject callerId(JSONObject o) throws JSONException {
        return new JSONObject().put("id", o.getString("id")).put("e164", o.getString("e164")).put("label", o.opt("label"));
    }

    /** A number not released with this E.164, or null. */
    private static JSONObject owned(State s, String e164) throws JSONException {
        for (JSONObject n : s.numbers.values()) {
            if (n.getString("e164").equals(e164) && !"RELEASED".equals(n.getString("status"))) return n;
        }
        return null;
    }

    /** The national part of the i-th number: a prefix per type, the filter's digits, then digits from the country and index. */
    private static String catalogueNumber(String country, String type, String digits, int i) {
        String prefix = switch (type) {
            case "TollFree" -> "800";
            case "Mobile" -> "7";
            case "National" -> "30";
            default -> "2" + Math.floorMod(country.hashCode(), 100);
        };
        String tail = String.format(Locale.US, "%010d", Math.floorMod((country + type + digits).hashCode() * 31L + i * 7919L, 10_000_000_000L));
        return (prefix + digits + tail).substring(0, 10);
    }

    private static int rental(Object[] c, String wire) {
        int base = (Integer) c[2];
        return "TollFree".equals(wire) ? base * 2 : "Mobile".equals(wire) ? base + 100 : base;
    }

    private static String wireType(String dbType) {
        return switch (dbType) {
            case "MOBILE" -> "Mobile";
            case "TOLL_FREE" -> "TollFree";
            case "NATIONAL" -> "National";
            default -> "Local";
        };
    }

    /** One cent per 160-character segment. */
    private static int segments(String text) {
        return (text.length() + 159) / 160;
    }

    private static JSONObject addMessage(State s, JSONObject owned, String peer, String text, String direction)
            throws JSONException {
        JSONObject t = null;
        for (JSONObject x : s.threads.values()) {
            if (x.getString("ownedPhoneNumberId").equals(owned.getString("id")) && x.getString("peerE164").equals(peer)) t = x;
        }
        String now = Instant.now().toString();
        if (t == null) {
            t = new JSONObject().put("id", UUID.randomUUID().toString()).put("peerE164", peer)
                    .put("ownedPhoneNumberId", owned.getString("id")).put("label", JSONObject.NULL).put("unreadCount", 0);
            s.threads.put(t.getString("id"), t);
            s.messages.put(t.getString("id"), new ArrayList<>());
        }
        boolean out = "OUTBOUND".equals(direction);
        JSONObject m = new JSONObject().put("id", UUID.randomUUID().toString()).put("direction", direction)
                .put("fromE164", out ? owned.getString("e164") : peer).put("toE164", out ? peer : owned.getString("e164"))
                .put("body", text).put("status", out ? "SENT" : "RECEIVED").put("sentAt", now).put("deliveredAt", JSONObject.NULL);
        s.messages.get(t.getString("id")).add(m);
        t.put("preview", text).put("lastMessageAt", now).put("unreadCount", t.getInt("unreadCount") + (out ? 0 : 1));
        return m;
    }

    /** A mono 8 kHz 8-bit WAV of silence as long as the message. */
    private static byte[] wav(int seconds) {
        int n = seconds * 8000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) 128);
        return b.array();
    }
}
