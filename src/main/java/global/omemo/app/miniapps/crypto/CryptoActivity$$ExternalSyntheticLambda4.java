/*
 * Runnable that carries a CryptoActivity and one Serializable argument, and lets $r8$classId pick
 * the call. Id 0 casts the argument to an ArrayList and acknowledges those alert ids in the
 * background. Any other id casts it to a String and reports it as an add-watch result.
 */
package global.omemo.app.miniapps.crypto;

import java.io.Serializable;
import java.util.ArrayList;

public final /* synthetic */ class CryptoActivity$$ExternalSyntheticLambda4 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ CryptoActivity f$0;
    public final /* synthetic */ Serializable f$1;

    public /* synthetic */ CryptoActivity$$ExternalSyntheticLambda4(CryptoActivity cryptoActivity, Serializable serializable, int i) {
        this.$r8$classId = i;
        this.f$0 = cryptoActivity;
        this.f$1 = serializable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                this.f$0.acknowledgeAlertsInBackground((ArrayList) this.f$1);
                return;
            default:
                this.f$0.onAddWatchResult((String) this.f$1);
                return;
        }
    }
}
