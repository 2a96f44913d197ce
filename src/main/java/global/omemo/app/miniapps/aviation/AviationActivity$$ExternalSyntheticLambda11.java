/*
 * Runnable that holds an AviationActivity and a string and, when run, passes both to one of two
 * static AviationActivity helpers. Class id 0 picks the first helper and any other value picks the
 * second.
 */
package global.omemo.app.miniapps.aviation;

public final /* synthetic */ class AviationActivity$$ExternalSyntheticLambda11 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ AviationActivity f$0;
    /**
     * Set once at construction and reused on every run, so running the same instance twice repeats
     * the call with the same string.
     */
    public final /* synthetic */ String f$1;

    public /* synthetic */ AviationActivity$$ExternalSyntheticLambda11(AviationActivity aviationActivity, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = aviationActivity;
        this.f$1 = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                AviationActivity.$r8$lambda$8Mzre4odq_lr5q_ZdZAfKZaQlOI(this.f$0, this.f$1);
                break;
            default:
                AviationActivity.$r8$lambda$Y8XDOv1aK9RDO6jaMSCR4YMIP1U(this.f$0, this.f$1);
                break;
        }
    }
}
