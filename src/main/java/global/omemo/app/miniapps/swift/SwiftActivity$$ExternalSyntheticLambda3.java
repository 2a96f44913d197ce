package global.omemo.app.miniapps.swift;

import android.content.DialogInterface;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.ArrayList;

/**
 * One dialog listener serving several screens. $r8$classId chooses the action, f$0 holds the
 * activity and f$1 its argument.
 */
public final class SwiftActivity$$ExternalSyntheticLambda3 implements DialogInterface.OnClickListener {
    public final int $r8$classId;
    public final XmppActivity f$0;
    public final Object f$1;

    public SwiftActivity$$ExternalSyntheticLambda3(XmppActivity xmppActivity, Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = xmppActivity;
        this.f$1 = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.$r8$classId) {
            case 0:
                ((SwiftActivity) this.f$0).doDelete(((SwiftClient.Transfer) this.f$1).id);
                return;
            case 1:
                SwiftTransferDetailActivity.$r8$lambda$TsnHsRjVIorQireYOFPAV68fpok((SwiftTransferDetailActivity) this.f$0, (SwiftClient.Share) this.f$1, dialogInterface, i);
                return;
            // Every id other than 0 and 1 lands here, so f$0 and f$1 must then be a
            // SwiftTransferDetailActivity and an ArrayList, or the casts throw.
            default:
                SwiftTransferDetailActivity.$r8$lambda$Z_nJ0ow7FF7j8btAboU0a8kAa0c((SwiftTransferDetailActivity) this.f$0, (ArrayList) this.f$1, dialogInterface, i);
                return;
        }
    }
}
