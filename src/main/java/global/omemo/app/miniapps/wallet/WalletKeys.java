/*
 * Turns the vault seed into a native SegWit Bitcoin address (BIP-84) and a checksummed
 * Ethereum-style address, both taken from account 0, chain 0, index 0. deriveAddresses loads the
 * seed, runs both derivations and zero-fills that seed array whether they succeed or throw. The
 * public derive methods take a seed from the caller and leave wiping it to the caller. The Bitcoin
 * coin type and network parameters are read from WalletConfig.
 */
package global.omemo.app.miniapps.wallet;

import android.content.Context;

import java.util.Arrays;

import org.bitcoinj.core.SegwitAddress;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.web3j.crypto.Bip32ECKeyPair;
import org.web3j.crypto.Keys;

/**
 * Derives per-network addresses and signing keys from the vault seed. The
 * seed copy loaded for address derivation is wiped afterwards.
 */
public final class WalletKeys {

    private WalletKeys() {}

    public static final class Addresses {
        public final String btc;
        public final String evm;

        public Addresses(String btc, String evm) {
            this.btc = btc;
            this.evm = evm;
        }
    }

    public static Addresses deriveAddresses(Context context) {
        byte[] seed = WalletVault.loadSeed(context);
        try {
            DeterministicKey btcKey = deriveBtcKey(context, seed, 0);
            Bip32ECKeyPair evmKeyPair = deriveEvmKey(seed, 0);
            String btc = SegwitAddress.fromKey(WalletConfig.btcParams(context), btcKey).toBech32();
            String evm = Keys.toChecksumAddress(Keys.getAddress(evmKeyPair));
            return new Addresses(btc, evm);
        } finally {
            // Runs on success or on exception, and wipes only this local copy of the seed.
            Arrays.fill(seed, (byte) 0);
        }
    }

    /** BIP-84: m/84'/<coin>'/0'/0/index. */
    public static DeterministicKey deriveBtcKey(byte[] seed, int coinType, int index) {
        DeterministicKey master = HDKeyDerivation.createMasterPrivateKey(seed);
        ChildNumber[] path = new ChildNumber[] {
                new ChildNumber(84, true),
                new ChildNumber(coinType, true),
                new ChildNumber(0, true),
                new ChildNumber(0, false),
                new ChildNumber(index, false)
        };
        // Walks the path one level at a time from the master key; the first three levels are
        // hardened and the last two are not.
        DeterministicKey key = master;
        for (ChildNumber child : path) {
            key = HDKeyDerivation.deriveChildKey(key, child);
        }
        return key;
    }

    /** BIP-44 Ethereum: m/44'/60'/0'/0/index. */
    public static Bip32ECKeyPair deriveEvmKey(byte[] seed, int index) {
        Bip32ECKeyPair master = Bip32ECKeyPair.generateKeyPair(seed);
        int[] path = new int[] {
                44 | Bip32ECKeyPair.HARDENED_BIT,
                60 | Bip32ECKeyPair.HARDENED_BIT,
                0 | Bip32ECKeyPair.HARDENED_BIT,
                0,
                index
        };
        // Coin type 60 is fixed and this path does not read WalletConfig, so the EVM address
        // derivation is the same on every network setting.
        return Bip32ECKeyPair.deriveKeyPair(master, path);
    }

    /**
     * Convenience overload that looks up the coin type from WalletConfig before deriving.
     */
    public static DeterministicKey deriveBtcKey(Context context, byte[] seed, int index) {
        return deriveBtcKey(seed, WalletConfig.btcCoinType(context), index);
    }
}
