package im.conversations.android.xmpp.model.muc;

/** A MUC occupant's role for the current visit (XEP-0045); NONE means not in the room. */
public enum Role {
    NONE,
    VISITOR,
    PARTICIPANT,
    MODERATOR
}
