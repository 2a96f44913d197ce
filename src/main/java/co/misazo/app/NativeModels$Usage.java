package co.misazo.app;

/**
 * Byte counts are longs so values beyond 2 GiB don't overflow.
 */
public final class NativeModels$Usage {
    public String plan;
    public long usedBytes;
    public long quotaBytes;
}
