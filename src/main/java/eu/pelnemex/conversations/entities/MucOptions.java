package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.Jid;

import im.conversations.android.xmpp.model.muc.Affiliation;
import im.conversations.android.xmpp.model.muc.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A group chat's room state: our own occupant, the other occupants and whether we are joined. */
public class MucOptions {

    /** One occupant of the room. */
    public static class User implements eu.pelnemex.conversations.services.AvatarService.Avatar {
        /** room@service/nick */
        public Jid fullJid;
        /** The occupant's own address, when the room discloses it (non-anonymous rooms). */
        public Jid realJid;
        public Role role = Role.NONE;
        public Affiliation affiliation = Affiliation.NONE;

        /** Whether the occupant's affiliation is {@code affiliation} or higher. */
        public boolean ranks(Affiliation affiliation) {
            return this.affiliation.compareTo(affiliation) >= 0;
        }

        /** The nick. */
        public String resource() {
            return fullJid == null ? null : fullJid.getResource();
        }

        public String getDisplayName() {
            return resource();
        }
    }

    /** The room's configuration: only members may join; occupants see each other's real addresses. */
    public boolean membersOnly;
    public boolean nonAnonymous;
    private final List<User> users = new ArrayList<>();
    private User self;
    private boolean participating;

    public User getSelf() {
        return self;
    }

    /** The occupant who sent {@code message} (its counterpart is room@service/nick). */
    public User getUser(Message message) {
        final Jid from = message.getCounterpart();
        if (from == null) return null;
        synchronized (users) {
            for (User user : users) {
                if (from.equals(user.fullJid)) return user;
            }
        }
        return null;
    }

    public Collection<User> getUsers() {
        synchronized (users) {
            return new ArrayList<>(users);
        }
    }

    /** Whether we are joined to the room. */
    public boolean participating() {
        return participating;
    }

    /** Our own occupant once the room took our join, or null when we left it. */
    public void setSelf(User self) {
        this.self = self;
        this.participating = self != null;
    }

    /** Adds an occupant, or replaces the one with the same room address. */
    public void updateUser(User user) {
        synchronized (users) {
            users.removeIf(u -> u.fullJid != null && u.fullJid.equals(user.fullJid));
            users.add(user);
        }
    }
}
