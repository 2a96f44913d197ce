/*
 * Wraps the Books server endpoints as blocking static calls: each builds a JSON or byte body,
 * sends it through one shared OkHttp client and turns the JSON reply into immutable value objects.
 * Most calls go through baseUrl, then getJson, postJson or delete, then execute, which adds the
 * bearer token, checks the status and parses the body. downloadSecureBackup builds its own request
 * so it can turn 404 into null. The base URL and token are read from PolicyManager on every call.
 * Errors are rethrown unchecked through sneakyThrow, so callers must catch Exception or Throwable
 * to see them.
 */
package global.omemo.app.miniapps.books;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.common.base.Strings;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronous REST client for the Books mini-app's
 * {@code /api/v1/books/} endpoints. OkHttp calls block the calling
 * thread. The baseUrl and deviceToken come from {@link PolicyManager}.
 *
 * <p>{@code occurredAt} is optional: a caller may pass it as an ISO
 * string, otherwise it is left out of the request.
 */
public final class BooksClient {

    /**
     * Content type for every postJson body; uploadSecureBackup uses application/octet-stream
     * instead.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * One client is shared by all calls, so connections are pooled. callTimeout caps the whole
     * exchange, body read included, at 30 seconds even when connect and read each stay under their
     * own limits.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Only static methods; the class is never instantiated.
     */
    private BooksClient() {}

    /**
     * One row of the book list; createBook also parses its reply into this type.
     */
    public static final class BookSummary {
        public final String id;
        public final String name;
        public final String currency;
        public final String description;
        public final String role;
        public final String mode;
        public final String ownerJid;

        /**
         * getString throws JSONException when id, name or role is missing, and callers turn that
         * into an IOException. isNull is true both for an absent key and for an explicit JSON
         * null, so the nullable fields become Java null in either case.
         */
        public BookSummary(JSONObject o) throws JSONException {
            id = o.getString("id");
            name = o.getString("name");
            currency = o.optString("currency", "USD");
            description = o.isNull("description") ? null : o.optString("description", null);
            role = o.getString("role");
            mode = o.isNull("mode") ? null : o.optString("mode", null);
            ownerJid = o.isNull("ownerJid") ? null : o.optString("ownerJid", null);
        }
    }

    /**
     * Full view of one book with its accounts, entries, shares and inventory, as returned by
     * getBook.
     */
    public static final class BookDetail {
        public final String id;
        public final String name;
        public final String currency;
        public final String description;
        public final String role;
        public final String ownerJid;
        public final List<Account> accounts;
        public final List<Entry> entries;
        public final List<Share> shares;
        public final List<InventoryItem> inventory;
        public final java.math.BigDecimal inventoryTotalCost;
        public final List<InventoryAdjustment> inventoryPendingAdjustments;

        public BookDetail(JSONObject o) throws JSONException {
            // Keeps the whole reply so callers can read keys the typed fields do not map.
            this.raw = o;
            id = o.getString("id");
            name = o.getString("name");
            currency = o.optString("currency", "USD");
            description = o.isNull("description") ? null : o.optString("description", null);
            role = o.getString("role");
            // Unlike BookSummary, a missing or null ownerJid becomes "" rather than null.
            ownerJid = o.isNull("ownerJid") ? "" : o.optString("ownerJid", "");
            // parseList turns a missing array into an empty list, so these four lists are never
            // null.
            accounts = parseList(o.optJSONArray("accounts"), Account::new);
            entries = parseList(o.optJSONArray("entries"), Entry::new);
            shares = parseList(o.optJSONArray("shares"), Share::new);
            inventory = parseList(o.optJSONArray("inventory"), InventoryItem::new);
            // Null when absent. A value that is not a number makes BigDecimal throw
            // NumberFormatException, which is not a JSONException, so getBook's catch does not
            // wrap it.
            inventoryTotalCost = o.isNull("inventoryTotalCost") ? null
                    : new java.math.BigDecimal(o.optString("inventoryTotalCost", "0"));
            inventoryPendingAdjustments = parseList(o.optJSONArray("inventoryPendingAdjustments"),
                    InventoryAdjustment::new);
        }
        public final JSONObject raw;
    }

    public static final class Account {
        public final String id;
        public final String name;
        public final String kind;
        public final java.math.BigDecimal balance;

