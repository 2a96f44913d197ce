/*
 * View click listener that serves seventeen separate click actions of AviationActivity. The class
 * id given at construction chooses which static helper receives the activity and the clicked view.
 * Ids 0 through 15 each map to their own helper. Every other id, including 16 and any negative
 * value, falls to the default branch, so an out-of-range id runs the last action instead of
 * failing. The id field is final, so each instance stays bound to one action for its whole life.
 */
package global.omemo.app.miniapps.aviation;

import android.view.View;

public final /* synthetic */ class AviationActivity$$ExternalSyntheticLambda2 implements View.OnClickListener {
    /**
     * Read on every click. For example, an instance built with id 3 calls the fourth helper each
     * time, and one built with 99 calls the default helper.
     */
    public final /* synthetic */ int $r8$classId;
    /**
     * The activity that every click is delivered to. It stays referenced for as long as the view
     * keeps this listener.
     */
    public final /* synthetic */ AviationActivity f$0;

    public /* synthetic */ AviationActivity$$ExternalSyntheticLambda2(AviationActivity aviationActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = aviationActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                AviationActivity.$r8$lambda$UPBSqhI6eMJfG5zuOS4MG_80Ajg(this.f$0, view);
                break;
            case 1:
                AviationActivity.$r8$lambda$7GlblgR42Hv40bcMvuLRwUDlPPY(this.f$0, view);
                break;
            case 2:
                AviationActivity.$r8$lambda$o2Vs0vp5AHWLR_05jukbGuGp25g(this.f$0, view);
                break;
            case 3:
                AviationActivity.$r8$lambda$QNyanru3A1YrjkT0_QW4V5hJkwk(this.f$0, view);
                break;
            case 4:
                AviationActivity.$r8$lambda$T01a2KKLDRnYC9_6uCM86bsJJHw(this.f$0, view);
                break;
            case 5:
                AviationActivity.$r8$lambda$O3f6QlqAdy0p4dmUDd4bVRCNqGM(this.f$0, view);
                break;
            case 6:
                AviationActivity.$r8$lambda$7sbG_BF7L__qrFEowJdg52bRjFw(this.f$0, view);
                break;
            case 7:
                AviationActivity.$r8$lambda$buPr9egwiKb2Ol6D_PgVUi3CFwA(this.f$0, view);
                break;
            case 8:
                AviationActivity.$r8$lambda$necKmH8nNHWR6fZ9MyqNgJp_6MY(this.f$0, view);
                break;
            case 9:
                AviationActivity.$r8$lambda$hwSOkzKY6vPkgbKYrpxyR1V9_rs(this.f$0, view);
                break;
            case 10:
                AviationActivity.$r8$lambda$lbxUp_LQq3n_ENnZ91FkIonARk8(this.f$0, view);
                break;
            case 11:
                AviationActivity.$r8$lambda$zKI46SjJ358uke_uj3T1hOXj9gs(this.f$0, view);
                break;
            case 12:
                AviationActivity.$r8$lambda$0LB_Ws_fS7Tk0HEi3W3o9s27Uqo(this.f$0, view);
                break;
            case 13:
                AviationActivity.$r8$lambda$I1UudFLnV8PnaTGRlitVC6OX_jk(this.f$0, view);
                break;
            case 14:
                AviationActivity.$r8$lambda$NiVAgp64r_v1PuY8xLuoqEcuJE0(this.f$0, view);
                break;
            case 15:
                AviationActivity.$r8$lambda$ay6fD0NNyy4H_uEERzke5s_gRIw(this.f$0, view);
                break;
            default:
                AviationActivity.$r8$lambda$3gkREseNgLLwPDKnKkA7tzzMxpE(this.f$0, view);
                break;
        }
    }
}
