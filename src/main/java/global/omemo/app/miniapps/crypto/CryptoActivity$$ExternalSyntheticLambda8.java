/*
 * Click listener tied to a CryptoActivity that forwards the clicked view to one of its handlers,
 * chosen by $r8$classId. Id 0 starts the QR scan and id 1 closes the screen. Any other id opens
 * the add-address dialog.
 */
package global.omemo.app.miniapps.crypto;

import android.view.View;

public final /* synthetic */ class CryptoActivity$$ExternalSyntheticLambda8 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ CryptoActivity f$0;

    public /* synthetic */ CryptoActivity$$ExternalSyntheticLambda8(CryptoActivity cryptoActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = cryptoActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                this.f$0.onScanClicked(view);
                return;
            case 1:
                this.f$0.onBackClicked(view);
                return;
            default:
                this.f$0.onAddClicked(view);
                return;
        }
    }
}
