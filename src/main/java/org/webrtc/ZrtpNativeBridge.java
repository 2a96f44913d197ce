/*
 * Forwards key installation, frame sending and listener registration for a PeerConnection to
 * native methods, passing the connection's native pointer in place of the Java object. Each public
 * method returns the native method's boolean result, except installKeys, which returns false
 * itself on null input.
 */
package org.webrtc;

public final class ZrtpNativeBridge {

    private ZrtpNativeBridge() {
    }

    public interface Listener {
        void onFrame(byte[] frame);
    }

    public static boolean installKeys(PeerConnection peerConnection,
                                      int cipher,
                                      byte[] localKey,
                                      byte[] localSalt,
                                      byte[] remoteKey,
                                      byte[] remoteSalt,
                                      int[] authTag) {
        // A null connection, key or salt returns false before any native call; only authTag may be
        // null.
        if (peerConnection == null || localKey == null || localSalt == null
                || remoteKey == null || remoteSalt == null) {
            return false;
        }
        // A null authTag is passed on as an empty array, so the native side always receives an
        // array.
        return nativeInstallKeys(
                peerConnection.getNativePeerConnection(),
                cipher,
                localKey,
                localSalt,
                remoteKey,
                remoteSalt,
                authTag == null ? new int[0] : authTag);
    }

    public static boolean sendFrame(PeerConnection peerConnection, byte[] frame) {
        // Unlike installKeys, there is no null check here, so a null peerConnection throws
        // NullPointerException.
        return nativeSendFrame(peerConnection.getNativePeerConnection(), frame);
    }

    public static boolean setListener(PeerConnection peerConnection, Listener listener) {
        return nativeSetListener(peerConnection.getNativePeerConnection(), listener);
    }

    private static native boolean nativeInstallKeys(long peerConnectionPointer,
                                                    int cipher,
                                                    byte[] localKey,
                                                    byte[] localSalt,
                                                    byte[] remoteKey,
                                                    byte[] remoteSalt,
                                                    int[] authTag);

    private static native boolean nativeSendFrame(long peerConnectionPointer, byte[] frame);

    private static native boolean nativeSetListener(long peerConnectionPointer, Listener listener);
}