        public Account(JSONObject o) throws JSONException {
            id = o.getString("id");
            name = o.getString("name");
            // A missing kind defaults to "ASSET"; balance is null when absent or JSON null.
            kind = o.optString("kind", "ASSET");
            balance = o.isNull("balance") ? null
                    : new java.math.BigDecimal(o.optString("balance", "0"));
        }
    }

    public static final class Entry {
        public final String id;
        public final String accountId;
        public final String submitterId;
        public final String submitterJid;
        public final java.math.BigDecimal amount;
        public final String kind;
        public final String description;
        public final String occurredAtIso;
        public final String status;
        public final String reviewedAtIso;
        public final String reviewNote;

        public Entry(JSONObject o) throws JSONException {
            id = o.getString("id");
            accountId = o.getString("accountId");
            submitterId = o.getString("submitterId");
            submitterJid = o.optString("submitterJid", "");
            // optString renders a JSON number as text, so 12.5 becomes new BigDecimal("12.5"); a
            // missing amount gives zero.
            amount = new java.math.BigDecimal(o.optString("amount", "0"));
            kind = o.getString("kind");
            description = o.isNull("description") ? null : o.optString("description", null);
            // A missing occurredAt gives "", while a missing reviewedAt below gives null.
            occurredAtIso = o.optString("occurredAt", "");
            // An entry with no status reads as "PENDING".
            status = o.optString("status", "PENDING");
            reviewedAtIso = o.isNull("reviewedAt") ? null : o.optString("reviewedAt", null);
            reviewNote = o.isNull("reviewNote") ? null : o.optString("reviewNote", null);
        }
    }

    public static final class Share {
        public final String id;
        public final String granteeJid;
        public final String mode;
        public final boolean hideInventoryCost;
        public Share(JSONObject o) throws JSONException {
            id = o.getString("id");
            granteeJid = o.optString("granteeJid", "");
            // Defaults: mode "CONTINUING" and hideInventoryCost false when the keys are absent.
            mode = o.optString("mode", "CONTINUING");
            hideInventoryCost = o.optBoolean("hideInventoryCost", false);
        }
    }

    /** A stocked item on the book's inventory ledger. */
    public static final class InventoryItem {
        public final String id;
        public final String name;
        public final String sku;
        public final java.math.BigDecimal quantityOnHand;
        public final java.math.BigDecimal unitCost;
        public final boolean archived;
        public InventoryItem(JSONObject o) throws JSONException {
            id = o.getString("id");
            name = o.getString("name");
            // sku and unitCost are null when absent or JSON null; quantityOnHand falls back to
            // zero instead.
            sku = o.isNull("sku") ? null : o.optString("sku", null);
            quantityOnHand = new java.math.BigDecimal(o.optString("quantityOnHand", "0"));
            unitCost = o.isNull("unitCost") ? null
                    : new java.math.BigDecimal(o.optString("unitCost", "0"));
            archived = o.optBoolean("archived", false);
        }
    }

    /** A pending/recorded change to an item's on-hand quantity. */
    public static final class InventoryAdjustment {
        public final String id;
        public final String itemId;
        public final String submitterId;
        public final java.math.BigDecimal deltaQty;
        public final String reason;
        public final String description;
        public final String status;
        public final String createdAtIso;
        public InventoryAdjustment(JSONObject o) throws JSONException {
            id = o.getString("id");
            itemId = o.getString("itemId");
            submitterId = o.getString("submitterId");
            // A missing deltaQty reads as zero, reason as "MANUAL", status as "PENDING" and
            // createdAt as "".
            deltaQty = new java.math.BigDecimal(o.optString("deltaQty", "0"));
            reason = o.optString("reason", "MANUAL");
            description = o.isNull("description") ? null : o.optString("description", null);
            status = o.optString("status", "PENDING");
            createdAtIso = o.optString("createdAt", "");
        }
    }

    /**
     * Reads the URL on every call, so a change in PolicyManager takes effect on the next request.
     * Empty or null means the device is not activated.
     */
    private static String baseUrl(Context ctx) {
        String base = new PolicyManager(ctx).getBaseUrl();
        if (Strings.isNullOrEmpty(base)) {
            // sneakyThrow throws itself; the outer throw only lets the compiler see that this
            // branch never falls through.
            throw sneakyThrow(new IOException("not_activated"));
        }
        return base;
    }

    // ── Endpoints ───────────────────────────────────────────────────

