package co.misazo.app;

import java.util.ArrayList;

/**
 * The to, cc and labelIds lists are final and start empty, so they are never null. Callers add to
 * them.
 */
public final class NativeModels$MessageEnvelope {
    public String id;
    public String direction;
    public String from;
    public final ArrayList<String> to = new ArrayList<>();
    public final ArrayList<String> cc = new ArrayList<>();
    public String subject;
    public String date;
    public final ArrayList<String> labelIds = new ArrayList<>();
    public boolean seen;
    public boolean starred;
    public String folderId;
    public String state;
    public String expiresAt;
}
