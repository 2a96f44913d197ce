/*
 * Wraps one object and a case number into a Runnable, so that one class serves six deferred calls,
 * each taking a single activity or listener instance. run() chooses the call by $r8$classId and
 * casts f$0 to the type that target takes. A mismatched object throws ClassCastException only when
 * run.
 */
package global.omemo.app.miniapps.calls;

public final /* synthetic */ class DialerActivity$$ExternalSyntheticLambda3 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ DialerActivity$$ExternalSyntheticLambda3(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    public final void run() {
        int i = this.$r8$classId;
        Object obj = this.f$0;
        switch (i) {
            case 0:
                DialerActivity.loadCallerIdsFrom((DialerActivity) obj);
                return;
            case 1:
                OutboundCallsActivity$1.$r8$lambda$T5_iOsOz8dLsOUjqQJjrIQzhqpw((OutboundCallsActivity$1) obj);
                return;
            case 2:
                BuyNumberActivity.$r8$lambda$w1I1hrSSIzd_nRtpz0sUikHj7hc((BuyNumberActivity) obj);
                return;
            case 3:
                SmsComposeActivity.$r8$lambda$Qymf_lZcl_K1wKhnDsqJlB9cC9U((SmsComposeActivity) obj);
                return;
            case 4:
                SmsThreadListActivity.$r8$lambda$GBhBqgdl5km75CpwwqOCor62Kj8((SmsThreadListActivity) obj);
                return;
            // Every id outside 0 to 4 lands here, not only 5.
            default:
                VoicemailListActivity.$r8$lambda$MsgLokXQ_TSBs_OI_EgjBV4qki4((VoicemailListActivity) obj);
                return;
        }
    }
}
