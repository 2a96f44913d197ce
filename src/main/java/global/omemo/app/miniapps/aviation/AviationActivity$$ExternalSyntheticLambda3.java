/*
 * Runnable that pairs a receiver with one argument and, when run, passes the argument to a static
 * helper chosen by the class id. The nine ids cover several owners. AviationActivity receives
 * cache results, airports and bounding boxes. AviationMiniAppPane receives bounding boxes and
 * cache results. AviationFlightSheet, AircraftMetadataClient, its Listener and FlightRouteClient
 * each receive a string. Both fields are plain Objects that are cast only in the matching branch,
 * so the id and the two objects must agree when the instance is created.
 */
package global.omemo.app.miniapps.aviation;

public final /* synthetic */ class AviationActivity$$ExternalSyntheticLambda3 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    /**
     * The parameter order differs from the field order: the id comes second, between the receiver
     * and its argument.
     */
    public /* synthetic */ AviationActivity$$ExternalSyntheticLambda3(Object obj, int i, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                AviationActivity.$r8$lambda$ApXWPKf7u4Zk2pXxxGZKLTGOJh4((AviationActivity) this.f$0, (AviationCacheClient.Result) this.f$1);
                break;
            case 1:
                AviationActivity.$r8$lambda$0Ecrk21Tag5JWaFEEPRjDC7aVCQ((AviationActivity) this.f$0, (AirportDirectory.Airport) this.f$1);
                break;
            case 2:
                AviationFlightSheet.$r8$lambda$haznHfR8r5ok6nxlHaj7KHA5z9M((AviationFlightSheet) this.f$0, (String) this.f$1);
                break;
            case 3:
                AircraftMetadataClient.$r8$lambda$_cpDCCQsEgZSw5694smxS2rrD24((AircraftMetadataClient.Listener) this.f$0, (String) this.f$1);
                break;
            case 4:
                AircraftMetadataClient.$r8$lambda$HZwZOz_9doG1wB3sx_iAXqhW2QM((AircraftMetadataClient) this.f$0, (String) this.f$1);
                break;
            case 5:
                AviationActivity.$r8$lambda$mf41b_NFtCbpCyVNiTs24hxvANQ((AviationActivity) this.f$0, (AviationCacheClient.Bbox) this.f$1);
                break;
            case 6:
                AviationMiniAppPane.$r8$lambda$d7inf0IxAtw0rzIi15kiaDfPrvQ((AviationMiniAppPane) this.f$0, (AviationCacheClient.Bbox) this.f$1);
                break;
            case 7:
                AviationMiniAppPane.$r8$lambda$pYRLmkhL_gG8eiwiFGwmOffhWUc((AviationMiniAppPane) this.f$0, (AviationCacheClient.Result) this.f$1);
                break;
            // Any id outside 0 through 7 lands here, so the FlightRouteClient helper is the
            // fallback for unknown ids.
            default:
                FlightRouteClient.$r8$lambda$kAawH6mNEBo6Np3bLgBKgJ1nFpE((FlightRouteClient) this.f$0, (String) this.f$1);
                break;
        }
    }
}
