/*
 * Gives the wallet code blocking HTTP access to the backend: three GET lookups parsed into
 * Balances, UtxoSet and EvmParams, and two POSTs that relay signed transactions and return the
 * txid. The GET lookups go through getJson and the broadcasts through postJson; both resolve the
 * base URL, then execute adds the bearer token, runs the request and turns the reply into a
 * JSONObject. Base URL and token are read from PolicyManager on each call. Checked IOExceptions
 * are rethrown through sneakyThrow, so the public methods declare no exceptions but callers can
 * still receive IOException.
 */
package global.omemo.app.miniapps.wallet;

import android.content.Context;
import android.net.Uri;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device client for the backend wallet routes:
 *
 *   GET  /api/v1/wallet/balances      — on-chain balance lookups
 *   GET  /api/v1/wallet/btc/utxos     — spendable outputs + fee rate
 *   GET  /api/v1/wallet/evm/params    — account nonce + gas price for the active chain
 *   POST /api/v1/wallet/btc/broadcast — relay a locally-signed BTC tx
 *   POST /api/v1/wallet/evm/broadcast — relay a locally-signed EVM tx
 *
 * All calls carry the device bearer token from PolicyManager. Callers pass
 * addresses and signed transactions in and get balances/txids back. Failures
 * surface as IOException.
 */
final class WalletClient {

    private WalletClient() { }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Connect, read and whole-call limits of 8, 20 and 30 seconds mean a stalled backend fails
     * with an IOException within 30 seconds at most.
     */
    private static final OkHttpClient CLIENT =
            new OkHttpClient.Builder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .callTimeout(30, TimeUnit.SECONDS)
                    .build();

    /**
     * Returns the token or throws IOException("not_activated"); the throw keyword before
     * sneakyThrow only satisfies the compiler, since sneakyThrow never returns.
     */
    private static String token(Context context) {
        String t = new PolicyManager(context).getDeviceToken();
        if (t != null && !t.isEmpty()) return t;
        throw sneakyThrow(new IOException("not_activated"));
    }

    /**
     * Checked before the token because getJson and postJson build the URL first; both report
     * "not_activated", so the message does not say which one is missing.
     */
    private static String baseUrl(Context context) {
        String url = new PolicyManager(context).getBaseUrl();
        if (url != null && !url.isEmpty()) return url;
        throw sneakyThrow(new IOException("not_activated"));
    }

    /** Backend-normalised view of GET /wallet/balances. */
    public static final class Balances {
        /**
         * eth is read from the reply's "evm" object.
         */
        final BigDecimal btc;   // null if absent or unparseable
        final BigDecimal eth;   // null if absent or unparseable
        final List<Token> tokens;

