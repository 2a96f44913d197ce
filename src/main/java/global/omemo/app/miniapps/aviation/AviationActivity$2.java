/*
 * Map listener for AviationActivity. When the map is ready, it shows a loading status and posts a
 * task to the activity's ui handler. That task applies any pending center and then resubscribes to
 * the visible area. When the map is unavailable, it shows a connection message instead.
 */
package global.omemo.app.miniapps.aviation;

import global.omemo.app.miniapps.shared.OperationalMapController;

class AviationActivity$2 implements OperationalMapController.Listener {
    final /* synthetic */ AviationActivity this$0;

    public static void $r8$lambda$VILpa68lfnVgE7wurq_CTZUUe40(AviationActivity$2 listener) {
        listener._lambda$onMapReady$0();
    }

    public AviationActivity$2(AviationActivity activity) {
        this.this$0 = activity;
    }

    private void _lambda$onMapReady$0() {
        this.this$0.applyPendingCenter();
        this.this$0.resubscribeToVisibleArea();
    }

    @Override // global.omemo.app.miniapps.shared.OperationalMapController.Listener
    public void onMapReady() {
        this.this$0.setStatus("Loading ADS-B…");
        // Posting defers the centering and resubscription to a later pass of the ui queue instead
        // of running them inside onMapReady. Id 2 selects the AviationActivity$2 branch of the
        // runnable.
        this.this$0.ui.post(new AviationActivity$$ExternalSyntheticLambda13(2, this));
    }

    @Override // global.omemo.app.miniapps.shared.OperationalMapController.Listener
    public void onMapUnavailable() {
        this.this$0.setStatus("Map unavailable · check connection");
    }
}
