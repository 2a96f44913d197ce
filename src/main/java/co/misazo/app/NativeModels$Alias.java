package co.misazo.app;

/**
 * Mutable holder. createdAt is kept as a string and not parsed.
 */
public final class NativeModels$Alias {
    public String id;
    public String address;
    public String domain;
    public boolean catchAll;
    public boolean hasKey;
    public String createdAt;
}
