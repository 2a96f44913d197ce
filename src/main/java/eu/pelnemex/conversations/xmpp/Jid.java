package eu.pelnemex.conversations.xmpp;

import androidx.annotation.NonNull;

import java.util.Locale;

/** An XMPP address, {@code [local@]domain[/resource]}; local part and domain compare in lower case. */
public final class Jid {

    private static final String LOCAL_FORBIDDEN = "\"&'/:<>@ ";

    private final String local;
    private final String domain;
    private final String resource;

    private Jid(String local, String domain, String resource) {
        this.local = local;
        this.domain = domain;
        this.resource = resource;
    }

    /** Parses an address; throws IllegalArgumentException when it is not one. */
    public static Jid of(String input) {
        if (input == null || input.isEmpty() || input.length() > 3071) {
            throw new IllegalArgumentException("empty or too long address");
        }
        final int slash = input.indexOf('/');
        final String bare = slash < 0 ? input : input.substring(0, slash);
        final String resource = slash < 0 ? null : input.substring(slash + 1);
        final int at = bare.lastIndexOf('@');
        final String local = at < 0 ? null : bare.substring(0, at);
        final String domain = (at < 0 ? bare : bare.substring(at + 1)).toLowerCase(Locale.ROOT);
        if (local != null) {
            if (local.isEmpty() || local.length() > 1023) throw new IllegalArgumentException("bad local part");
            for (char c : local.toCharArray()) {
                if (LOCAL_FORBIDDEN.indexOf(c) >= 0 || Character.isISOControl(c)) {
                    throw new IllegalArgumentException("bad character in local part");
                }
            }
        }
        if (domain.isEmpty() || domain.length() > 1023 || domain.startsWith(".") || domain.endsWith(".")
                || domain.contains("..")) {
            throw new IllegalArgumentException("bad domain");
        }
        for (char c : domain.toCharArray()) {
            if (Character.isWhitespace(c) || Character.isISOControl(c) || "@/\"&'<>:".indexOf(c) >= 0) {
                throw new IllegalArgumentException("bad character in domain");
            }
        }
        if (resource != null && (resource.isEmpty() || resource.length() > 1023)) {
            throw new IllegalArgumentException("bad resource");
        }
        return new Jid(local == null ? null : local.toLowerCase(Locale.ROOT), domain, resource);
    }

    /** An address typed by a person: surrounding blanks and an {@code xmpp:} prefix are dropped. */
    public static Jid ofUserInput(String input) {
        String s = input == null ? "" : input.trim();
        if (s.regionMatches(true, 0, "xmpp:", 0, 5)) s = s.substring(5);
        return of(s);
    }

    public Jid asBareJid() {
        return resource == null ? this : new Jid(local, domain, null);
    }

    public boolean isBareJid() {
        return resource == null;
    }

    public String getLocal() {
        return local;
    }

    public String getDomain() {
        return domain;
    }

    public String getResource() {
        return resource;
    }

    @NonNull
    @Override
    public String toString() {
        return (local == null ? "" : local + "@") + domain + (resource == null ? "" : "/" + resource);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Jid && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
