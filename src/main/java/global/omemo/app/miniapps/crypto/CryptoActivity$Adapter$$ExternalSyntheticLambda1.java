/*
 * Row click listener that holds an adapter and the row's item and casts both at click time
 * according to $r8$classId. Id 0 opens the detail screen for a CryptoActivity watch row. Any other
 * id passes a CryptoAddressDetailActivity transaction row and the clicked view to a static method
 * of its TxAdapter.
 */
package global.omemo.app.miniapps.crypto;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final /* synthetic */ class CryptoActivity$Adapter$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ RecyclerView.Adapter f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ CryptoActivity$Adapter$$ExternalSyntheticLambda1(RecyclerView.Adapter adapter, Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = adapter;
        this.f$1 = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                ((CryptoActivity.Adapter) this.f$0).openDetail((CryptoClient.Watch) this.f$1, view);
                return;
            default:
                CryptoAddressDetailActivity.TxAdapter.$r8$lambda$nGB6sN3OKZq3xidAl8cgBS7qT30((CryptoAddressDetailActivity.TxAdapter) this.f$0, (CryptoClient.Tx) this.f$1, view);
                return;
        }
    }
}
