package im.conversations.android.xmpp.model.muc;

/** A MUC occupant's long-lived standing in the room (XEP-0045), lowest first. */
public enum Affiliation {
    OUTCAST,
    NONE,
    MEMBER,
    ADMIN,
    OWNER
}
