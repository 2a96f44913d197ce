package co.silento.stubs;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.Utils;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.params.TestNet3Params;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.web3j.crypto.Hash;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the portal's wallet relay ({@code /api/v1/wallet/*}, WalletClient): one small ledger
 * per network in memory, standing in for the Bitcoin and EVM chains. Bitcoin keeps unspent outputs;
 * a broadcast transaction must spend existing outputs with valid signatures, and its outputs become
 * new unspent ones. The EVM side keeps balances, nonces and token balances; a broadcast must be
 * signed for the network's chain id with the sender's next nonce, and moves ether or, for a token's
 * {@code transfer(address,uint256)}, the token. Tests fund addresses through the static methods.
 */
public final class WalletEndpoints {

    private static final BigInteger GAS_PRICE_WEI = BigInteger.valueOf(20_000_000_000L);
    private static final double FEE_RATE = 2.0;

    private WalletEndpoints() {}

    private static final class Utxo {
        final String address;
        final long value;
        final boolean confirmed;

        Utxo(String address, long value, boolean confirmed) {
            this.address = address;
            this.value = value;
            this.confirmed = confirmed;
        }
    }

    /** One network's ledger. */
    private static final class Chain {
        final NetworkParameters btc;
        final long chainId;
        /** symbol, contract, decimals, price id. */
        final String[][] tokens;
        final Map<String, Utxo> utxos = new ConcurrentHashMap<>();
        final Map<String, BigInteger> wei = new ConcurrentHashMap<>();
        final Map<String, Long> nonces = new ConcurrentHashMap<>();
        final Map<String, BigInteger> tokenUnits = new ConcurrentHashMap<>();

        Chain(NetworkParameters btc, long chainId, String[][] tokens) {
            this.btc = btc;
            this.chainId = chainId;
            this.tokens = tokens;
        }
    }

    private static Map<String, Chain> chains(PortalStub p) {
        return p.state("wallet", () -> {
            final Map<String, Chain> chains = new ConcurrentHashMap<>();
            chains.put("mainnet", new Chain(MainNetParams.get(), 1L, new String[][] {
                    {"USDT", "0xdac17f958d2ee523a2206206994597c13d831ec7", "6", "tether"},
                    {"USDC", "0xa0b86991c6218b36c1d19d4a2e9eb0ce3606eb48", "6", "usd-coin"}}));
            chains.put("testnet", new Chain(TestNet3Params.get(), 11155111L, new String[][] {
                    {"USDC", "0x1c7d4b196cb0c7b01d743fbc6116a902379c7238", "6", "usd-coin"}}));
            return chains;
        });
    }

    /** A confirmed output of {@code sat} paying {@code address}. */
    public static void fundBtc(PortalStub p, String network, String address, long sat) {
        chains(p).get(network).utxos.put(PortalStub.randomHex(32) + ":0", new Utxo(address, sat, true));
    }

    public static void fundEth(PortalStub p, String network, String address, BigInteger wei) {
        chains(p).get(network).wei.merge(address.toLowerCase(Locale.ROOT), wei, BigInteger::add);
    }

    /** The coins {@code address} holds: BTC in sat, ether in wei. */
    public static BigInteger balance(PortalStub p, String network, String address) {
        final Chain c = chains(p).get(network);
        if (!address.startsWith("0x")) return BigInteger.valueOf(btcBalance(c, address));
        return c.wei.getOrDefault(address.toLowerCase(Locale.ROOT), BigInteger.ZERO);
    }

    private static long btcBalance(Chain c, String address) {
        long sum = 0;
        for (Utxo u : c.utxos.values()) if (u.address.equals(address)) sum += u.value;
        return sum;
    }

    private static Chain chain(PortalStub p, String network) {
        return network == null ? null : chains(p).get(network);
    }

