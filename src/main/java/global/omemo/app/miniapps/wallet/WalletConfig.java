package global.omemo.app.miniapps.wallet;

import android.content.Context;

import global.omemo.app.policy.PolicyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.params.TestNet3Params;

/**
 * Static wallet configuration: the asset universe and the network selection.
 *
 * The network is a single app-wide policy flag ({@link #FLAG_MAINNET_ENABLED})
 * that switches BTC and EVM together. When the flag is absent the wallet runs
 * on testnet.
 */
public final class WalletConfig {

    private WalletConfig() { }

    /** Kill switch policy flag. Absent ⇒ wallet disabled. */
    public static final String FLAG_WALLET_DISABLED = "apps_wallet_disabled";

    /** Policy flag. Absent ⇒ testnet. */
    public static final String FLAG_MAINNET_ENABLED = "wallet_mainnet_enabled";

    public enum Kind { NATIVE_BTC, NATIVE_EVM, ERC20 }

    /**
     * One transferable asset. {@code contract} is set for ERC20 only.
     */
    public static final class Asset {
        public final String symbol;
        public final String displayName;
        public final Kind kind;
        public final int decimals;
        public final String contract;      // 0x-prefixed, null for natives
        public final String coingeckoId;   // CoinGecko id

        public Asset(String symbol, String displayName, Kind kind, int decimals,
                     String contract, String coingeckoId) {
            this.symbol = symbol;
            this.displayName = displayName;
            this.kind = kind;
            this.decimals = decimals;
            this.contract = contract;
            this.coingeckoId = coingeckoId;
        }

        public boolean isEvm() {
            return kind == Kind.NATIVE_EVM || kind == Kind.ERC20;
        }
    }

    /**
     * The flag is re-read from policy on every call, and an absent flag means testnet. A caller
     * that needs BTC and EVM settings to agree should read it once, as assets does.
     */
    public static boolean isMainnet(Context context) {
        return new PolicyManager(context).getBool(FLAG_MAINNET_ENABLED, false);
    }

    public static boolean isWalletEnabled(Context context) {
        // The default of true makes an absent kill-switch flag read as disabled. The wallet is
        // enabled only once policy sets the flag to false.
        return !new PolicyManager(context).getBool(FLAG_WALLET_DISABLED, true);
    }

    /** "mainnet" | "testnet" — the value passed to every backend wallet call. */
    public static String networkParam(Context context) {
        // WalletClient puts this value into query strings unencoded.
        return isMainnet(context) ? "mainnet" : "testnet";
    }

    /** Human label for the status line. */
    public static String networkLabel(Context context) {
        return isMainnet(context) ? "Mainnet" : "Testnet";
    }

    /** bitcoinj params for the active BTC network. */
    public static NetworkParameters btcParams(Context context) {
        return isMainnet(context) ? MainNetParams.get() : TestNet3Params.get();
    }

    /** BTC coin type: 0 on mainnet, 1 otherwise. */
    public static int btcCoinType(Context context) {
        // This reads the same flag as btcParams, so the two agree unless the flag changes between
        // the calls.
        return isMainnet(context) ? 0 : 1;
    }

    /** EVM chain id for the active network (Sepolia when not on mainnet). */
    public static long evmChainId(Context context) {
        return isMainnet(context) ? 1L : 11155111L;
    }

    /**
     * The asset universe for the active network. On testnet, Sepolia USDC is
     * the only token offered.
     */
    public static List<Asset> assets(Context context) {
        // The flag is read once so every asset in the list belongs to the same network.
        boolean mainnet = isMainnet(context);
        List<Asset> out = new ArrayList<>();
        // decimals is the number of base-unit digits: 1 BTC is 100,000,000 units at 8, 1 ETH is
        // 10^18 at 18, and 1 USDC is 1,000,000 at 6.
        out.add(new Asset("BTC", "Bitcoin", Kind.NATIVE_BTC, 8, null, "bitcoin"));
        out.add(new Asset("ETH", "Ethereum", Kind.NATIVE_EVM, 18, null, "ethereum"));
        // The order is always BTC, ETH, then tokens. Testnet USDC keeps the same symbol and
        // coingeckoId, so lookups by either match on both networks.
        if (mainnet) {
            out.add(new Asset("USDT", "Tether", Kind.ERC20, 6,
                    "0xdAC17F958D2ee523a2206206994597C13D831ec7", "tether"));
            out.add(new Asset("USDC", "USD Coin", Kind.ERC20, 6,
                    "0xA0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48", "usd-coin"));
        } else {
            out.add(new Asset("USDC", "USD Coin (Sepolia)", Kind.ERC20, 6,
                    "0x1c7D4B196Cb0C7B01d743Fbc6116a902379C7238", "usd-coin"));
        }
        // The list is read-only and rebuilt on every call.
        return Collections.unmodifiableList(out);
    }
}
