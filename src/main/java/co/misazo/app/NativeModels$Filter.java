package co.misazo.app;

/**
 * field, action and actionValue are free strings with no check here.
 */
public final class NativeModels$Filter {
    public String id;
    public String field;
    public String contains;
    public String action;
    public String actionValue;
}
