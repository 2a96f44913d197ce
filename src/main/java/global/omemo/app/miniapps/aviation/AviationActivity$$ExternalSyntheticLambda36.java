/*
 * Runnable that carries a receiver and two arguments and passes all three to one static helper
 * chosen by the class id. Ids 0, 4, 5 and 6 pass an aircraft or aircraft details, together with a
 * TrackDetailsSheet.Handle, to AviationActivity or AviationMiniAppPane. Id 1 gives a flight sheet
 * a string and aircraft details. Ids 2 and 3 deliver metadata keyed by a string to a metadata
 * listener or to a list. Id 7 and the default branch deliver a flight route keyed by a string to a
 * route listener or to a list.
 */
package global.omemo.app.miniapps.aviation;

import global.omemo.app.miniapps.shared.OperationalHistoryClient;
import global.omemo.app.miniapps.shared.TrackDetailsSheet;

import java.util.List;

public final /* synthetic */ class AviationActivity$$ExternalSyntheticLambda36 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    /**
     * All three values are kept by reference. A List or handle is not copied, so changes made to
     * it before run is called are seen by the helper.
     */
    public /* synthetic */ AviationActivity$$ExternalSyntheticLambda36(Object obj, Object obj2, Object obj3, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
        this.f$2 = obj3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                AviationActivity.$r8$lambda$CXI_VKcFwxlo2QrzCmJguoHie4s((AviationActivity) this.f$0, (Aircraft) this.f$1, (TrackDetailsSheet.Handle) this.f$2);
                break;
            case 1:
                AviationFlightSheet.$r8$lambda$Utr0SQvBLxC5NA2_nLhgum0xBYg((AviationFlightSheet) this.f$0, (String) this.f$1, (OperationalHistoryClient.AircraftDetails) this.f$2);
                break;
            case 2:
                AircraftMetadataClient.$r8$lambda$uMDB6oLv3_Yg00j3AMxSu2zMGek((AircraftMetadataClient.Listener) this.f$0, (String) this.f$1, (AircraftMetadataClient.AircraftMetadata) this.f$2);
                break;
            case 3:
                AircraftMetadataClient.$r8$lambda$GoJIk1pGMaR1rKeXVvlvJGVanZA((List) this.f$0, (String) this.f$1, (AircraftMetadataClient.AircraftMetadata) this.f$2);
                break;
            case 4:
                AviationActivity.$r8$lambda$vG49r_LgMM8iTlG6dkcMqX3eD_Q((AviationActivity) this.f$0, (OperationalHistoryClient.AircraftDetails) this.f$1, (TrackDetailsSheet.Handle) this.f$2);
                break;
            case 5:
                AviationMiniAppPane.$r8$lambda$hLGLKhPEnUCWCO1bS5HuA_7ee18((AviationMiniAppPane) this.f$0, (OperationalHistoryClient.AircraftDetails) this.f$1, (TrackDetailsSheet.Handle) this.f$2);
                break;
            case 6:
                AviationMiniAppPane.$r8$lambda$k50CKNuwkUkMI5ia_SytuqHkjpU((AviationMiniAppPane) this.f$0, (Aircraft) this.f$1, (TrackDetailsSheet.Handle) this.f$2);
                break;
            case 7:
                FlightRouteClient.$r8$lambda$myeF3mDKp8XzYkxHPEMjlWDXb2g((FlightRouteClient.Listener) this.f$0, (String) this.f$1, (FlightRouteClient.FlightRoute) this.f$2);
                break;
            // Every id of 8 or above, and any negative id, runs the FlightRouteClient helper that
            // takes a list.
            default:
                FlightRouteClient.$r8$lambda$WgVQFww2PXMlaYftGKLgoox_0cc((List) this.f$0, (String) this.f$1, (FlightRouteClient.FlightRoute) this.f$2);
                break;
        }
    }
}