    public static List<BookSummary> listBooks(Context ctx) {
        // A reply without a "books" array gives an empty list, not an error.
        JSONObject r = getJson(ctx, "/api/v1/books");
        try {
            return parseList(r.optJSONArray("books"), BookSummary::new);
        } catch (JSONException e) {
            throw sneakyThrow(new IOException("malformed_books_response", e));
        }
    }

    public static BookSummary createBook(Context ctx, String name, String currency,
                                         @Nullable String description) {
        JSONObject body = new JSONObject();
        try {
            body.put("name", name);
            body.put("currency", currency);
            // Only null is left out here; an empty description is still sent, unlike submitEntry.
            if (description != null) body.put("description", description);
        } catch (JSONException e) {
            throw sneakyThrow(new IOException("encode_failed", e));
        }
        JSONObject r = postJson(ctx, "/api/v1/books", body);
        try {
            return new BookSummary(r);
        } catch (JSONException e) {
            throw sneakyThrow(new IOException("malformed_create_response", e));
        }
    }

    public static BookDetail getBook(Context ctx, String bookId) {
        // bookId is appended to the path as given.
        JSONObject r = getJson(ctx, "/api/v1/books/" + bookId);
        try {
            return new BookDetail(r);
        } catch (JSONException e) {
            throw sneakyThrow(new IOException("malformed_book_response", e));
        }
    }

    public static Account createAccount(Context ctx, String bookId, String name, String kind) {
        JSONObject body = new JSONObject();
        try {
            body.put("name", name);
            body.put("kind", kind);
        } catch (JSONException e) {
            throw sneakyThrow(new IOException("encode_failed", e));
        }
        JSONObject r = postJson(ctx, "/api/v1/books/" + bookId + "/accounts", body);
        try { return new Account(r); } catch (JSONException e) {
            throw sneakyThrow(new IOException("malformed_account_response", e));
        }
    }

    public static Entry submitEntry(Context ctx, String bookId, String accountId, String kind,
                                    java.math.BigDecimal amount, @Nullable String description,
                                    @Nullable String occurredAtIso) {
        JSONObject body = new JSONObject();
        try {
            body.put("accountId", accountId);
            body.put("kind", kind);
            // The amount goes out as a JSON number through doubleValue; for example new
            // BigDecimal("19.99") is written as 19.99. amount must be non-null.
            body.put("amount", amount.doubleValue());
            // Null and empty descriptions are both left out of the body.
            if (description != null && !description.isEmpty()) body.put("description", description);
            if (occurredAtIso != null) body.put("occurredAt", occurredAtIso);
        } catch (JSONException e) {
            throw sneakyThrow(new IOException("encode_failed", e));
        }
        JSONObject r = postJson(ctx, "/api/v1/books/" + bookId + "/entries", body);
        try { return new Entry(r); } catch (JSONException e) {
            throw sneakyThrow(new IOException("malformed_entry_response", e));
        }
    }

    public static Entry reviewEntry(Context ctx, String bookId, String entryId,
                                    boolean approve, @Nullable String note) {
        JSONObject body = new JSONObject();
        try {
            // true sends "ACCEPT" and false sends "REJECT" to the entry's own path.
            body.put("action", approve ? "ACCEPT" : "REJECT");
            if (note != null && !note.isEmpty()) body.put("note", note);
        } catch (JSONException e) {
            throw sneakyThrow(new IOException("encode_failed", e));
        }
        JSONObject r = postJson(ctx, "/api/v1/books/" + bookId + "/entries/" + entryId, body);
        try { return new Entry(r); } catch (JSONException e) {
            throw sneakyThrow(new IOException("malformed_review_response", e));
        }
    }

    // ── Inventory ───────────────────────────────────────────────────

    /** Create an inventory item. */
    public static InventoryItem createInventoryItem(Context ctx, String bookId, String name,
                                                    @Nullable String sku,
                                                    java.math.BigDecimal unitCost,
                                                    java.math.BigDecimal initialQty) {
        JSONObject body = new JSONObject();
        try {
            body.put("name", name);
            if (sku != null && !sku.isEmpty()) body.put("sku", sku);
            // unitCost and initialQty must be non-null, because doubleValue is called on them
            // before any request is made.
            body.put("unitCost", unitCost.doubleValue());
            body.put("quantityOnHand", initialQty.doubleValue());
        } catch (JSONException e) {
            throw sneakyThrow(new IOException("encode_failed", e));
        }
        JSONObject r = postJson(ctx, "/api/v1/books/" + bookId + "/inventory", body);
        try { return new InventoryItem(r); } catch (JSONException e) {
            throw sneakyThrow(new IOException("malformed_item_response", e));
        }
    }

