/*
 * Runnable that holds one TextInputLayout and dispatches on $r8$classId. Id 0 clears the field's
 * error through CryptoActivity.clearFieldError, and id 1 asks the layout's edit text to lay itself
 * out again. Any other id passes the layout to a static method of SwiftTransferDetailActivity.
 */
package global.omemo.app.miniapps.crypto;

import com.google.android.material.textfield.TextInputLayout;

import global.omemo.app.miniapps.swift.SwiftTransferDetailActivity;

public final /* synthetic */ class CryptoActivity$$ExternalSyntheticLambda7 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ TextInputLayout f$0;

    public /* synthetic */ CryptoActivity$$ExternalSyntheticLambda7(TextInputLayout textInputLayout, int i) {
        this.$r8$classId = i;
        this.f$0 = textInputLayout;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                CryptoActivity.clearFieldError(this.f$0);
                return;
            case 1:
                this.f$0.getEditText().requestLayout();
                return;
            default:
                SwiftTransferDetailActivity.$r8$lambda$wrl5Qn_Z7_OAxoETElLVU8GESLY(this.f$0);
                return;
        }
    }
}
