package global.omemo.app.ptt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Parses/serializes PTT control-stream frames. Version 1.
 *
 * Layout: ver(1)=1 | flags(1) | token(16) | burstId(16) | seq u32 BE (4) | len u16 BE (2)
 * | ciphertext(len) | sig(64), with the SIGNED PREFIX = everything before sig.
 */
public final class PttFrame {

  public static final byte VERSION = 1;
  /** ver+flags+token+burstId+seq+len. */
  public static final int HEADER_LEN = 1 + 1 + 16 + 16 + 4 + 2; // 40
  public static final int SIGNATURE_LEN = 64;
  public static final int TOKEN_LEN = 16;
  public static final int BURST_ID_LEN = 16;
  /** Smallest signed prefix: header with zero-length ciphertext. */
  public static final int SIGNED_PREFIX_MIN = HEADER_LEN;

  /** Final frame of a burst. */
  public static final int FLAG_END_OF_BURST = 1;
  /** First frame of a burst. */
  public static final int FLAG_FIRST_FRAME = 2;

  public final int flags;
  public final byte[] token; // 16-byte
  public final byte[] burstId; // 16-byte
  public final long seq; // u32
  public final byte[] ciphertext;
  public final byte[] signature; // 64-byte signature over the signed prefix

  public PttFrame(
      final int flags,
      final byte[] token,
      final byte[] burstId,
      final long seq,
      final byte[] ciphertext,
      final byte[] signature) {
    this.flags = flags;
    // Lengths aren't validated here. token and burstId must be 16 bytes and signature 64 bytes for
    // signedPrefix and toBytes to fill their buffers exactly.
    this.token = token.clone();
    this.burstId = burstId.clone();
    this.seq = seq;
    this.ciphertext = ciphertext.clone();
    this.signature = signature.clone();
  }

  public boolean isEndOfBurst() {
    return (flags & FLAG_END_OF_BURST) != 0;
  }

  public boolean isFirstFrame() {
    return (flags & FLAG_FIRST_FRAME) != 0;
  }

  /**
   * Parse a full frame (signed prefix ‖ sig). Returns null if too short, wrong version, or the
   * declared `len` doesn't match the actual tail.
   */
  public static PttFrame parse(final byte[] data) {
    // The minimum frame is 104 bytes: the header plus the signature, with empty ciphertext.
    if (data == null || data.length < HEADER_LEN + SIGNATURE_LEN) return null;
    final ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
    final byte version = b.get();
    if (version != VERSION) return null;
    // The mask reads flags as 0..255.
    final int flags = b.get() & 0xFF;
    final byte[] token = new byte[TOKEN_LEN];
    b.get(token);
    final byte[] burstId = new byte[BURST_ID_LEN];
    b.get(burstId);
    // seq is widened to a long so the full u32 range 0..4,294,967,295 stays non-negative.
    final long seq = b.getInt() & 0xFFFFFFFFL;
    final int len = b.getShort() & 0xFFFF;
    // The exact match also rejects trailing bytes after the signature.
    if (data.length != HEADER_LEN + len + SIGNATURE_LEN) return null; // tamper/length mismatch
    final byte[] ciphertext = new byte[len];
    b.get(ciphertext);
    final byte[] signature = new byte[SIGNATURE_LEN];
    b.get(signature);
    return new PttFrame(flags, token, burstId, seq, ciphertext, signature);
  }

  /** Signed prefix only (header + ciphertext, no signature) — the bytes covered by the signature. */
  public static byte[] signedPrefix(
      final int flags,
      final byte[] token,
      final byte[] burstId,
      final long seq,
      final byte[] ciphertext) {
    final ByteBuffer b =
        ByteBuffer.allocate(HEADER_LEN + ciphertext.length).order(ByteOrder.BIG_ENDIAN);
    b.put(VERSION);
    b.put((byte) (flags & 0xFF));
    b.put(token);
    b.put(burstId);
    // A seq above the u32 range keeps only its low 32 bits.
    b.putInt((int) (seq & 0xFFFFFFFFL));
    // ciphertext must be at most 65,535 bytes. A longer one wraps the length field, and parse
    // would then reject the frame.
    b.putShort((short) (ciphertext.length & 0xFFFF));
    b.put(ciphertext);
    return b.array();
  }

  public byte[] toBytes() {
    final byte[] prefix = signedPrefix(flags, token, burstId, seq, ciphertext);
    final ByteBuffer b = ByteBuffer.allocate(prefix.length + SIGNATURE_LEN);
    b.put(prefix);
    b.put(signature);
    return b.array();
  }

  /**
   * Null-safe: two nulls compare equal.
   */
  public static boolean bytesEqual(final byte[] a, final byte[] b) {
    return Arrays.equals(a, b);
  }
}
