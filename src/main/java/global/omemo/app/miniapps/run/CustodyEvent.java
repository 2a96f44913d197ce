package global.omemo.app.miniapps.run;

/** One chain-of-custody record (pickup or drop-off of bags at a stop) as {@link RunDb} stores it. */
public final class CustodyEvent {
    public long id = -1L;
    public long runId;
    /** -1 when the event belongs to the run only. */
    public long stopId = -1L;
    public String kind;
    public String bagIds;
    public long amountCents;
    public double lat;
    public double lng;
    public long at;
    public boolean confirmedA;
    public boolean confirmedB;
    public String note;
}