        /**
         * The "btc" and "evm" objects and the "tokens" array are all optional; a tokens entry that
         * is not an object throws JSONException, which getBalances reports as
         * malformed_balances_response.
         */
        public Balances(JSONObject o) throws JSONException {
            btc = amountOrNull(o.optJSONObject("btc"));
            eth = amountOrNull(o.optJSONObject("evm"));
            tokens = new ArrayList<>();
            JSONArray arr = o.optJSONArray("tokens");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) tokens.add(new Token(arr.getJSONObject(i)));
            }
        }

        /**
         * A missing object gives null, an object without "amount" gives 0, and text such as "abc"
         * gives null; {"amount":"0.5"} gives 0.5.
         */
        private static BigDecimal amountOrNull(JSONObject o) {
            if (o == null) return null;
            try {
                return new BigDecimal(o.optString("amount", "0"));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    public static final class Token {
        final String symbol;
        final String contract;      // "" if absent
        final BigDecimal amount;
        final String coingeckoId;   // "" if unknown

        public Token(JSONObject o) {
            symbol = o.optString("symbol", "");
            contract = o.optString("contract", "");
            amount = new BigDecimal(o.optString("amount", "0"));
            coingeckoId = o.optString("coingeckoId", "");
        }
    }

    /** Backend-normalised view of GET /wallet/btc/utxos. */
    public static final class UtxoSet {
        final List<Utxo> utxos = new ArrayList<>();
        final double feeRate;   // 1.0 if absent

        public UtxoSet(JSONObject o) throws JSONException {
            JSONArray arr = o.optJSONArray("utxos");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) utxos.add(new Utxo(arr.getJSONObject(i)));
            }
            feeRate = o.optDouble("feeRate", 1.0);
        }
    }

    public static final class Utxo {
        final String txid;
        final int vout;
        final long valueSat;
        final boolean confirmed;

        /**
         * txid, vout and value are required and throw JSONException if missing; only confirmed
         * defaults to false.
         */
        public Utxo(JSONObject o) throws JSONException {
            txid = o.getString("txid");
            vout = o.getInt("vout");
            valueSat = o.getLong("value");
            confirmed = o.optBoolean("confirmed", false);
        }

        /**
         * Builds a Utxo directly from values, without a JSON reply.
         */
        public Utxo(String txid, int vout, long valueSat, boolean confirmed) {
            this.txid = txid;
            this.vout = vout;
            this.valueSat = valueSat;
            this.confirmed = confirmed;
        }
    }

    public static final class EvmParams {
        final long nonce;
        final BigDecimal gasPriceWei;
        final long chainId;

        /**
         * All three keys are required; gasPriceWei is parsed into BigDecimal so wei amounts beyond
         * the long range still fit.
         */
        public EvmParams(JSONObject o) throws JSONException {
            nonce = o.getLong("nonce");
            gasPriceWei = new BigDecimal(o.getString("gasPriceWei"));
            chainId = o.getLong("chainId");
        }
    }

    /**
     * Addresses are percent-encoded with Uri.encode so characters such as '&' cannot split the
     * query; the result looks like "/api/v1/wallet/balances?network=testnet&btc=...&evm=...".
     */
    public static Balances getBalances(Context context, String btcAddress,
                                       String evmAddress, String network) {
        String url = "/api/v1/wallet/balances?network=" + network
                + "&btc=" + Uri.encode(btcAddress)
                + "&evm=" + Uri.encode(evmAddress);
        try {
            return new Balances(getJson(context, url));
        } catch (JSONException e) {
            throw sneakyThrow(new IOException("malformed_balances_response", e));
        }
    }

    /**
     * Same flow as getBalances; a reply that fails to parse is reported as
     * malformed_utxos_response.
     */
    public static UtxoSet getBtcUtxos(Context context, String address, String network) {
        String url = "/api/v1/wallet/btc/utxos?network=" + network
                + "&address=" + Uri.encode(address);
        try {
            return new UtxoSet(getJson(context, url));
        } catch (JSONException e) {
            throw sneakyThrow(new IOException("malformed_utxos_response", e));
        }
    }

    /**
     * Same flow; a missing nonce, gasPriceWei or chainId is reported as malformed_params_response.
     */
    public static EvmParams getEvmParams(Context context, String evmAddress, String network) {
        String url = "/api/v1/wallet/evm/params?network=" + network
                + "&address=" + Uri.encode(evmAddress);
        try {
            return new EvmParams(getJson(context, url));
        } catch (JSONException e) {
            throw sneakyThrow(new IOException("malformed_params_response", e));
        }
    }

    /** Relays a locally-signed EVM tx. Returns the txid. */
    public static String broadcastEvm(Context context, String rawTxHex, String network) {
        JSONObject body = new JSONObject();
        try {
            // The EVM route takes the signed transaction under "raw", while broadcastBtc sends it
            // under "hex".
            body.put("raw", rawTxHex);
            body.put("network", network);
        } catch (JSONException e) {
            throw sneakyThrow(new IOException("encode_failed", e));
        }
        JSONObject result = postJson(context, "/api/v1/wallet/evm/broadcast", body);
        String txid = result.optString("txid", "");
        // Because execute maps an empty 2xx body to an empty object, an empty reply also ends here
        // as malformed_broadcast_response.
        if (txid.isEmpty()) {
            throw sneakyThrow(new IOException("malformed_broadcast_response"));
        }
        return txid;
    }

    /** Relays a locally-signed BTC tx (raw hex). Returns the txid. */
    public static String broadcastBtc(Context context, String rawTxHex, String network) {
        JSONObject body = new JSONObject();
        try {
            body.put("hex", rawTxHex);
            body.put("network", network);
        } catch (JSONException e) {
            throw sneakyThrow(new IOException("encode_failed", e));
        }
        JSONObject result = postJson(context, "/api/v1/wallet/btc/broadcast", body);
        String txid = result.optString("txid", "");
        if (txid.isEmpty()) {
            throw sneakyThrow(new IOException("malformed_broadcast_response"));
        }
        return txid;
    }

    /**
     * The path is appended to the base URL as-is, so callers pass it with a leading "/".
     */
    private static JSONObject getJson(Context context, String path) {
        Request.Builder builder = new Request.Builder()
                .url(baseUrl(context) + path)
                .get();
        return execute(context, builder);
    }

    private static JSONObject postJson(Context context, String path, JSONObject body) {
        Request.Builder builder = new Request.Builder()
                .url(baseUrl(context) + path)
                .post(RequestBody.create(body.toString(), JSON));
        return execute(context, builder);
    }

    /**
     * The body is read before the status check so error replies can be quoted: a 400 with
     * {"error":"bad_tx","message":"fee too low"} becomes "http_400: bad_tx (fee too low)". An
     * empty 2xx body yields an empty JSONObject and non-JSON text yields non_json_response.
     */
    private static JSONObject execute(Context context, Request.Builder builder) {
        Request request = builder.header("Authorization", "Bearer " + token(context)).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            String responseBody = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new IOException("http_" + response.code()
                        + (responseBody.isEmpty() ? "" : ": " + tryError(responseBody)));
            }
            if (responseBody.isEmpty()) return new JSONObject();
            try {
                return new JSONObject(responseBody);
            } catch (JSONException e) {
                throw new IOException("non_json_response", e);
            }
        } catch (IOException e) {
            // Network failures from execute() and the IOExceptions thrown above all leave through
            // this one rethrow, unchanged.
            throw sneakyThrow(e);
        }
    }

    /** Formats a JSON error body as "error (message)"; other bodies are returned unchanged. */
    private static String tryError(String body) {
        try {
            JSONObject o = new JSONObject(body);
            String msg = o.optString("message", "");
            // When the JSON has no "error" key the whole body stands in, so {"message":"x"}
            // becomes {"message":"x"} (x).
            String err = o.optString("error", body);
            return msg.isEmpty() ? err : err + " (" + msg + ")";
        } catch (JSONException e) {
            return body;
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged while
        // the compiler infers T as RuntimeException at call sites and requires no throws clause.
        throw (T) thrown;
    }
}
