package global.omemo.app.miniapps.swift;

import android.content.DialogInterface;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.ArrayList;

/**
 * One dialog listener serving several screens. classId chooses the action, activity holds the
 * activity and argument its argument.
 */
public final class SwiftDialogListener implements DialogInterface.OnClickListener {
    public final int classId;
    public final XmppActivity activity;
    public final Object argument;

    public SwiftDialogListener(XmppActivity xmppActivity, Object obj, int i) {
        this.classId = i;
        this.activity = xmppActivity;
        this.argument = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.classId) {
            case 0:
                ((SwiftActivity) this.activity).doDelete(((SwiftClient.Transfer) this.argument).id);
                return;
            case 1:
                SwiftTransferDetailActivity.$r8$lambda$TsnHsRjVIorQireYOFPAV68fpok((SwiftTransferDetailActivity) this.activity, (SwiftClient.Share) this.argument, dialogInterface, i);
                return;
            // Every id other than 0 and 1 lands here, so activity and argument must then be a
            // SwiftTransferDetailActivity and an ArrayList, or the casts throw.
            default:
                SwiftTransferDetailActivity.$r8$lambda$Z_nJ0ow7FF7j8btAboU0a8kAa0c((SwiftTransferDetailActivity) this.activity, (ArrayList) this.argument, dialogInterface, i);
                return;
        }
    }
}
