/*
 * Mutable record of one stop in a run, holding its order, place, expected amount in cents and
 * status, which starts as upcoming. Both ids are -1 when unset.
 */
package global.omemo.app.miniapps.run;

public final class RunStop {

    public static final String STATUS_UPCOMING = "upcoming";
    public static final String STATUS_CURRENT = "current";
    public static final String STATUS_DONE = "done";

    public long id = -1L;
    public long runId = -1L;
    public int seq;
    public String name;
    public String address;
    public double lat;
    public double lng;
    public long expectedCents;
    public boolean requiresDeliveryToken;
    public String status = STATUS_UPCOMING;
    public String serverStopId;
}
