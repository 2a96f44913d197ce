package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN portal endpoints of the Books mini-app: shared ledgers kept in memory. The device token
 * that creates a book owns it; a share names a chat address, and a device whose token is bound to
 * that address ({@link #bindJid}) reads the book as a grantee. The owner's entries and stock changes
 * count at once; a grantee's wait as PENDING until the owner accepts or rejects them. Balances,
 * quantities and stock cost are computed from the accepted rows. The secure backup is one opaque
 * blob per device token.
 */
public final class BooksEndpoints {

    private BooksEndpoints() {}

    public static final class Book {
        final String id = newId("bk_");
        final String ownerToken;
        final String name;
        final String currency;
        final String description;
        final List<JSONObject> accounts = new CopyOnWriteArrayList<>();
        final List<JSONObject> entries = new CopyOnWriteArrayList<>();
        final List<JSONObject> shares = new CopyOnWriteArrayList<>();
        final List<JSONObject> items = new CopyOnWriteArrayList<>();
        final List<JSONObject> adjustments = new CopyOnWriteArrayList<>();

        Book(String ownerToken, String name, String currency, String description) {
            this.ownerToken = ownerToken;
            this.name = name;
            this.currency = currency;
            this.description = description;
        }
    }

    public static final class State {
        final Map<String, Book> books = new ConcurrentHashMap<>();
        final Map<String, String> jids = new ConcurrentHashMap<>();
        final Map<String, byte[]> backups = new ConcurrentHashMap<>();
    }

    public static State state(PortalStub portal) {
        return portal.state("books", State::new);
    }

    /** Tells the portal which chat address a device token belongs to. */
    public static void bindJid(PortalStub portal, String token, String jid) {
        state(portal).jids.put(token, jid);
    }

    private static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    private static String userId(String token) {
        return "u_" + Integer.toHexString(token.hashCode());
    }

    /** The caller's share of the book, or null. */
    private static JSONObject shareOf(State s, Book b, String token) {
        final String jid = s.jids.get(token);
        if (jid == null) return null;
        for (JSONObject sh : b.shares) if (jid.equalsIgnoreCase(sh.optString("granteeJid"))) return sh;
        return null;
    }

    private static String role(State s, Book b, String token) {
        if (b.ownerToken.equals(token)) return "OWNER";
        return shareOf(s, b, token) != null ? "GRANTEE" : null;
    }

    private static BigDecimal dec(JSONObject o, String key) {
        return new BigDecimal(o.optString(key, "0"));
    }

    private static JSONObject find(List<JSONObject> rows, String id) {
        for (JSONObject r : rows) if (id.equals(r.optString("id"))) return r;
        return null;
    }

    private static JSONObject summary(State s, Book b, String token) throws Exception {
        final JSONObject o = new JSONObject().put("id", b.id).put("name", b.name).put("currency", b.currency)
                .put("role", role(s, b, token));
        if (b.description != null) o.put("description", b.description);
        final JSONObject share = shareOf(s, b, token);
        if (!b.ownerToken.equals(token) && share != null) o.put("mode", share.get("mode"));
        final String ownerJid = s.jids.get(b.ownerToken);
        if (ownerJid != null) o.put("ownerJid", ownerJid);
        return o;
    }

    private static JSONObject detail(State s, Book b, String token) throws Exception {
        final JSONObject o = summary(s, b, token);
        final boolean owner = b.ownerToken.equals(token);
        final JSONObject share = shareOf(s, b, token);
        final boolean hideCost = !owner && share != null && share.optBoolean("hideInventoryCost");
        final JSONArray accounts = new JSONArray();
        for (JSONObject a : b.accounts) {
            BigDecimal balance = BigDecimal.ZERO;
            for (JSONObject e : b.entries) {
                if (!a.getString("id").equals(e.getString("accountId")) || !"ACCEPTED".equals(e.getString("status"))) continue;
                balance = "EXPENSE".equals(e.getString("kind")) ? balance.subtract(dec(e, "amount")) : balance.add(dec(e, "amount"));
            }
            accounts.put(new JSONObject(a.toString()).put("balance", balance.toPlainString()));
        }
        final JSONArray items = new JSONArray();
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject it : b.items) {
            final JSONObject copy = new JSONObject(it.toString());
            total = total.add(dec(it, "quantityOnHand").multiply(dec(it, "unitCost")));
            if (hideCost) copy.remove("unitCost");
            items.put(copy);
        }
        final JSONArray pending = new JSONArray();
        for (JSONObject adj : b.adjustments) if ("PENDING".equals(adj.getString("status"))) pending.put(adj);
        o.put("accounts", accounts).put("entries", new JSONArray(b.entries)).put("inventory", items)
                .put("inventoryPendingAdjustments", pending)
                .put("shares", owner ? new JSONArray(b.shares) : new JSONArray());
        if (!hideCost) o.put("inventoryTotalCost", total.toPlainString());
        return o;
    }

    /** The book the path names, readable by the caller, else null. */
    private static Book book(State s, PortalStub.Request req) {
        final Book b = s.books.get(req.params.get("bookId"));
        return b == null || role(s, b, req.token) == null ? null : b;
    }

    private interface BookHandler {
        PortalStub.Response handle(PortalStub.Request req, State s, Book b) throws Exception;
    }

    private static void bookRoute(PortalStub portal, String method, String path, boolean ownerOnly, BookHandler h) {
        portal.route(method, path, req -> {
            final State s = state(portal);
            final Book b = book(s, req);
            if (b == null) return PortalStub.Response.error(404, "book_not_found");
            if (ownerOnly && !b.ownerToken.equals(req.token)) return PortalStub.Response.error(403, "owner_only");
            synchronized (b) {
                return h.handle(req, s, b);
            }
        });
    }

    /** Applies an accepted stock change; false when it would take the quantity below zero. */
    private static boolean apply(Book b, JSONObject adj) throws Exception {
        final JSONObject item = find(b.items, adj.getString("itemId"));
        final BigDecimal next = dec(item, "quantityOnHand").add(dec(adj, "deltaQty"));
        if (next.signum() < 0) return false;
        item.put("quantityOnHand", next.toPlainString());
        return true;
    }

    static void register(PortalStub portal) {
        // Registered before /api/v1/books/{bookId}, which the same path would match.
        portal.route("PUT", "/api/v1/books/secure-backup", req -> {
            if (req.raw.length == 0) return PortalStub.Response.error(400, "empty_backup");
            state(portal).backups.put(req.token, req.raw);
            return PortalStub.Response.ok(new JSONObject().put("size", req.raw.length));
        });
        portal.route("GET", "/api/v1/books/secure-backup", req -> {
            final byte[] blob = state(portal).backups.get(req.token);
            return blob == null ? PortalStub.Response.error(404, "no_backup") : PortalStub.Response.binary(200, blob);
        });
        portal.route("GET", "/api/v1/books", req -> {
            final State s = state(portal);
            final JSONArray books = new JSONArray();
            for (Book b : new ArrayList<>(s.books.values())) {
                if (role(s, b, req.token) != null) books.put(summary(s, b, req.token));
            }
            return PortalStub.Response.ok(new JSONObject().put("books", books));
        });
        portal.route("POST", "/api/v1/books", req -> {
            final JSONObject in = req.json();
            final String name = in.optString("name", "").trim();
            final String currency = in.optString("currency", "");
            if (name.isEmpty()) return PortalStub.Response.error(400, "name_required");
            if (!currency.matches("[A-Z]{3}")) return PortalStub.Response.error(400, "invalid_currency");
            final State s = state(portal);
            final Book b = new Book(req.token, name, currency, in.isNull("description") ? null : in.optString("description"));
            s.books.put(b.id, b);
            return PortalStub.Response.ok(summary(s, b, req.token));
        });
        bookRoute(portal, "GET", "/api/v1/books/{bookId}", false,
                (req, s, b) -> PortalStub.Response.ok(detail(s, b, req.token)));
        bookRoute(portal, "POST", "/api/v1/books/{bookId}/accounts", true, (req, s, b) -> {
            final JSONObject in = req.json();
            if (in.optString("name", "").trim().isEmpty()) return PortalStub.Response.error(400, "name_required");
            final JSONObject a = new JSONObject().put("id", newId("ac_")).put("name", in.getString("name").trim())
                    .put("kind", in.optString("kind", "ASSET"));
            b.accounts.add(a);
            return PortalStub.Response.ok(new JSONObject(a.toString()).put("balance", "0"));
        });
        bookRoute(portal, "POST", "/api/v1/books/{bookId}/entries", false, (req, s, b) -> {
            final JSONObject in = req.json();
            if (find(b.accounts, in.optString("accountId")) == null) return PortalStub.Response.error(400, "unknown_account");
            final String kind = in.optString("kind");
            if (!Set.of("EXPENSE", "PAYMENT_RECEIVED").contains(kind)) return PortalStub.Response.error(400, "invalid_kind");
            final BigDecimal amount = dec(in, "amount");
            if (amount.signum() <= 0) return PortalStub.Response.error(400, "amount_must_be_positive");
            final JSONObject e = new JSONObject().put("id", newId("en_")).put("accountId", in.getString("accountId"))
                    .put("submitterId", userId(req.token)).put("submitterJid", s.jids.getOrDefault(req.token, ""))
                    .put("amount", amount.toPlainString()).put("kind", kind)
                    .put("occurredAt", in.optString("occurredAt", Instant.now().toString()))
                    .put("status", b.ownerToken.equals(req.token) ? "ACCEPTED" : "PENDING");
            if (!in.isNull("description")) e.put("description", in.getString("description"));
            b.entries.add(e);
            return PortalStub.Response.ok(e);
        });
        bookRoute(portal, "POST", "/api/v1/books/{bookId}/entries/{entryId}", true, (req, s, b) -> {
            final JSONObject e = find(b.entries, req.params.get("entryId"));
            if (e == null) return PortalStub.Response.error(404, "entry_not_found");
            if (!"PENDING".equals(e.getString("status"))) return PortalStub.Response.error(409, "already_reviewed");
            final JSONObject in = req.json();
            e.put("status", "ACCEPT".equals(in.optString("action")) ? "ACCEPTED" : "REJECTED")
                    .put("reviewedAt", Instant.now().toString());
            if (!in.isNull("note")) e.put("reviewNote", in.getString("note"));
            return PortalStub.Response.ok(e);
        });
        bookRoute(portal, "POST", "/api/v1/books/{bookId}/inventory", true, (req, s, b) -> {
            final JSONObject in = req.json();
            if (in.optString("name", "").trim().isEmpty()) return PortalStub.Response.error(400, "name_required");
            if (dec(in, "quantityOnHand").signum() < 0 || dec(in, "unitCost").signum() < 0) {
                return PortalStub.Response.error(400, "negative_value");
            }
            final JSONObject it = new JSONObject().put("id", newId("it_")).put("name", in.getString("name").trim())
                    .put("quantityOnHand", dec(in, "quantityOnHand").toPlainString())
                    .put("unitCost", dec(in, "unitCost").toPlainString()).put("archived", false);
            if (!in.isNull("sku")) it.put("sku", in.getString("sku"));
            b.items.add(it);
            return PortalStub.Response.ok(it);
        });
        bookRoute(portal, "GET", "/api/v1/books/{bookId}/inventory/{itemId}/adjustments", false, (req, s, b) -> {
            if (find(b.items, req.params.get("itemId")) == null) return PortalStub.Response.error(404, "item_not_found");
            final JSONArray out = new JSONArray();
            for (int i = b.adjustments.size() - 1; i >= 0; i--) {
                if (req.params.get("itemId").equals(b.adjustments.get(i).getString("itemId"))) out.put(b.adjustments.get(i));
            }
            return PortalStub.Response.ok(new JSONObject().put("adjustments", out));
        });
        bookRoute(portal, "POST", "/api/v1/books/{bookId}/inventory/{itemId}/adjustments", false, (req, s, b) -> {
            if (find(b.items, req.params.get("itemId")) == null) return PortalStub.Response.error(404, "item_not_found");
            final JSONObject in = req.json();
            final BigDecimal delta = dec(in, "deltaQty");
            if (delta.signum() == 0) return PortalStub.Response.error(400, "delta_must_not_be_zero");
            final String reason = in.optString("reason", "MANUAL");
            if (!Set.of("PURCHASE", "SALE", "SHRINKAGE", "MANUAL").contains(reason)) {
                return PortalStub.Response.error(400, "invalid_reason");
            }
            final boolean owner = b.ownerToken.equals(req.token);
            final JSONObject adj = new JSONObject().put("id", newId("ad_")).put("itemId", req.params.get("itemId"))
                    .put("submitterId", userId(req.token)).put("deltaQty", delta.toPlainString()).put("reason", reason)
                    .put("status", owner ? "ACCEPTED" : "PENDING").put("createdAt", Instant.now().toString());
            if (!in.isNull("description")) adj.put("description", in.getString("description"));
            if (owner && !apply(b, adj)) return PortalStub.Response.error(409, "insufficient_stock");
            b.adjustments.add(adj);
            return PortalStub.Response.ok(adj);
        });
        bookRoute(portal, "POST", "/api/v1/books/{bookId}/inventory/{itemId}/adjustments/{adjId}", true, (req, s, b) -> {
            final JSONObject adj = find(b.adjustments, req.params.get("adjId"));
            if (adj == null || !req.params.get("itemId").equals(adj.getString("itemId"))) {
                return PortalStub.Response.error(404, "adjustment_not_found");
            }
            if (!"PENDING".equals(adj.getString("status"))) return PortalStub.Response.error(409, "already_reviewed");
            final boolean accept = "ACCEPT".equals(req.json().optString("action"));
            if (accept && !apply(b, adj)) return PortalStub.Response.error(409, "insufficient_stock");
            adj.put("status", accept ? "ACCEPTED" : "REJECTED");
            return PortalStub.Response.ok(adj);
        });
        bookRoute(portal, "POST", "/api/v1/books/{bookId}/shares", true, (req, s, b) -> {
            final JSONObject in = req.json();
            final String jid = in.optString("granteeJid", "").trim();
            if (!jid.contains("@")) return PortalStub.Response.error(400, "invalid_jid");
            final String mode = in.optString("mode", "CONTINUING");
            if (!Set.of("ONE_TIME", "CONTINUING").contains(mode)) return PortalStub.Response.error(400, "invalid_mode");
            final JSONObject sh = new JSONObject().put("id", newId("sh_")).put("granteeJid", jid).put("mode", mode)
                    .put("hideInventoryCost", in.optBoolean("hideInventoryCost"));
            b.shares.add(sh);
            return PortalStub.Response.ok(sh);
        });
        bookRoute(portal, "DELETE", "/api/v1/books/{bookId}/shares/{shareId}", true, (req, s, b) -> {
            final JSONObject sh = find(b.shares, req.params.get("shareId"));
            if (sh == null) return PortalStub.Response.error(404, "share_not_found");
            b.shares.remove(sh);
            return PortalStub.Response.noContent();
        });
    }
}
