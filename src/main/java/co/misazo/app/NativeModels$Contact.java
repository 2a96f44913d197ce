package co.misazo.app;

/**
 * All fields are plain strings, trust and pinnedAt included, and none are validated.
 */
public final class NativeModels$Contact {
    public String contactAddress;
    public String name;
    public String fingerprint;
    public String trust;
    public String pinnedAt;
    public String source;
}
