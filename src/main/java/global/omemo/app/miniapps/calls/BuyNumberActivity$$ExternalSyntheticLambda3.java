/*
 * A single Runnable that stores an activity and two payload values and, when run, forwards them to
 * one of eight activity callbacks chosen by the integer id. The four-argument constructor lets the
 * caller choose the id, while the three-argument one always selects id 1. Each case casts the
 * stored fields to the types its target expects, so a mismatch between the id and the payload
 * types makes run throw ClassCastException.
 */
package global.omemo.app.miniapps.calls;

import android.widget.TextView;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.List;

public final /* synthetic */ class BuyNumberActivity$$ExternalSyntheticLambda3 implements Runnable {
    public final /* synthetic */ int id;
    public final /* synthetic */ Object second;
    public final /* synthetic */ Object first;
    public final /* synthetic */ XmppActivity activity;

    /**
     * Stores the second argument in second and the third in first, and case 1 passes second before
     * first, so the target receives them in this constructor's argument order.
     */
    public /* synthetic */ BuyNumberActivity$$ExternalSyntheticLambda3(MyNumbersActivity activity, String secondValue, String firstValue) {
        this.id = 1;
        this.activity = activity;
        this.second = secondValue;
        this.first = firstValue;
    }

    public /* synthetic */ BuyNumberActivity$$ExternalSyntheticLambda3(XmppActivity activity, Object first, Object second, int classId) {
        this.id = classId;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.id) {
            // Calls the package-private result handler on BuyNumberActivity, with first as the
            // purchased number and second as the error text.
            case 0:
                ((BuyNumberActivity) this.activity).onPurchaseResult((VoipClient.OwnedNumber) this.first, (String) this.second);
                return;
            case 1:
                MyNumbersActivity.$r8$lambda$HFu6_kLbmDLYtW5btcTEXvgWvF0((MyNumbersActivity) this.activity, (String) this.second, (String) this.first);
                return;
            case 2:
                OutboundCallsActivity.$r8$lambda$CdHP6_vvKNh8kdc0Cvo_TVspagA((OutboundCallsActivity) this.activity, (List) this.first, (String) this.second);
                return;
            case 3:
                SmsComposeActivity.$r8$lambda$quJSQM3EBm3uSuxLkJEcheijxz0((SmsComposeActivity) this.activity, (List) this.first, (String) this.second);
                return;
            case 4:
                SmsConversationActivity.$r8$lambda$oQNrDttxHOhBSF3JCf8SFcwjJU8((SmsConversationActivity) this.activity, (VoipClient.SmsThreadPage) this.first, (String) this.second);
                return;
            case 5:
                SmsThreadListActivity.$r8$lambda$w3Iv0d8fZ374JfUYJWYD7yKpisQ((SmsThreadListActivity) this.activity, (List) this.first, (String) this.second);
                return;
            case 6:
                VoicemailListActivity.$r8$lambda$IWxAh5rIkzwn7CgKQcfKWHcKQlg((VoicemailListActivity) this.activity, (List) this.first, (String) this.second);
                return;
            // Every id outside 0 to 6 lands here, so an unexpected id goes to the voicemail
            // callback rather than being ignored.
            default:
                VoicemailListActivity.$r8$lambda$A4KPOO3VyMlJa_DtCbJwwcYb53Q((VoicemailListActivity) this.activity, (VoipClient.Voicemail) this.first, (TextView) this.second);
                return;
        }
    }
}
