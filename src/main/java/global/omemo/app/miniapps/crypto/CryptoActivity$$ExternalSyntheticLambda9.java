/*
 * Dismiss listener that stores an activity under the shared XmppActivity type and casts it
 * according to $r8$classId. Id 0 treats it as a CryptoActivity and clears the add-dialog field
 * references. Ids 1 and above treat it as a SwiftTransferDetailActivity and pass it, with the
 * dismissed dialog, to one of two static methods of that class.
 */
package global.omemo.app.miniapps.crypto;

import android.content.DialogInterface;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.miniapps.swift.SwiftTransferDetailActivity;

public final /* synthetic */ class CryptoActivity$$ExternalSyntheticLambda9 implements DialogInterface.OnDismissListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ XmppActivity f$0;

    public /* synthetic */ CryptoActivity$$ExternalSyntheticLambda9(XmppActivity xmppActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = xmppActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.$r8$classId) {
            case 0:
                ((CryptoActivity) this.f$0).onAddDialogDismissed(dialogInterface);
                return;
            case 1:
                SwiftTransferDetailActivity.$r8$lambda$JzzWfhusRVACYsGwKdZQ_enohXA((SwiftTransferDetailActivity) this.f$0, dialogInterface);
                return;
            default:
                SwiftTransferDetailActivity.$r8$lambda$uT7SwniX69bdMFPPd0rhHV8v7Mg((SwiftTransferDetailActivity) this.f$0, dialogInterface);
                return;
        }
    }
}
