package co.misazo.app;

/**
 * Mutable holder of id and name, both null until assigned.
 */
public final class NativeModels$MailFolder {
    public String id;
    public String name;
}
