package co.misazo.app;

/**
 * Mutable holder. blob is a string that is not interpreted here.
 */
public final class NativeModels$DraftBlob {
    public String id;
    public String subject;
    public String blob;
}
