/*
 * Tells whether an IQ is an error stanza whose error element holds the pubsub precondition-not-met
 * condition; non-error IQs and errors without that child give false.
 */
package eu.pelnemex.conversations.xmpp.pep;

import eu.pelnemex.conversations.xml.Element;

import im.conversations.android.xmpp.model.stanza.Iq;

public class PublishOptions {

    private PublishOptions() {}

    public static boolean preconditionNotMet(final Iq iq) {
        final Element error = iq.getType() == Iq.Type.ERROR ? iq.findChild("error") : null;
        return error != null
                && error.hasChild(
                        "precondition-not-met", "http://jabber.org/protocol/pubsub#errors");
    }
}
