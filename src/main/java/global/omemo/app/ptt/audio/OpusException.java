package global.omemo.app.ptt.audio;

/** A codec operation failed or is unavailable on this device. */
public final class OpusException extends Exception {
    /**
     * This is a checked exception, so every codec setup and encode path must handle failure.
     */
    public OpusException(final String message) {
        super(message);
    }

    public OpusException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
