package eu.pelnemex.conversations.utils;

/** Presentation helpers for key material. */
public final class CryptoHelper {

    private CryptoHelper() {}

    /** A hex fingerprint in groups of eight characters, so people can compare it aloud. */
    public static String prettifyFingerprint(String fingerprint) {
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < fingerprint.length(); i += 8) {
            if (out.length() > 0) out.append(' ');
            out.append(fingerprint, i, Math.min(fingerprint.length(), i + 8));
        }
        return out.toString();
    }
}
