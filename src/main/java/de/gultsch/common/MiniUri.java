package de.gultsch.common;

import android.net.Uri;

import eu.pelnemex.conversations.xmpp.Jid;

/** An opened link: an {@code xmpp:} address, or a web link that may carry one. */
public abstract class MiniUri {

    /** Parses {@code uri}; throws IllegalArgumentException when it is neither kind. */
    public static MiniUri tryInternalParse(String uri) {
        final Uri parsed = Uri.parse(uri);
        final String scheme = parsed.getScheme();
        if ("xmpp".equalsIgnoreCase(scheme)) {
            final String address = parsed.isOpaque() ? parsed.getSchemeSpecificPart() : parsed.getPath();
            final int query = address == null ? -1 : address.indexOf('?');
            return new Xmpp(Jid.of(query < 0 ? address : address.substring(0, query)));
        }
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            return new Transformable(parsed);
        }
        throw new IllegalArgumentException("not an xmpp or web link");
    }

    /** An {@code xmpp:} link to an address. */
    public static final class Xmpp extends MiniUri {
        public final Jid jid;

        public Xmpp(Jid jid) {
            this.jid = jid;
        }

        public Uri asUri() {
            return Uri.parse("xmpp:" + jid);
        }
    }

    /** A web link whose fragment may name an address, as in {@code https://host/j/#user@domain}. */
    public static final class Transformable extends MiniUri {
        public final Uri uri;

        public Transformable(Uri uri) {
            this.uri = uri;
        }

        /** The {@code xmpp:} link it carries, or null. */
        public MiniUri transform() {
            final String fragment = uri.getFragment();
            if (fragment == null) return null;
            try {
                return new Xmpp(Jid.of(fragment));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
