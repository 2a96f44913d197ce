/*
 * Pure static rules for a mesh of peers: which side initiates a connection, whether media is
 * needed, which direction media flows, and whether another peer fits.
 */
package global.omemo.app.securevideo;

/**
 * Small, dependency-free decisions that bound the peer-to-peer topology.
 */
final class SecureVideoPeerPolicy {
    static final int MAX_PEERS = 8;
    static final int MAX_BROADCASTERS = 4;

    public enum MediaDirection {
        RECEIVE_ONLY,
        SEND_ONLY,
        SEND_AND_RECEIVE
    }

    private SecureVideoPeerPolicy() {
    }

    /**
     * Lexicographic order of the two keys: for keys "a…" and "b…", only the "a…" side initiates.
     * Equal keys make neither side initiate.
     */
    public static boolean isInitiator(final String localPublicEd, final String remotePublicEd) {
        return localPublicEd.compareTo(remotePublicEd) < 0;
    }

    public static boolean needsMediaConnection(final boolean localBroadcasting, final boolean localWatching) {
        return localBroadcasting || localWatching;
    }

    /**
     * Not broadcasting always means receive-only, whatever the remote does.
     */
    public static MediaDirection mediaDirection(final boolean localBroadcasting,
                                                final boolean remoteBroadcasting) {
        if (!localBroadcasting) {
            return MediaDirection.RECEIVE_ONLY;
        }
        return remoteBroadcasting ? MediaDirection.SEND_AND_RECEIVE : MediaDirection.SEND_ONLY;
    }

    /**
     * Broadcasters are always admitted; others only below MAX_PEERS, so 7 connected gives true and
     * 8 gives false.
     */
    public static boolean hasCapacity(final int connectedPeers, final boolean broadcaster) {
        return broadcaster || connectedPeers < MAX_PEERS;
    }
}
