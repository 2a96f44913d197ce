/*
 * Runnable that calls a one-argument helper on the object it holds. Ids 0 and 1 reach two
 * different AviationActivity helpers, and any other id reaches the map-ready follow-up in
 * AviationActivity$2.
 */
package global.omemo.app.miniapps.aviation;

public final /* synthetic */ class AviationActivity$$ExternalSyntheticLambda13 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    /**
     * Typed as Object because its class depends on the id. A mismatch fails with
     * ClassCastException when run, not when constructed.
     */
    public final /* synthetic */ Object f$0;

    public /* synthetic */ AviationActivity$$ExternalSyntheticLambda13(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                AviationActivity.$r8$lambda$5fAkFurKz3v2Xz1_8C2LZHAwY2E((AviationActivity) this.f$0);
                break;
            case 1:
                AviationActivity.$r8$lambda$_EPN3DnAm6xVmPxmzuKy5XVupHA((AviationActivity) this.f$0);
                break;
            default:
                AviationActivity$2.$r8$lambda$VILpa68lfnVgE7wurq_CTZUUe40((AviationActivity$2) this.f$0);
                break;
        }
    }
}
