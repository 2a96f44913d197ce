package global.omemo.app.ptt;

/**
 * PTT archive history — auto-download decision evaluated on the decrypted payload.
 *
 * <p>Every conjunct must hold: (a) PTT policy enabled, (b) the payload is the PTT-archive card,
 * (c) the room is members-only + non-anonymous, (d) the sender is a current room member,
 * (e) the OMEMO decryption succeeded, (f) the fingerprint is not untrusted, plus a size cap.
 *
 * <p>Default-deny: a missing environment or any false input returns {@code false}.
 */
public final class PttHistoryGate {

    /** Hard size cap — over this the payload is NOT auto-downloaded. */
    public static final long MAX_BYTES = 524_288L; // 512 KiB

    /**
     * Static-only holder; it is never instantiated.
     */
    private PttHistoryGate() {}

    /** The decrypted-payload predicate inputs. */
    public interface Env {
        /** (a) Policy switch for PTT. */
        boolean pttPolicyEnabled();

        /** (b) Whether this payload is the PTT-archive card. */
        boolean isPttArchiveCard();

        /** (c) Conversation is members-only + non-anonymous. */
        boolean roomIsMembersOnlyNonAnonymous();

        /** (d) Sender is a current room member. */
        boolean senderIsCurrentMember();

        /** (e) OMEMO decryption succeeded. */
        boolean omemoDecryptedOk();

        /** (f) Fingerprint is not untrusted. */
        boolean fingerprintNotUntrusted();

        /** Decrypted payload size in bytes. */
        long fileSizeBytes();
    }

    public static boolean shouldAutoDownload(final Env env) {
        if (env == null) return false; // DEFAULT-DENY on missing state
        // Any false conjunct denies. Evaluation stops at the first false one, so later predicates
        // are not called.
        if (!(env.pttPolicyEnabled()
                && env.isPttArchiveCard()
                && env.roomIsMembersOnlyNonAnonymous()
                && env.senderIsCurrentMember()
                && env.omemoDecryptedOk()
                && env.fingerprintNotUntrusted())) {
            return false;
        }
        final long size = env.fileSizeBytes();
        // Zero or negative sizes are denied. Exactly 524,288 bytes passes; 524,289 bytes does not.
        return size > 0
                && size <= MAX_BYTES;
    }
}
