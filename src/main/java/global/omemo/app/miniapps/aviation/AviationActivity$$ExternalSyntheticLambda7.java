/*
 * Click listener that forwards the clicked view together with one held value to a helper. Id 0
 * goes to AviationActivity with a TextView, id 1 goes to AirportBoardAdapter with an Aircraft, and
 * any other id goes to the watch adapter with a Watch.
 */
package global.omemo.app.miniapps.aviation;

import android.view.View;
import android.widget.TextView;

public final /* synthetic */ class AviationActivity$$ExternalSyntheticLambda7 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    /**
     * The type this must have follows from the id, as listed in onClick. The cast is checked only
     * when a click arrives.
     */
    public final /* synthetic */ Object f$1;

    public /* synthetic */ AviationActivity$$ExternalSyntheticLambda7(Object obj, int i, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                AviationActivity.$r8$lambda$y5T0iOCBwp47pPXeVCbIsDnSDgg((AviationActivity) this.f$0, (TextView) this.f$1, view);
                break;
            case 1:
                AirportBoardAdapter.$r8$lambda$nUTgA8KsvLLpf4v8MMw2PEcpm84((AirportBoardAdapter) this.f$0, (Aircraft) this.f$1, view);
                break;
            default:
                AviationWatchAdapters.WatchAdapter.$r8$lambda$TSCAtWWrf1Quu5eDJ9VgzUnhFdA((AviationWatchAdapters.WatchAdapter) this.f$0, (AviationWatchStore.Watch) this.f$1, view);
                break;
        }
    }
}
