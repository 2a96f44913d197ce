package co.misazo.app;

/**
 * Mutable holder. updatedAt stays a string and is not parsed here.
 */
public final class NativeModels$DraftSummary {
    public String id;
    public String subject;
    public String updatedAt;
}
