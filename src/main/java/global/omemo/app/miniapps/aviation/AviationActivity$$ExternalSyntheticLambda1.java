/*
 * One listener object lets a single AviationActivity serve six callback interfaces: airport board
 * opens, unwatch requests, alert selection and dismissal from the alerts sheet, map camera idle,
 * and map point clicks. Each method passes its argument unchanged, together with the held
 * activity, to its own static helper on AviationActivity. The same instance can therefore be
 * registered with several components at once.
 */
package global.omemo.app.miniapps.aviation;

import global.omemo.app.miniapps.shared.OperationalMapController;

public final /* synthetic */ class AviationActivity$$ExternalSyntheticLambda1 implements AirportBoardAdapter.OnOpen, AviationWatchAdapters.OnUnwatch, AviationAlertsListSheet.OnAlertSelected, AviationAlertsListSheet.OnAlertDismissed, OperationalMapController.CameraIdleListener, OperationalMapController.PointClickListener {
    /**
     * The activity that every callback is delivered to. It stays referenced for as long as any
     * component keeps this listener registered.
     */
    public final /* synthetic */ AviationActivity f$0;

    public /* synthetic */ AviationActivity$$ExternalSyntheticLambda1(AviationActivity aviationActivity) {
        this.f$0 = aviationActivity;
    }

    @Override // global.omemo.app.miniapps.aviation.AviationAlertsListSheet.OnAlertSelected
    public final void onAlert(DeviationDetector.Alert alert) {
        AviationActivity.$r8$lambda$MZjkkptHIzOlnH5MzA8BhG3fqlk(this.f$0, alert);
    }

    @Override // global.omemo.app.miniapps.aviation.AviationAlertsListSheet.OnAlertDismissed
    public final void onAlertDismissed(DeviationDetector.Alert alert) {
        AviationActivity.$r8$lambda$lpXsUDKdB9E_HCbST_LIhSsGL3E(this.f$0, alert);
    }

    @Override // global.omemo.app.miniapps.shared.OperationalMapController.CameraIdleListener
    public final void onCameraIdle() {
        AviationActivity.$r8$lambda$O_7llzZxU5j7WN3u_kisg43FnGk(this.f$0);
    }

    @Override // global.omemo.app.miniapps.shared.OperationalMapController.PointClickListener
    public final void onPointClick(String str) {
        AviationActivity.$r8$lambda$aqmlxe8zEIl9L7HEWpSMXd87VIE(this.f$0, str);
    }

    @Override // global.omemo.app.miniapps.aviation.AirportBoardAdapter.OnOpen
    public final void open(Aircraft aircraft) {
        AviationActivity.$r8$lambda$NkJyiJHSLlNsdL7Aq_PRPzOxlx4(this.f$0, aircraft);
    }

    /**
     * The string is forwarded untouched with no null or empty check, so the helper receives
     * exactly what the caller supplied.
     */
    @Override // global.omemo.app.miniapps.aviation.AviationWatchAdapters.OnUnwatch
    public final void unwatch(String str) {
        AviationActivity.$r8$lambda$mJ3s_m1NKg2WKD3SSApheVfqGx8(this.f$0, str);
    }
}
