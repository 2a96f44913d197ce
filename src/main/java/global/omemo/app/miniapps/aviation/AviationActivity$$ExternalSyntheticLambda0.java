/*
 * Dialog click listener that holds an owner, an array of item strings and an aircraft. On each
 * click it passes those three values, the dialog and the clicked index to a static helper on
 * AviationActivity or on AviationMiniAppPane, chosen by the stored class id.
 */
package global.omemo.app.miniapps.aviation;

import android.content.DialogInterface;

public final /* synthetic */ class AviationActivity$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
    /**
     * A value of 0 routes to AviationActivity and any other value routes to AviationMiniAppPane.
     * f$0 must be an instance of the matching class, or the cast in onClick throws
     * ClassCastException.
     */
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ String[] f$1;
    public final /* synthetic */ Aircraft f$2;

    public /* synthetic */ AviationActivity$$ExternalSyntheticLambda0(Object owner, String[] items, Aircraft aircraft, int i) {
        this.$r8$classId = i;
        this.f$0 = owner;
        this.f$1 = items;
        this.f$2 = aircraft;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.$r8$classId) {
            case 0:
                AviationActivity.$r8$lambda$Qm1IcV1CoJvUQ4AbVZmVguu0a6A((AviationActivity) this.f$0, this.f$1, this.f$2, dialogInterface, i);
                break;
            default:
                AviationMiniAppPane.$r8$lambda$GH6dEzTtDAqQkkoTJNKRYxLa3Mw((AviationMiniAppPane) this.f$0, this.f$1, this.f$2, dialogInterface, i);
                break;
        }
    }
}
