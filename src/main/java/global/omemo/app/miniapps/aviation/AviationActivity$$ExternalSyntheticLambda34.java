/*
 * Implements two single-method callbacks in one class: radar status updates and track-sheet
 * actions. onRadarStatus ignores the class id. It always forwards the flag, the message and the
 * held TextView to an AviationActivity helper. run does use the id: 1 targets AviationActivity
 * with an aircraft, and any other value targets AviationMiniAppPane.
 */
package global.omemo.app.miniapps.aviation;

import android.widget.TextView;

import global.omemo.app.miniapps.shared.TrackDetailsSheet;
import global.omemo.app.miniapps.shared.WeatherRadarOverlay;

public final /* synthetic */ class AviationActivity$$ExternalSyntheticLambda34 implements WeatherRadarOverlay.StatusListener, TrackDetailsSheet.Action {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    /**
     * What f$1 must hold depends on which interface is called: a TextView for radar status, or an
     * Aircraft for the sheet action. A wrong pairing throws ClassCastException.
     */
    public final /* synthetic */ Object f$1;

    public /* synthetic */ AviationActivity$$ExternalSyntheticLambda34(Object obj, int i, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // global.omemo.app.miniapps.shared.WeatherRadarOverlay.StatusListener
    public final void onRadarStatus(boolean z, String str) {
        AviationActivity.$r8$lambda$t63h4DXz6izdRRIqF3TRmR5yuvA((AviationActivity) this.f$0, (TextView) this.f$1, z, str);
    }

    @Override // global.omemo.app.miniapps.shared.TrackDetailsSheet.Action
    public final void run() {
        switch (this.$r8$classId) {
            case 1:
                AviationActivity.$r8$lambda$uRVUg5QEaX6HYe_nNl2CYSCqvyY((AviationActivity) this.f$0, (Aircraft) this.f$1);
                break;
            default:
                AviationMiniAppPane.$r8$lambda$u6xeMzEG7WYpqjZUtT625Fpe7tU((AviationMiniAppPane) this.f$0, (Aircraft) this.f$1);
                break;
        }
    }
}
