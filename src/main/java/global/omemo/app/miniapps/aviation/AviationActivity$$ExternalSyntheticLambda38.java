/*
 * Route listener that binds a TrackDetailsSheet.Handle. On each onRoute call it forwards the
 * handle, the delivered key and the route to AviationActivity when the id is 0, or to
 * AviationMiniAppPane otherwise.
 */
package global.omemo.app.miniapps.aviation;

import global.omemo.app.miniapps.shared.TrackDetailsSheet;

public final /* synthetic */ class AviationActivity$$ExternalSyntheticLambda38 implements FlightRouteClient.Listener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    /**
     * The handle captured at creation is passed on every call, so a route delivered later still
     * goes to this same handle.
     */
    public final /* synthetic */ TrackDetailsSheet.Handle f$1;

    public /* synthetic */ AviationActivity$$ExternalSyntheticLambda38(Object obj, TrackDetailsSheet.Handle handle, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = handle;
    }

    @Override // global.omemo.app.miniapps.aviation.FlightRouteClient.Listener
    public final void onRoute(String str, FlightRouteClient.FlightRoute flightRoute) {
        switch (this.$r8$classId) {
            case 0:
                AviationActivity.$r8$lambda$k0DPCf1GhYQDVWtFgl0qeDP1MAQ((AviationActivity) this.f$0, this.f$1, str, flightRoute);
                break;
            default:
                AviationMiniAppPane.$r8$lambda$Y_GA_LLH0U8imy_JyYYju_eTyTE((AviationMiniAppPane) this.f$0, this.f$1, str, flightRoute);
                break;
        }
    }
}
