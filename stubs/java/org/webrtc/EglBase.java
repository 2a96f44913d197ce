package org.webrtc;

/**
 * STAND-IN for WebRTC's EGL wrapper (see PeerConnectionFactory): no GL context is made on this
 * host; the base only hands out a context object for renderers to be initialised with.
 */
public interface EglBase {

    int[] CONFIG_PLAIN = {};

    interface Context {
        long getNativeEglContext();
    }

    static EglBase create(Context sharedContext, int[] configAttributes) {
        final Context context = () -> 0L;
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
