/*
 * Runnable that calls one of three CryptoActivity methods on the stored activity, picked by
 * $r8$classId. Id 0 advances the alert banner, id 1 acknowledges pending alerts, and any other
 * value runs the background data load.
 */
package global.omemo.app.miniapps.crypto;

public final /* synthetic */ class CryptoActivity$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ CryptoActivity f$0;

    public /* synthetic */ CryptoActivity$$ExternalSyntheticLambda0(CryptoActivity cryptoActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = cryptoActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                this.f$0.cycleAlertBanner();
                return;
            case 1:
                this.f$0.autoAckPendingAlerts();
                return;
            default:
                this.f$0.loadDataInBackground();
                return;
        }
    }
}
