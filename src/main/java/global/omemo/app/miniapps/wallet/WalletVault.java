/*
 * Keeps the wallet's 16 bytes of BIP-39 entropy encrypted by WalletKeystore in private
 * SharedPreferences and turns it back into words or a seed on demand. createNew and restore both
 * persist entropy through store. revealMnemonic decrypts the blob into words, and loadSeed turns
 * those words into the BIP-39 seed that WalletTx signs with. exists requires both the blob and the
 * keystore key, and wipe removes both. Entropy buffers are zeroed in finally blocks.
 */
package global.omemo.app.miniapps.wallet;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lombok.SneakyThrows;

import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.crypto.MnemonicException;

public final class WalletVault {

    private WalletVault() {}

    private static final String PREFS = "omemo_wallet";
    private static final String KEY_SEED_BLOB = "_seed_blob";
    private static final int ENTROPY_BYTES = 16; // 128-bit -> 12-word mnemonic

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static MnemonicCode mnemonicCode() {
        MnemonicCode mc = MnemonicCode.INSTANCE;
        // INSTANCE is null when the wordlist could not be loaded, so every mnemonic operation
        // fails early with this message.
        if (mc == null) throw new IllegalStateException("bip39_wordlist_unavailable");
        return mc;
    }

    public static boolean exists(Context ctx) {
        // A stored blob is useless without the keystore key that decrypts it, so both must be
        // present.
        return prefs(ctx).contains(KEY_SEED_BLOB) && WalletKeystore.hasKey();
    }

    @SneakyThrows
    public static List<String> createNew(Context ctx) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] entropy = new byte[ENTROPY_BYTES];
        new SecureRandom().nextBytes(entropy);
        try {
            // Words are computed before storing, so a failed encoding leaves nothing persisted.
            List<String> mnemonic = mnemonicCode().toMnemonic(entropy);
            // Only the encrypted entropy is saved, never the words or the seed.
            store(ctx, entropy);
            return mnemonic;
        } finally {
            zero(entropy);
        }
    }

    @SneakyThrows
    public static void restore(Context ctx, List<String> mnemonic) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, MnemonicException.MnemonicChecksumException,
            MnemonicException.MnemonicLengthException, MnemonicException.MnemonicWordException {
        MnemonicCode mc = mnemonicCode();
        // Rejects a bad length, unknown word or failed checksum before anything is converted or
        // stored, so a typo cannot overwrite the current wallet.
        mc.check(mnemonic); // throws on bad length/word/checksum
        byte[] entropy = mc.toEntropy(mnemonic);
        try {
            store(ctx, entropy);
        } finally {
            zero(entropy);
        }
    }

    /**
     * Return the mnemonic words for the caller to display. The underlying seed
     * bytes are decrypted locally and immediately zeroized — the mnemonic string
     * itself is not wiped as JVM Strings are immutable and may outlive the call.
     */
    @SneakyThrows
    public static List<String> revealMnemonic(Context ctx) {
        // Null means the wallet was never created or has been wiped.
        String blob = prefs(ctx).getString(KEY_SEED_BLOB, null);
        if (blob == null) throw new IllegalStateException("wallet_not_initialised");
        byte[] entropy = null;
        try {
            // entropy stays null if decryption throws; zero tolerates null.
            entropy = WalletKeystore.decrypt(blob);
            return mnemonicCode().toMnemonic(entropy);
        } finally {
            zero(entropy);
        }
    }

    /**
     * Derive + return the BIP-39 seed for transient use by WalletKeys. The
     * caller MUST zeroize the returned byte[] in a finally block.
     */
    public static byte[] loadSeed(Context ctx) {
        List<String> mnemonic = revealMnemonic(ctx);
        // Builds a new seed array on every call, so each caller owns and must clear its own copy.
        return MnemonicCode.toSeed(mnemonic, "");
    }

    public static void wipe(Context ctx) {
        // apply writes asynchronously; the keystore key is deleted right after, whether or not the
        // write has finished.
        prefs(ctx).edit().remove(KEY_SEED_BLOB).apply();
        WalletKeystore.deleteKey();
    }

    @SneakyThrows
    private static void store(Context ctx, byte[] entropy) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        String blob = WalletKeystore.encrypt(entropy);
        // Overwrites any existing blob, so restore or createNew replaces the current wallet.
        prefs(ctx).edit().putString(KEY_SEED_BLOB, blob).apply();
    }

    private static void zero(byte[] b) {
        if (b != null) Arrays.fill(b, (byte) 0);
    }
}
