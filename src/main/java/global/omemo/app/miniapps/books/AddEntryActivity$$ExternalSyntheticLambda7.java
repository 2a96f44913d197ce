/*
 * A Runnable that holds one activity and one value, and when run sends that value to a method
 * chosen by $r8$classId. It can show an AddEntryActivity submit error, make one of two
 * InventoryHistoryActivity calls, or call a SecureBackupDialogs method with a ProgressDialog.
 */
package global.omemo.app.miniapps.books;

import android.app.Activity;
import android.app.ProgressDialog;

public final /* synthetic */ class AddEntryActivity$$ExternalSyntheticLambda7 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Activity f$0;
    public final /* synthetic */ Object f$1;

    /**
     * The caller picks the branch through i: 0, 1 and 2 select the first three cases, and any
     * other value falls to the SecureBackupDialogs call.
     */
    public /* synthetic */ AddEntryActivity$$ExternalSyntheticLambda7(Activity activity, Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = activity;
        this.f$1 = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                ((AddEntryActivity) this.f$0).showSubmitError((String) this.f$1);
                return;
            case 1:
                InventoryHistoryActivity.$r8$lambda$EX23teOGOkoM3Guq9Jt8R1eQcLc((InventoryHistoryActivity) this.f$0, (String) this.f$1);
                return;
            case 2:
                InventoryHistoryActivity.$r8$lambda$iDJT_km5oqHyIl__WkpdeE3rQFE((InventoryHistoryActivity) this.f$0, (InventoryAdjustDialog.Result) this.f$1);
                return;
            default:
                // Only this branch leaves f$0 as a plain Activity instead of casting it to a
                // concrete activity type.
                SecureBackupDialogs.$r8$lambda$m8A_X1jWH3FuVSPlAJnaMqYGmcE(this.f$0, (ProgressDialog) this.f$1);
                return;
        }
    }
}
