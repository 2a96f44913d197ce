package co.misazo.app;

/**
 * color is stored as a raw string. No format check happens here.
 */
public final class NativeModels$Label {
    public String id;
    public String name;
    public String color;
}
