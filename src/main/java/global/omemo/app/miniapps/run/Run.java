package global.omemo.app.miniapps.run;

/** A run (one route of the crew) as {@link RunDb} stores it; status "closed" ends it. */
public final class Run {
    public long id = -1L;
    public String ref;
    public String status;
    public String crewA;
    public String crewB;
    public String vehicle;
    public long liabilityCents;
    public long created;
    public long updated;
    public String serverId;
    public String chatJid;
}
