package global.omemo.app.ptt;

import java.util.Objects;

final class PttControlPolicy {

    private PttControlPolicy() {
    }

    /**
     * Accepts an arm request only while a pending sender exists. When the sender account is bound,
     * the incoming sender must match the pending one.
     */
    public static boolean acceptArmRequest(String incomingSenderId, String pendingSenderId,
                                           boolean boundSenderAccount) {
        return pendingSenderId != null
                && (Objects.equals(incomingSenderId, pendingSenderId) || !boundSenderAccount);
    }

    public static boolean mayEmitControl(boolean hasAccount, boolean ready) {
        return hasAccount && ready;
    }

    public static boolean mayReceiveLiveBurst(boolean pttEnabled, boolean joined) {
        return pttEnabled && joined;
    }

    public static boolean maySetGroupEnabled(boolean visible, boolean mucAdmin, boolean accountOwner) {
        return visible;
    }
}
