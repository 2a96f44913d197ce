package im.conversations.android.model;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.utils.XEP0392Helper;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.Jid;

import im.conversations.android.xmpp.model.bookmark2.Extensions;

import java.util.ArrayList;
import java.util.List;

/** An account's bookmark of a room (XEP-0402), kept in its PEP node; the values come from the subclass. */
public abstract class Bookmark {

    public abstract Jid getAddress();

    public abstract Account getAccount();

    public abstract boolean isAutoJoin();

    public abstract String getName();

    public abstract String getNick();

    public abstract String getPassword();

    public abstract Extensions getExtensions();

    /** The occupant address to join as: the room with the bookmark's nick, else the account's user name. */
    public Jid getFullAddress() {
        final String nick = getNick();
        return Jid.of(getAddress().asBareJid() + "/" + (nick == null || nick.isEmpty() ? getAccount().jid.getLocal() : nick));
    }

    public int getAvatarBackgroundColor() {
        return XEP0392Helper.rgbFromNick(getAddress().asBareJid().toString());
    }

    /** Its name, else the room's local part. */
    public String getDisplayName() {
        final String name = getName();
        return name == null || name.trim().isEmpty() ? getAddress().getLocal() : name.trim();
    }

    /** The tags that its extensions carry ({@code <tag>} children). */
    public List getTags() {
        final List<String> tags = new ArrayList<>();
        if (getExtensions() == null) return tags;
        for (Element child : getExtensions().getChildren()) {
            if ("tag".equals(child.getName()) && child.getContent() != null) tags.add(child.getContent());
        }
        return tags;
    }
}
