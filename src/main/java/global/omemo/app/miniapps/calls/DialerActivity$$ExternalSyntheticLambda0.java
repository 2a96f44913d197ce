/*
 * Packs a context, one argument and a case number into a Runnable, so that one class can carry
 * nine different deferred calls into the calls activities and TwilioVoiceClient. run() picks the
 * target by $r8$classId and casts f$0 and f$1 to the types that target takes. If a case number is
 * paired with the wrong objects, the cast throws ClassCastException when the runnable runs, not
 * when it is built.
 */
package global.omemo.app.miniapps.calls;

import android.content.Context;

import java.util.List;

public final /* synthetic */ class DialerActivity$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Context f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ DialerActivity$$ExternalSyntheticLambda0(Context context, Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = context;
        this.f$1 = obj;
    }

    public final void run() {
        int i = this.$r8$classId;
        Object obj = this.f$1;
        Context context = this.f$0;
        switch (i) {
            case 0:
                DialerActivity.handleCallerIdsFrom((DialerActivity) context, (List) obj);
                return;
            case 1:
                BuyNumberActivity.$r8$lambda$Nd966udQEp_xl4gAPl_ZR7KQ7Hc((BuyNumberActivity) context, (List) obj);
                return;
            case 2:
                MyNumbersActivity.$r8$lambda$aY0Rx5xB7EcM2gjzraQso_LD788((MyNumbersActivity) context, (VoipClient.OwnedNumber) obj);
                return;
            case 3:
                MyNumbersActivity.$r8$lambda$nw_KKlhaLfhNtGSa591fBipNuhI((MyNumbersActivity) context, (CallsClient.VerifiedCallerId) obj);
                return;
            case 4:
                MyNumbersActivity.$r8$lambda$RPlr1rvU96PUS2Dq2KqTA9sF6Fc((MyNumbersActivity) context, (String) obj);
                return;
            case 5:
                OutboundCallsActivity.$r8$lambda$Mrq6qwuagRVddv3u0pMLSv_8_o0((OutboundCallsActivity) context, (List) obj);
                return;
            case 6:
                OutboundCallsActivity.$r8$lambda$p4Y9T_p0h_uaRvrPJbD6lMW37co((OutboundCallsActivity) context, (CallsClient.Balance) obj);
                return;
            case 7:
                // Case 7 is the only one that passes the Context without a cast, so any Context
                // works there.
                TwilioVoiceClient.$r8$lambda$XHSdqhGoRr7RQa9g_9_DPJTuubE(context, (String) obj);
                return;
            // Every id outside 0 to 7 falls here, not only 8, so an unexpected id still runs the
            // VoicemailListActivity call rather than doing nothing.
            default:
                VoicemailListActivity.$r8$lambda$yN6w_FjchxUIrr_gY9ySQmOx1pg((VoicemailListActivity) context, (String) obj);
                return;
        }
    }
}
