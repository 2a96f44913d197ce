package co.misazo.app;

/**
 * Mutable holder. The boolean starts false and the strings start null.
 */
public final class NativeModels$UserSettings {
    public String displayName;
    public String signature;
    public boolean autoResponderEnabled;
    public String autoResponderSubject;
    public String autoResponderMessage;
}
