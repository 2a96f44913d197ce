/*
 * A Runnable that captures an activity plus four values and, when run, forwards them to one of two
 * activity methods chosen by $r8$classId. Each constructor fixes $r8$classId, so the call it makes
 * is decided when the object is built. Case 0 passes an entry type, amount, description and
 * timestamp to AddEntryActivity.submitEntry. Any other value goes to a BookDetailActivity method
 * with two strings and two BigDecimal values.
 */
package global.omemo.app.miniapps.books;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.math.BigDecimal;

public final /* synthetic */ class AddEntryActivity$$ExternalSyntheticLambda2 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ XmppActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ BigDecimal f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ Object f$4;

    /**
     * Sets $r8$classId to 0, so run() treats f$0 as an AddEntryActivity and f$4 as a String.
     */
    public /* synthetic */ AddEntryActivity$$ExternalSyntheticLambda2(AddEntryActivity activity, String type,
            BigDecimal amount, String description, String occurredAt) {
        this.$r8$classId = 0;
        this.f$0 = activity;
        this.f$1 = type;
        this.f$2 = amount;
        this.f$3 = description;
        this.f$4 = occurredAt;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                ((AddEntryActivity) this.f$0).submitEntry(this.f$1, this.f$2, this.f$3, (String) this.f$4);
                return;
            default:
                // The second constructor stores its second string in f$3 and its first amount in
                // f$2, so this call passes the arguments back in constructor order: text,
                // otherText, amount, otherAmount.
                BookDetailActivity.$r8$lambda$2vW9PLH1jXS5CfdUP1uwY6mRlTE((BookDetailActivity) this.f$0, this.f$1, this.f$3, this.f$2, (BigDecimal) this.f$4);
                return;
        }
    }

    public /* synthetic */ AddEntryActivity$$ExternalSyntheticLambda2(BookDetailActivity activity, String text,
            String otherText, BigDecimal amount, BigDecimal otherAmount) {
        // Any instance built here takes the default branch, so f$0 must be a BookDetailActivity
        // and f$4 a BigDecimal or the casts in run() throw.
        this.$r8$classId = 1;
        this.f$0 = activity;
        this.f$1 = text;
        this.f$3 = otherText;
        this.f$2 = amount;
        this.f$4 = otherAmount;
    }
}