    /** Submit a stock movement for one item. */
    public static InventoryAdjustment submitAdjustment(Context ctx, String bookId, String itemId,
                                                       java.math.BigDecimal deltaQty, String reason,
                                                       @Nullable String description) {
        JSONObject body = new JSONObject();
        try {
            // deltaQty must be non-null; it is sent as a JSON number.
            body.put("deltaQty", deltaQty.doubleValue());
            body.put("reason", reason);
            if (description != null && !description.isEmpty()) body.put("description", description);
        } catch (JSONException e) {
            throw sneakyThrow(new IOException("encode_failed", e));
        }
        JSONObject r = postJson(ctx,
                "/api/v1/books/" + bookId + "/inventory/" + itemId + "/adjustments", body);
        try { return new InventoryAdjustment(r); } catch (JSONException e) {
            throw sneakyThrow(new IOException("malformed_adjustment_response", e));
        }
    }

    /** Approve/reject an adjustment. */
    public static InventoryAdjustment reviewAdjustment(Context ctx, String bookId, String itemId,
                                                       String adjustId, boolean approve,
                                                       @Nullable String note) {
        JSONObject body = new JSONObject();
        try {
            body.put("action", approve ? "ACCEPT" : "REJECT");
            if (note != null && !note.isEmpty()) body.put("note", note);
        } catch (JSONException e) {
            throw sneakyThrow(new IOException("encode_failed", e));
        }
        // The review goes to the adjustment's own path under its item.
        JSONObject r = postJson(ctx, "/api/v1/books/" + bookId + "/inventory/" + itemId
                + "/adjustments/" + adjustId, body);
        try { return new InventoryAdjustment(r); } catch (JSONException e) {
            throw sneakyThrow(new IOException("malformed_review_response", e));
        }
    }

    /** Every adjustment for one item. */
    public static List<InventoryAdjustment> listAdjustments(Context ctx, String bookId, String itemId) {
        // Parses like parseList: a missing "adjustments" key gives an empty list, and one bad
        // element fails the whole call.
        JSONObject r = getJson(ctx, "/api/v1/books/" + bookId + "/inventory/" + itemId + "/adjustments");
        List<InventoryAdjustment> out = new ArrayList<>();
        org.json.JSONArray a = r.optJSONArray("adjustments");
        if (a != null) {
            try {
                for (int i = 0; i < a.length(); i++) out.add(new InventoryAdjustment(a.getJSONObject(i)));
            } catch (JSONException e) {
                throw sneakyThrow(new IOException("malformed_adjustments_response", e));
            }
        }
        return out;
    }

    public static Share grantShare(Context ctx, String bookId, String granteeJid, String mode,
                                   boolean hideInventoryCost) {
        JSONObject body = new JSONObject();
        try {
            body.put("granteeJid", granteeJid);
            body.put("mode", mode);
            // hideInventoryCost is always sent, false included.
            body.put("hideInventoryCost", hideInventoryCost);
        } catch (JSONException e) {
            throw sneakyThrow(new IOException("encode_failed", e));
        }
        JSONObject r = postJson(ctx, "/api/v1/books/" + bookId + "/shares", body);
        try { return new Share(r); } catch (JSONException e) {
            throw sneakyThrow(new IOException("malformed_share_response", e));
        }
    }

    public static void revokeShare(Context ctx, String bookId, String shareId) {
        // execute still parses any reply body; the result is dropped.
        delete(ctx, "/api/v1/books/" + bookId + "/shares/" + shareId);
    }

    // ── Secure backup ───────────────────────────────────────────────

    /** Upload the secure backup blob with a PUT request. */
    public static void uploadSecureBackup(Context ctx, byte[] payload) {
        // The bytes are sent as they are; execute adds the token and checks the status.
        RequestBody body = RequestBody.create(payload, MediaType.get("application/octet-stream"));
        Request.Builder req = new Request.Builder()
                .url(baseUrl(ctx) + "/api/v1/books/secure-backup")
                .method("PUT", body);
        execute(ctx, req);
    }

