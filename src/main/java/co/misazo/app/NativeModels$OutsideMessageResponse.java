package co.misazo.app;

/**
 * Mutable holder. link and delivery stay null until assigned.
 */
public final class NativeModels$OutsideMessageResponse {
    public String link;
    public String delivery;
}
