package co.misazo.app;

import java.util.ArrayList;

/**
 * to is final and starts empty. sendAt is kept as a string.
 */
public final class NativeModels$ScheduledMessage {
    public String id;
    public final ArrayList<String> to = new ArrayList<>();
    public String subject;
    public String createdAt;
    public String sendAt;
}
