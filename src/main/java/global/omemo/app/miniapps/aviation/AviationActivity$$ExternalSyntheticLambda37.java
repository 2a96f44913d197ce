/*
 * Metadata listener that binds a sheet handle, an aircraft and two strings when it is created. On
 * each onMetadata call it forwards those four bound values, the held receiver, the delivered key
 * and the metadata to a helper on AviationActivity (id 0) or AviationMiniAppPane (any other id).
 */
package global.omemo.app.miniapps.aviation;

import global.omemo.app.miniapps.shared.TrackDetailsSheet;

public final /* synthetic */ class AviationActivity$$ExternalSyntheticLambda37 implements AircraftMetadataClient.Listener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ TrackDetailsSheet.Handle f$1;
    public final /* synthetic */ Aircraft f$2;
    /**
     * f$3 and f$4 reach the helper in the positions given at construction, so swapping them here
     * swaps them in the helper.
     */
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;

    public /* synthetic */ AviationActivity$$ExternalSyntheticLambda37(Object obj, TrackDetailsSheet.Handle handle, Aircraft aircraft, String str, String str2, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = handle;
        this.f$2 = aircraft;
        this.f$3 = str;
        this.f$4 = str2;
    }

    @Override // global.omemo.app.miniapps.aviation.AircraftMetadataClient.Listener
    public final void onMetadata(String str, AircraftMetadataClient.AircraftMetadata aircraftMetadata) {
        switch (this.$r8$classId) {
            case 0:
                AviationActivity.$r8$lambda$CycZB8pTk59lOv5iP826l2SkX2g((AviationActivity) this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, str, aircraftMetadata);
                break;
            default:
                AviationMiniAppPane.$r8$lambda$_uAuLNHGrqu7GWNH18apg8Fimac((AviationMiniAppPane) this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, str, aircraftMetadata);
                break;
        }
    }
}
