package co.misazo.app;

/**
 * canCatchAll stays false until a value is assigned.
 */
public final class NativeModels$AliasDomain {
    public String domain;
    public boolean canCatchAll;
}
