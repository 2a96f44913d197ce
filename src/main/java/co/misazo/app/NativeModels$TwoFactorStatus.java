package co.misazo.app;

/**
 * enabled stays false until a value is assigned.
 */
public final class NativeModels$TwoFactorStatus {
    public boolean enabled;
}
