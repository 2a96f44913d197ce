/*
 * Derives a 32-byte key from a passphrase and salt with Argon2id version 1.3 from BouncyCastle.
 * deriveKey applies the class's default memory, pass and parallelism costs, while
 * deriveKeyWithParams accepts them explicitly. The passphrase chars are encoded to UTF-8 bytes,
 * which are zeroed once generation finishes.
 */
package global.omemo.app.lock;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;
import org.bouncycastle.util.Pack;
import org.jetbrains.annotations.NotNull;

/**
 * Argon2id derivation helper.
 *
 * Parameters::
 *   memory      = 64 MiB
 *   passes      = 3
 *   parallelism = 2
 *   keyLength   = 32 bytes
 *
 * <p>Uses BouncyCastle's pure-Java Argon2BytesGenerator (no native deps).
 */
public final class KdfHelper {

    /**
     * 64 * 1024 = 65536 KiB, i.e. 64 MiB, passed to withMemoryAsKB.
     */
    public static final int MEMORY_KIB = 64 * 1024;
    public static final int PASSES = 3;
    public static final int PARALLELISM = 2;
    private static final int KEY_LEN = 32;

    private KdfHelper() {
    }

    @NotNull
    public static byte[] deriveKey(@NotNull final char[] passphrase, @NotNull final byte[] salt) {
        return deriveKeyWithParams(passphrase, salt, MEMORY_KIB, PASSES, PARALLELISM);
    }

    @NotNull
    public static byte[] deriveKeyWithParams(
            @NotNull final char[] passphrase,
            @NotNull final byte[] salt,
            final int memoryKiB,
            final int passes,
            final int parallelism
    ) {
        // Null inputs fail with IllegalArgumentException before any buffers are allocated.
        if (passphrase == null || salt == null) {
            throw new IllegalArgumentException("passphrase and salt are required");
        }
        // The parameters get a clone of the salt, not the caller's array.
        final byte[] saltCopy = org.bouncycastle.util.Arrays.clone(salt);
        final Argon2Parameters params =
                new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                        .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                        .withMemoryAsKB(memoryKiB)
                        .withIterations(passes)
                        .withParallelism(parallelism)
                        .withSalt(saltCopy)
                        .build();

        final Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(params);

        // The size of this array sets the output length, so every result is KEY_LEN = 32 bytes;
        // the caller owns the returned array.
        final byte[] derived = new byte[KEY_LEN];
        final byte[] passBytes = bytesOfChars(passphrase);
        try {
            generator.generateBytes(passBytes, derived);
        } finally {
            // The finally block zeroes the encoded passphrase even when generation throws; the
            // caller's char array is left unchanged.
            Arrays.fill(passBytes, (byte) 0);
        }
        return derived;
    }

    /**
     * Encodes chars to UTF-8 bytes without creating an intermediate String.
     */
    @NotNull
    private static byte[] bytesOfChars(@NotNull final char[] chars) {
        final CharBuffer charBuf = CharBuffer.wrap(chars);
        final ByteBuffer byteBuf = StandardCharsets.UTF_8.encode(charBuf);
        // Copies only remaining() bytes, so the result is exactly the encoded length; for example,
        // "é" becomes 2 bytes.
        final byte[] out = new byte[byteBuf.remaining()];
        byteBuf.get(out);
        return out;
    }
}