    /**
     * Download the secure backup blob, or {@code null} when the server
     * answers 404.
     */
    @Nullable
    public static byte[] downloadSecureBackup(Context ctx) throws IOException {
        // A missing token still escapes unchecked through sneakyThrow, even though this method
        // declares IOException.
        String token = token(ctx);
        Request req = new Request.Builder()
                .url(baseUrl(ctx) + "/api/v1/books/secure-backup")
                .header("Authorization", "Bearer " + token)
                .get()
                .build();
        // try-with-resources closes the response on every path, returns and throws included.
        try (Response resp = CLIENT.newCall(req).execute()) {
            // Checked before isSuccessful, because 404 is not a success code and would otherwise
            // become http_404.
            if (resp.code() == 404) return null;
            if (!resp.isSuccessful()) throw new IOException("http_" + resp.code());
            ResponseBody rb = resp.body();
            // A success with no body gives an empty array, which callers can tell apart from null
            // (no backup).
            return rb == null ? new byte[0] : rb.bytes();
        }
    }

    // ── Plumbing ────────────────────────────────────────────────────

    private static JSONObject getJson(Context ctx, String path) {
        Request.Builder req = new Request.Builder().url(baseUrl(ctx) + path).get();
        return execute(ctx, req);
    }

    private static JSONObject postJson(Context ctx, String path, JSONObject body) {
        // body.toString() gives compact JSON text, sent as UTF-8 under the JSON media type.
        RequestBody rb = RequestBody.create(body.toString(), JSON);
        Request.Builder req = new Request.Builder().url(baseUrl(ctx) + path).method("POST", rb);
        return execute(ctx, req);
    }

    private static void delete(Context ctx, String path) {
        Request.Builder req = new Request.Builder().url(baseUrl(ctx) + path).delete();
        execute(ctx, req);
    }

    private static JSONObject execute(Context ctx, Request.Builder builder) {
        try {
            // Setting the header here gives every request through execute the token; token()
            // throws not_activated before any network I/O.
            builder.header("Authorization", "Bearer " + token(ctx));
            try (Response resp = CLIENT.newCall(builder.build()).execute()) {
                ResponseBody body = resp.body();
                // The body is read in full before the status check so error text can go into the
                // message; string() can only read it once.
                String text = body == null ? "" : body.string();
                if (!resp.isSuccessful()) {
                    // For example, a 403 with {"error":"forbidden"} gives "http_403: forbidden",
                    // and a 403 with an empty body gives just "http_403".
                    throw new IOException("http_" + resp.code()
                            + (text.isEmpty() ? "" : ": " + tryError(text)));
                }
                // An empty success body gives an empty object; callers that need keys then fail
                // with their malformed_* IOException.
                if (text.isEmpty()) return new JSONObject();
                try {
                    return new JSONObject(text);
                } catch (JSONException e) {
                    throw new IOException("non_json_response", e);
                }
            }
        } catch (Throwable t) {
            // Every failure, network IOException and not_activated included, is rethrown unchanged
            // rather than wrapped, so callers see the original type and message.
            throw sneakyThrow(t);
        }
    }

    private static String token(Context ctx) {
        String token = new PolicyManager(ctx).getDeviceToken();
        if (Strings.isNullOrEmpty(token)) {
            throw sneakyThrow(new IOException("not_activated"));
        }
        return token;
    }

    /**
     * {"error":"quota"} gives "quota"; JSON without an error key, or text that is not JSON, gives
     * the raw body.
     */
    private static String tryError(String body) {
        try {
            JSONObject j = new JSONObject(body);
            return j.optString("error", body);
        } catch (JSONException e) {
            return body;
        }
    }

    /**
     * A null array gives an empty mutable list. An element that is not an object makes
     * getJSONObject throw JSONException, and the whole list fails.
     */
    private static <T> List<T> parseList(@Nullable org.json.JSONArray a, Factory<T> factory)
            throws JSONException {
        List<T> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(factory.from(a.getJSONObject(i)));
        return out;
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime. T is inferred as
        // RuntimeException at call sites, which lets checked exceptions pass without a throws
        // clause. The return type exists only so callers can write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Matches the value-class constructors, such as Account::new, which take a JSONObject and may
     * throw JSONException.
     */
    public interface Factory<T> { T from(JSONObject o) throws JSONException; }
}
