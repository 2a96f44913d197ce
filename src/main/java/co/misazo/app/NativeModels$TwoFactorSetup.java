package co.misazo.app;

/**
 * Mutable holder. otpauthUrl and secret stay null until assigned.
 */
public final class NativeModels$TwoFactorSetup {
    public String otpauthUrl;
    public String secret;
}
