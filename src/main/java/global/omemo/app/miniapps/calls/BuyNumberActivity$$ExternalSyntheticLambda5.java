/*
 * A dialog click listener that keeps an activity and an integer id, and on click forwards the
 * dialog and the pressed button either to BuyNumberActivity's done handler (id 0) or to a
 * MyNumbersActivity handler (any other id). The activity must have the type that its id selects,
 * or the cast throws.
 */
package global.omemo.app.miniapps.calls;

import android.content.DialogInterface;

import eu.pelnemex.conversations.ui.XmppActivity;

public final /* synthetic */ class BuyNumberActivity$$ExternalSyntheticLambda5 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int id;
    public final /* synthetic */ XmppActivity activity;

    public /* synthetic */ BuyNumberActivity$$ExternalSyntheticLambda5(XmppActivity activity, int classId) {
        this.id = classId;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.id) {
            case 0:
                ((BuyNumberActivity) this.activity).onPurchaseDoneClick(dialogInterface, which);
                return;
            default:
                MyNumbersActivity.$r8$lambda$RkujW5RnTGpfIy3ZWt1n6WDJIA8((MyNumbersActivity) this.activity, dialogInterface, which);
                return;
        }
    }
}
