package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.Jid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An account's contacts by bare address. */
public class Roster {

    private final Account account;
    private final Map<Jid, Contact> contacts = new ConcurrentHashMap<>();

    Roster(Account account) {
        this.account = account;
    }

    /** The contact for {@code jid}, made (not yet in the roster) when there is none. */
    public Contact getContact(Jid jid) {
        return contacts.computeIfAbsent(jid.asBareJid(), j -> new Contact(account, j));
    }

    /** The contacts that are in the server's roster. */
    public List<Contact> getContacts() {
        final List<Contact> list = new ArrayList<>();
        for (Contact contact : contacts.values()) if (contact.inRoster) list.add(contact);
        list.sort((a, b) -> a.getDisplayName().compareToIgnoreCase(b.getDisplayName()));
        return list;
    }
}