    static void register(PortalStub p) {
        p.route("GET", "/api/v1/wallet/balances", req -> {
            final Chain c = chain(p, req.query.get("network"));
            if (c == null) return PortalStub.Response.error(400, "unknown_network");
            final String evm = req.query.getOrDefault("evm", "").toLowerCase(Locale.ROOT);
            final JSONArray tokens = new JSONArray();
            for (String[] t : c.tokens) {
                final BigInteger units = c.tokenUnits.getOrDefault(t[1] + "/" + evm, BigInteger.ZERO);
                tokens.put(new JSONObject().put("symbol", t[0]).put("contract", t[1])
                        .put("amount", new BigDecimal(units, Integer.parseInt(t[2])).stripTrailingZeros().toPlainString()).put("coingeckoId", t[3]));
            }
            return PortalStub.Response.ok(new JSONObject()
                    .put("btc", new JSONObject().put("amount", BigDecimal.valueOf(btcBalance(c, req.query.getOrDefault("btc", "")), 8).stripTrailingZeros().toPlainString()))
                    .put("evm", new JSONObject().put("amount", new BigDecimal(c.wei.getOrDefault(evm, BigInteger.ZERO), 18).stripTrailingZeros().toPlainString()))
                    .put("tokens", tokens));
        });
        p.route("GET", "/api/v1/wallet/btc/utxos", req -> {
            final Chain c = chain(p, req.query.get("network"));
            if (c == null) return PortalStub.Response.error(400, "unknown_network");
            final JSONArray out = new JSONArray();
            for (Map.Entry<String, Utxo> e : c.utxos.entrySet()) {
                if (!e.getValue().address.equals(req.query.get("address"))) continue;
                final String[] outpoint = e.getKey().split(":");
                out.put(new JSONObject().put("txid", outpoint[0]).put("vout", Integer.parseInt(outpoint[1]))
                        .put("value", e.getValue().value).put("confirmed", e.getValue().confirmed));
            }
            return PortalStub.Response.ok(new JSONObject().put("utxos", out).put("feeRate", FEE_RATE));
        });
        p.route("GET", "/api/v1/wallet/evm/params", req -> {
            final Chain c = chain(p, req.query.get("network"));
            if (c == null) return PortalStub.Response.error(400, "unknown_network");
            return PortalStub.Response.ok(new JSONObject()
                    .put("nonce", c.nonces.getOrDefault(req.query.getOrDefault("address", "").toLowerCase(Locale.ROOT), 0L))
                    .put("gasPriceWei", GAS_PRICE_WEI.toString()).put("chainId", c.chainId));
        });
        p.route("POST", "/api/v1/wallet/btc/broadcast", req -> {
            final JSONObject body = req.json();
            final Chain c = chain(p, body.optString("network", null));
            if (c == null) return PortalStub.Response.error(400, "unknown_network");
            final Transaction tx = new Transaction(c.btc, Utils.HEX.decode(body.getString("hex")));
            final List<String> spent = new ArrayList<>();
            long in = 0;
            synchronized (c) {
                for (int i = 0; i < tx.getInputs().size(); i++) {
                    final TransactionInput input = tx.getInput(i);
                    final String outpoint = input.getOutpoint().getHash() + ":" + input.getOutpoint().getIndex();
                    final Utxo u = c.utxos.get(outpoint);
                    if (u == null || spent.contains(outpoint)) return PortalStub.Response.error(400, "missing_inputs");
                    final Script locked = ScriptBuilder.createOutputScript(Address.fromString(c.btc, u.address));
                    try {
                        input.getScriptSig().correctlySpends(tx, i, input.getWitness(), Coin.valueOf(u.value), locked,
                                EnumSet.allOf(Script.VerifyFlag.class));
                    } catch (RuntimeException e) {
                        return PortalStub.Response.error(400, "bad_signature");
                    }
                    spent.add(outpoint);
                    in += u.value;
                }
                if (in < tx.getOutputSum().value) return PortalStub.Response.error(400, "outputs_exceed_inputs");
                for (String outpoint : spent) c.utxos.remove(outpoint);
                final String txid = tx.getTxId().toString();
                for (TransactionOutput out : tx.getOutputs()) {
                    c.utxos.put(txid + ":" + out.getIndex(),
                            new Utxo(out.getScriptPubKey().getToAddress(c.btc).toString(), out.getValue().value, false));
                }
                return PortalStub.Response.ok(new JSONObject().put("txid", txid));
            }
        });
        p.route("POST", "/api/v1/wallet/evm/broadcast", req -> {
            final JSONObject body = req.json();
            final Chain c = chain(p, body.optString("network", null));
            if (c == null) return PortalStub.Response.error(400, "unknown_network");
            final String raw = body.getString("raw");
            final RawTransaction decoded = TransactionDecoder.decode(raw);
            if (!(decoded instanceof SignedRawTransaction)) return PortalStub.Response.error(400, "unsigned");
            final SignedRawTransaction tx = (SignedRawTransaction) decoded;
            if (tx.getChainId() == null || tx.getChainId() != c.chainId) return PortalStub.Response.error(400, "wrong_chain");
            final String from = tx.getFrom().toLowerCase(Locale.ROOT);
            final String to = tx.getTo().toLowerCase(Locale.ROOT);
            synchronized (c) {
                if (tx.getNonce().longValue() != c.nonces.getOrDefault(from, 0L)) return PortalStub.Response.error(400, "bad_nonce");
                final BigInteger cost = tx.getValue().add(tx.getGasPrice().multiply(tx.getGasLimit()));
                final BigInteger have = c.wei.getOrDefault(from, BigInteger.ZERO);
                if (have.compareTo(cost) < 0) return PortalStub.Response.error(400, "insufficient_funds");
                final String data = tx.getData() == null ? "" : tx.getData().replaceFirst("^0x", "");
                String tokenKey = null;
                BigInteger units = BigInteger.ZERO;
                if (!data.isEmpty()) {
                    // transfer(address,uint256): selector, then the recipient and the amount as 32-byte words
                    if (!data.startsWith("a9059cbb") || data.length() != 8 + 128) return PortalStub.Response.error(400, "unknown_call");
                    tokenKey = to + "/0x" + data.substring(8 + 24, 8 + 64);
                    units = new BigInteger(data.substring(8 + 64), 16);
                    if (c.tokenUnits.getOrDefault(to + "/" + from, BigInteger.ZERO).compareTo(units) < 0) {
                        return PortalStub.Response.error(400, "insufficient_token_funds");
                    }
                }
                c.wei.put(from, have.subtract(cost));
                c.nonces.put(from, tx.getNonce().longValue() + 1);
                if (tokenKey == null) {
                    c.wei.merge(to, tx.getValue(), BigInteger::add);
                } else {
                    c.tokenUnits.merge(to + "/" + from, units.negate(), BigInteger::add);
                    c.tokenUnits.merge(tokenKey, units, BigInteger::add);
                }
            }
            return PortalStub.Response.ok(new JSONObject().put("txid", Hash.sha3(raw)));
        });
    }
}
