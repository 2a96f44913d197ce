/*
 * Places a call once a full JID has been chosen. It takes the account from the stored contact,
 * turns the stored action string into media through RtpSessionActivity.actionToMedia, and hands
 * both with the JID to CallIntegrationConnectionService.
 */
package eu.pelnemex.conversations.ui;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.services.CallIntegrationConnectionService;
import eu.pelnemex.conversations.ui.util.PendingActionHelper;
import eu.pelnemex.conversations.ui.util.PresenceSelector;
import eu.pelnemex.conversations.xmpp.Jid;

public final class CallPlacingAction implements PresenceSelector.OnFullJidSelected, PendingActionHelper.PendingAction {
    public final XmppFragment fragment;
    public final Object contact;
    public final Comparable action;

    /**
     * The fields are loosely typed, but onFullJidSelected casts them to ConversationFragment,
     * Contact and String, so other types throw ClassCastException only when a JID is selected.
     */
    public CallPlacingAction(XmppFragment xmppFragment, Object obj, Comparable comparable) {
        this.fragment = xmppFragment;
        this.contact = obj;
        this.action = comparable;
    }

    @Override
    public void onFullJidSelected(Jid jid) {
        XmppFragment xmppFragment = (ConversationFragment) this.fragment;
        Contact selectedContact = (Contact) this.contact;
        String media = (String) this.action;
        Account account = selectedContact.account;
        CallIntegrationConnectionService.placeCall(xmppFragment.requireXmppActivity().xmppConnectionService, account, jid,
                RtpSessionActivity.actionToMedia(media));
    }
}
